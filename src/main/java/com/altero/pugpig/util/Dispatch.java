package com.altero.pugpig.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides methods analogous to those provided by a number of
 * iPhone libraries for dispatching methods on the current thread,
 * on the main thread and in the background.
 */
public class Dispatch
{
    /*
     ** Pending invocations, kept so that they can be cancelled
     */

    private final static ArrayList<Invocation> invocations = new ArrayList<Invocation>();

    /*
     ** Store any reflected methods here for easy retrieval
     */

    private static HashMap<String, java.lang.reflect.Method> cachedMethods = new HashMap<String, java.lang.reflect.Method>();

    /*
     ** Android has a single UI thread. Similar to iOS it delivers UI thread
     ** messages on a Handler queue. Get/create this queue here.
     */

    private static Handler mainQueue = null;
    private static final Object mainQueueLock = new Object();

    /*
     ** A single background queue shared by all callers of globalQueue().
     */

    private static Handler globalQueue = null;
    private static final Object globalQueueLock = new Object();

    /*
     ** One Handler per non-main looper thread, so posts and removals share an instance.
     */

    private static final ThreadLocal<Handler> threadQueues = new ThreadLocal<Handler>();

    // ***** Android Queue manipulation

    public static void performSelectorAfterDelay(Object target, String selector, Object object, double delay)
    {
        /*
         ** Get the method we need to call on the target
         */

        Class objectClass = ((object == null) ? null : object.getClass());
        // The method is resolved now, so a missing selector raises NoSuchMethodError in the caller
        // rather than on the queue.
        java.lang.reflect.Method method = method(target.getClass(), selector, objectClass, false);
        Invocation invocation = new Invocation(target, method, object);

        /*
         ** Send the message
         */

        Handler queue = Dispatch.currentQueue();

        // Adding and posting under one lock means a concurrent cancel sees either both or neither.
        synchronized (invocations)
        {
            invocations.add(invocation);
            // The delay is in seconds and converted to milliseconds, so 0.25 becomes 250.
            queue.postDelayed(invocation.runnable, (int) (delay * 1000));
        }
    }

    public static void performSelectorOnMainThread(Object target, String selector, Object object)
    {
		/*
		 ** Get the method we need to call on the target
		 */

        Class objectClass = ((object == null) ? null : object.getClass());
        java.lang.reflect.Method method = method(target.getClass(), selector, objectClass, false);
        Invocation invocation = new Invocation(target, method, object);

		/*
		 ** Send the message on the main queue
		 */

        Handler queue = Dispatch.mainQueue();

        synchronized (invocations)
        {
            invocations.add(invocation);
            queue.post(invocation.runnable);
        }
    }

    public static void cancelPreviousPerformRequest(Object target)
    {
        // Cancelling only removes callbacks from the calling thread's queue; a request posted from
        // another thread's queue stays posted there.
        Handler queue = Dispatch.currentQueue();
        // Iterates a snapshot so that entries removed by finished runnables do not disturb the
        // loop.
        ArrayList<Invocation> localInvocations = (ArrayList<Invocation>)invocations.clone();

        for (int i = 0 ; i < localInvocations.size() ; i++)
        {
            Invocation invocation = localInvocations.get(i);

            if (invocation.target == target)
            {
                synchronized (invocations)
                {
                    queue.removeCallbacks(invocation.runnable);
                    invocations.remove(invocation);
                }
            }
        }
    }

    public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object object)
    {
        Handler queue = Dispatch.currentQueue();
        ArrayList<Invocation> localInvocations = (ArrayList<Invocation>)invocations.clone();

        for (int i = 0 ; i < localInvocations.size() ; i++)
        {
            Invocation invocation = localInvocations.get(i);

            // Target and argument are compared by identity, not equals.
            if (invocation.target == target && invocation.selector.getName().equals(selector) && invocation.object == object)
            {
                synchronized (invocations)
                {
                    queue.removeCallbacks(invocation.runnable);
                    invocations.remove(invocation);
                }
            }
        }
    }

    // ***** Android Reflection utility methods

    public static java.lang.reflect.Method method(Class type, String name, Class parameterType, boolean parameterIsVariant)
    /*
    ** Find a method taking no or one parameter, caching the result. parameterType may be null.
    */
    {
        // Cache key; "#" marks the no-parameter lookup so it differs from every typed one.
        String methodHash = type.getCanonicalName() + name + ((parameterType == null) ? "#" : parameterType.getCanonicalName()) + parameterIsVariant;
        java.lang.reflect.Method method = Dispatch.cachedMethods.get(methodHash);

        if (method == null)
        {
            boolean first = true;

            // Walks up from type, so a subclass method wins over an inherited one of the same
            // name.
            for (Class theType = type; method == null && theType != null; theType = theType.getSuperclass())
            {
                for (java.lang.reflect.Method m : theType.getDeclaredMethods())
                {
                    if (!m.getName().equals(name))
                        continue;

                    Class[] parmTypes = m.getParameterTypes();
                    int parmCount = parmTypes.length;

                    if (parmCount == 0)
                    {
                        if (parameterType == null)
                        {
                            method = m;
                            break;
                        }
                        // With parameterIsVariant a no-argument method is taken when no
                        // one-argument match has been found yet, though a later match may replace
                        // it.
                        if (parameterIsVariant && first)
                        {
                            method = m;
                        }
                    }

                    if (parmCount == 1)
                    {
                        Class parmType = parmTypes[0];

                        if (parmType == parameterType)
                        {
                            method = m;
                            break;
                        }

                        if (parameterType == null ||
                            parmType.isAssignableFrom(parameterType))
                        {
                            // A second loosely matching overload is ambiguous and raises an error
                            // instead of picking one.
                            if (first)
                            {
                                first = false;
                                method = m;
                            }
                            else
                                throw new NoSuchMethodError(describeMethod(type, name, parameterType));
                        }
                    }
                }
            }

            if (method == null)
                throw new NoSuchMethodError(describeMethod(type, name, parameterType));

            // Lets private and protected methods be invoked.
            method.setAccessible(true);

            // Cleared rather than evicted, which caps memory at the cost of re-resolving
            // everything.
            if (Dispatch.cachedMethods.size() > 256)
            {
                Helper.Log("Dispatch cache size exceeded");
                Dispatch.cachedMethods.clear();
            }

            Dispatch.cachedMethods.put(methodHash, method);
        }

        return method;
    }

    public static java.lang.reflect.Method method(Class type, String name, Class... parameterTypes)
    /*
     ** Finds a method matching the passed parameterTypes. A declared parameter type
     ** may be a superclass of the passed class. If no match is found an error is raised.
     */
    {
        java.lang.reflect.Method method = null;
        int parmCount = (parameterTypes == null) ? 0 : parameterTypes.length;

        for (Class theType = type; method == null && theType != null; theType = theType.getSuperclass())
        {
            for (java.lang.reflect.Method m : theType.getDeclaredMethods())
            {
                if (!m.getName().equals(name))
                    continue;

                Class[] parmTypes = m.getParameterTypes();

                if (parmTypes.length == parmCount)
                {
                    boolean parmsMatch = true;

                    for (int i = 0 ; i < parmCount ; i++)
                    {
                        // Each declared type must equal or be a supertype of the passed type; the
                        // first matching method in declaration order is taken.
                        if (parmTypes[i] != parameterTypes[i] && !parmTypes[i].isAssignableFrom(parameterTypes[i]))
                        {
                            parmsMatch = false;
                        }
                        else
                            parmsMatch = true;

                        if (!parmsMatch)
                        {
                            break;
                        }
                    }

                    if (parmsMatch)
                    {
                        method = m;
                        break;
                    }
                }
            }
        }

        if (method == null)
            throw new NoSuchMethodError(describeMethod(type, name, parameterTypes));

        method.setAccessible(true);

        return method;
    }

    public static Object invokeMethod(java.lang.reflect.Method method, Object receiver, Object... args)
    /*
    ** Invokes a reflected method on the target with the supplied variant args
    */
    {
        try
        {
            return method.invoke(receiver, args);
        }
        catch (IllegalAccessException ex)
        {
            throw new Error(ex);
        }
        catch (InvocationTargetException ex)
        {
            // Checked exceptions from the target are wrapped in UndeclaredThrowableException;
            // unchecked ones propagate unchanged.
            Throwable targetex = ex.getTargetException();
            if (targetex instanceof RuntimeException)
                throw (RuntimeException)targetex;
            throw new UndeclaredThrowableException(targetex);
        }
    }

    public static String describeMethod(Class type, String name, Class... parameterTypes)
    /*
    ** Returns the identity of the request method in English
    */
    {
        StringBuilder strParmTypes = new StringBuilder();

        if (parameterTypes != null)
        {
            for (int i = 0; i < parameterTypes.length; i++)
            {
                if (i != 0)
                    strParmTypes.append(", ");
                strParmTypes.append(parameterTypes[i].getName());
            }
        }

        return String.format("%s.%s(%s)", type.getName(), name, strParmTypes);
    }

    // ***** Android UI thread dispatch

    public static Handler mainQueue()
    /*
    ** Returns the Handler for the main (UI) thread, creating it on first use
    */
    {
        synchronized (mainQueueLock)
        {
            if (Dispatch.mainQueue == null)
                Dispatch.mainQueue = new Handler(Looper.getMainLooper());

            return Dispatch.mainQueue;
        }
    }

    public static Handler currentQueue()
    /*
    ** Returns a Handler for the calling thread's Looper
    */
    {
        Looper looper = Looper.myLooper();

        if (looper == Looper.getMainLooper())
            return Dispatch.mainQueue();

        // A thread without a Looper gets null from myLooper, and constructing the Handler then
        // fails.
        Handler queue = threadQueues.get();
        if (queue == null || queue.getLooper() != looper)
        {
            queue = new Handler(looper);
            threadQueues.set(queue);
        }
        return queue;
    }

    /**
     * priority is ignored; all callers share one background thread.
     */
    public static Handler globalQueue(int priority)
    /*
    ** Returns the shared background Handler, starting its thread on first use
    */
    {
        synchronized (globalQueueLock)
        {
            if (Dispatch.globalQueue == null)
            {
                // The thread is started before getLooper, which waits until the looper exists.
                HandlerThread globalThread = new HandlerThread("GlobalConcurrentThread");
                globalThread.start();
                Dispatch.globalQueue = new Handler(globalThread.getLooper());
            }

            return Dispatch.globalQueue;
        }
    }

    /*
    ** The Invocation object encapsulates the info we need to perform a delayed
    ** selector on the given object.
    */

    private static class Invocation
    {
        public final Object target;
        public final java.lang.reflect.Method selector;
        public final Object object;
        public final Runnable runnable;

        Invocation(final Object target, final java.lang.reflect.Method selector, final Object object)
            { this.target = target; this.selector = selector; this.object = object; this.runnable = new Runnable() {
                public void run() {

                /*
                 ** Retrieve the correct call from the selector
                 */

                try
                {
                    int parmCount = selector.getParameterTypes().length;

                    // Methods with more than one parameter are silently skipped.
                    if (parmCount == 0)
                        invokeMethod(selector, target);
                    else
                    if (parmCount == 1)
                        invokeMethod(selector, target, object);
                }
                finally
                {
                /* Clean up */

                    synchronized (invocations)
                    {
                        // Removed even when the call throws, so the list does not keep finished
                        // invocations.
                        invocations.remove(Invocation.this);
                    }
                }
                }
            }; }
    }
}
