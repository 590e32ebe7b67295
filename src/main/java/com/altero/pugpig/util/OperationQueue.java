/*
 * Runs Runnables one at a time on a background thread through AsyncTask, in the order they were
 * added. Only the head of the list is running; when its task finishes, onPostExecute removes it
 * and starts the new head. Every change to the list is wrapped in willChangeValueForKey and
 * didChangeValueForKey for "operationCount", so observers can follow the queue length.
 */
package com.altero.pugpig.util;

import android.os.AsyncTask;

import java.util.ArrayList;

public class OperationQueue implements Observable
{
    private ObservationManager om = new ObservationManager(this);
    private ArrayList<Runnable> operations = new ArrayList<>();
    /**
     * Kept index for index with operations; every add, remove and clear touches both lists
     * together.
     */
    public ArrayList<String> operationNames = new ArrayList<>();
    
    public void setMaxConcurrentOperationCount(int count)
    {
        // Not used in current implementation
    }
    
    /**
     * A task that is already running is not interrupted; when it finishes, finishedOperation finds
     * nothing to remove and starts nothing.
     */
    public void cancelAllOperations()
    {
        willChangeValueForKey("operationCount");
        operationNames.clear();
        operations.clear();
        didChangeValueForKey("operationCount");
    }

    public void addOperation(Runnable operation)
    {
        addNamedOperation("", operation);
    }
    
    public void addNamedOperation(String name, Runnable operation)
    {
        willChangeValueForKey("operationCount");
        operationNames.add(name);
        operations.add(operation);
        didChangeValueForKey("operationCount");
        
        // A task starts only when the list was empty before this add. For example, adding A starts
        // A, and adding B then waits; when A finishes, A is removed and B, now at index 0, is
        // started.
        if (operations.size() == 1)
            new Task(this, operations.get(0));
    }
    
    public int operationCount()
    {
        return operations.size();
    }
    
    /**
     * Matches by identity and removes only the first match, so a Runnable added twice runs twice.
     */
    private void finishedOperation(Runnable operation)
    {
        boolean found = false;
        for (int i = 0; i < operations.size(); ++i)
            if (operations.get(i) == operation)
            {
                willChangeValueForKey("operationCount");
                operationNames.remove(i);
                operations.remove(i);
                didChangeValueForKey("operationCount");
                found = true;
                break;
            }
        
        // Requiring a match means a finish that arrives after cancelAllOperations starts no new
        // task.
        if (found && operations.size() > 0)
            new Task(this, operations.get(0));
    }

    @Override
    public void addObserver(Object observer, String key, int options, Object context)
    {
        om.addObserver(observer, key, options, context);
    }

    @Override
    public void removeObserver(Object observer, String key)
    {
        om.removeObserver(observer, key);
    }

    @Override
    public void willChangeValueForKey(String key)
    {
        om.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key)
    {
        om.didChangeValueForKey(key);
    }
    
    /**
     * Each Task starts itself in its constructor. execute(op, null) passes the array [op, null],
     * and doInBackground reads only index 0. onPostExecute runs on the main thread, so
     * finishedOperation changes the lists there.
     */
    private static class Task extends AsyncTask<Runnable, Object, Runnable>
    {
        private OperationQueue queue;
        
        public Task(OperationQueue queue, Runnable op)
        {
            this.queue = queue;
            execute(op, null);
        }
        
        @Override
        protected Runnable doInBackground(Runnable... ops)
        {
            Runnable operation = ops[0];
            operation.run();
            return operation;
        }
        
        @Override
        protected void onPostExecute(Runnable operation)
        {
            queue.finishedOperation(operation);
        }
    }
}
