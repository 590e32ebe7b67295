/*
 * Provides key-value observation: an implementing object forwards registration and change calls to
 * an ObservationManager, which keeps one KeyDetails per observed key. Callers wrap each change in
 * willChangeValueForKey and didChangeValueForKey, in that order; the first may read the old value
 * through a reflected getter and notify prior observers, and the second reads the new value and
 * notifies every observer of the key. Each observer is called by reflection through its
 * observeValueForKeyPath method, with a Dictionary describing the change. Observer lists are
 * copied rather than changed while a notification loop iterates them, so observers may add or
 * remove observers during a callback.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public abstract interface Observable
{
    /**
     * Bit flags that are combined with OR and tested with & in KeyDetails and Observer; for
     * example OptionOld | OptionNew is 3.
     */
    public static final int OptionNew     = 1;
    public static final int OptionOld     = 2;
    public static final int OptionInitial = 4;
    public static final int OptionPrior   = 8;

    /**
     * Keys of the change Dictionary that Observer.report builds for each notification.
     */
    public static final String ChangeNewKey = "new";
    public static final String ChangeOldKey = "old";
    public static final String ChangeNotificationIsPriorKey = "notificationIsPrior";
    
    public void addObserver(Object observer, String keyPath, int options, Object context);
    public void removeObserver(Object observer, String keyPath);
    public void willChangeValueForKey(String key);
    public void didChangeValueForKey(String key);
    
    /**
     * Holds observation state for one object; the keys map is filled lazily, one entry per key
     * that has ever had an observer added.
     */
    static class ObservationManager
    {
        private Object object;
        private HashMap<String, KeyDetails> keys = new HashMap<>();
        
        public ObservationManager(Object object)
        {
            this.object = object;
        }
        
        /**
         * The first registration for a key creates its KeyDetails, which resolves the key's getter
         * once. Adding the same observer twice gives two entries, and each is notified.
         */
        public void addObserver(Object observer, String key, int options, Object context)
        {
            if (!keys.containsKey(key))
                keys.put(key, new KeyDetails(object, key));
            
            keys.get(key).addObserver(new Observer(observer, options, context));
        }
        
        /**
         * The key must already have been observed; for an unknown key keys.get returns null and
         * the call throws NullPointerException.
         */
        public void removeObserver(Object observer, String key)
        {
            keys.get(key).removeObserver(observer);
        }
        
        /**
         * Keys that were never observed are skipped, so a change to them costs only a map lookup.
         */
        public void willChangeValueForKey(String key)
        {
            if (keys.containsKey(key))
                keys.get(key).willChangeValue(key, object);
        }
        
        public void didChangeValueForKey(String key)
        {
            if (keys.containsKey(key))
                keys.get(key).didChangeValue(key, object);
        }
        
        private static class KeyDetails
        {
            private Method method;
            /**
             * preObservers holds only observers registered with OptionPrior, while postObservers
             * holds every observer. The needOldValue and needNewValue flags record whether any
             * observer asked for those values, so the getter is only called when needed.
             */
            private ArrayList<Observer> preObservers = new ArrayList<>();
            private ArrayList<Observer> postObservers = new ArrayList<>();
            private boolean needOldValue = false, needNewValue = false;
            private Object oldValue;
            /**
             * The active counters give how many notification loops over each list are currently
             * running; they nest when an observer triggers another change. The cloned counters
             * record the depth at which each list was last copied, so each list is copied at most
             * once per depth.
             */
            private int activePreObserversVersion, activePostObserversVersion, clonedPreObserversVersion, clonedPostObserversVersion;

            private KeyDetails(Object object, String key)
            {
                method = Dispatch.method(object.getClass(), key, null, false);
            }
            
            /**
             * New observers go to the front of postObservers, so post notifications run newest
             * first, while prior notifications run in registration order.
             */
            private void addObserver(Observer observer)
            {
                cloneObserversIfIterating();
                
                if ((observer.options & OptionPrior) != 0)
                    preObservers.add(observer);
                postObservers.add(0, observer);
                
                needOldValue |= (observer.options & OptionOld) != 0;
                needNewValue |= (observer.options & OptionNew) != 0;
            }
            
            /**
             * Removes every entry for obj, compared by identity, and recomputes both flags from
             * the entries that remain. Because Observer has no equals override,
             * preObservers.remove removes that exact entry.
             */
            private void removeObserver(Object obj)
            {
                cloneObserversIfIterating();
                
                boolean needOldValue = false, needNewValue = false;
                Observer observer;
                for (int i = 0; i < postObservers.size(); ++i)
                    if ((observer = postObservers.get(i)).observer == obj)
                    {
                        postObservers.remove(i);
                        preObservers.remove(observer);
                        // Stepping back keeps the element that shifted into slot i from being
                        // skipped.
                        --i;
                    }
                    else
                    {
                        needOldValue |= (observer.options & OptionOld) != 0;
                        needNewValue |= (observer.options & OptionNew) != 0;
                    }
                
                if (postObservers.size() == 0)
                    needNewValue = needOldValue = false;
                
                this.needNewValue = needNewValue;
                this.needOldValue = needOldValue;
            }
            
            private void willChangeValue(String key, Object object)
            {
                // The old value is kept in a field so that the matching didChangeValue can report
                // it.
                oldValue = needOldValue ? getValue(object) : null;
                
                try
                {
                    // Raising the depth before the loop marks the list as in use. If an observer
                    // adds or removes an observer during a callback, the list is then replaced
                    // instead of changed under the running iterator.
                    ++activePreObserversVersion;
                    for (Observer observer : preObservers)
                        observer.report(key, object, true, oldValue, null);
                }
                finally
                {
                    --activePreObserversVersion;
                    // A copy made at this depth may be iterated by a later loop at the same depth,
                    // so the cloned marker is reset and the next change copies again.
                    if (activePreObserversVersion < clonedPreObserversVersion)
                        clonedPreObserversVersion = 0;
                }
            }
            
            private void didChangeValue(String key, Object object)
            {
                Object newValue = needNewValue ? getValue(object) : null;

                try
                {
                    ++activePostObserversVersion;
                    for (Observer observer : postObservers)
                        observer.report(key, object, false, oldValue, newValue);
                }
                finally
                {
                    --activePostObserversVersion;
                    if (activePostObserversVersion < clonedPostObserversVersion)
                        clonedPostObserversVersion = 0;
                    // Clearing the field keeps a later change from reporting a stale old value.
                    oldValue = null;
                }
            }
            
            /**
             * Worked example: during a post loop the active depth is 1 and the cloned depth is 0,
             * so an add copies the list, sets the cloned depth to 1, and changes the copy while
             * the loop finishes on the old list. A second add in the same loop finds the depths
             * equal and changes the copy directly. When the loop ends, the active depth of 0 is
             * below 1, so the cloned depth resets to 0.
             */
            private void cloneObserversIfIterating()
            {
                if (activePreObserversVersion != clonedPreObserversVersion)
                {
                    preObservers = (ArrayList<Observer>) preObservers.clone();
                    clonedPreObserversVersion = activePreObserversVersion;
                }
                if (activePostObserversVersion != clonedPostObserversVersion)
                {
                    postObservers = (ArrayList<Observer>) postObservers.clone();
                    clonedPostObserversVersion = activePostObserversVersion;
                }
            }
            
            private Object getValue(Object object)
            {
                // Calls the getter that was resolved for the key in the constructor.
                return Dispatch.invokeMethod(method, object);
            }
        }

        /**
         * Wraps the observing object together with its options, its context and its reflected
         * observeValueForKeyPath(String, Object, Dictionary, Object) method.
         */
        private static class Observer
        {
            private Object observer;
            private Method method;
            private int options;
            private Object context;

            /**
             * Shared by every Observer instance, so the reflection lookup runs once per observer
             * class.
             */
            private static HashMap<Class, Method> cachedObserveMethods = new HashMap<>();

            private Observer(Object observer, int options, Object context)
            {
                this.observer = observer;
                this.options = options;
                this.context = context;
                
                try
                {
                    Class observerClass = observer.getClass();
                    if ((method = cachedObserveMethods.get(observerClass)) == null)
                        cachedObserveMethods.put(observerClass, method = observerClass.getMethod("observeValueForKeyPath", String.class, Object.class, Dictionary.class, Object.class));
                }
                catch (NoSuchMethodException ex)
                {
                    // An observer class without the callback fails when addObserver is called, not
                    // later at notification time.
                    throw(new NoSuchMethodError(ex.getMessage()));
                }
            }

            /**
             * The change Dictionary is null only for a post notification whose options are 0. For
             * example, with options 3, a post notification carries old and new values, and a prior
             * notification carries the old value plus notificationIsPrior. With options of
             * OptionPrior alone, the post notification gets an empty Dictionary.
             */
            private void report(String key, Object object, boolean isPrior, Object oldValue, Object newValue)
            {
                Dictionary change = null;
                if (isPrior || options != 0)
                {
                    change = new Dictionary();
                    if ((options & OptionOld) != 0)
                        change.setObject(oldValue, ChangeOldKey);
                    if (!isPrior && (options & OptionNew) != 0)
                        change.setObject(newValue, ChangeNewKey);
                    if (isPrior)
                        change.setBool(true, ChangeNotificationIsPriorKey);
                }

                Dispatch.invokeMethod(method, observer, key, object, change, context);
            }
        }
    }
}
