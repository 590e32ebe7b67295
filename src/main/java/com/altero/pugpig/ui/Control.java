package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Target-action contract of a control: targets register a method name for a mask of control
 * events, and the control sends an event to every target whose mask has one of its bits. Event 2
 * is "value changed".
 */
public interface Control
{
    public void addActionForControlEvents(Object target, String action, int controlEvents);
    public void removeActionForControlEvents(Object target, String action, int controlEvents);
    public void sendActionsForControlEvents(int controlEvents);
    public void sendActionsForControlEvent(int controlEvents, Object sender);

    /**
     * Holds the registered target-actions of one control. An action is a method of the target
     * taking either nothing or one argument, which receives the sender of the event (the control
     * itself, or what the control passes instead, e.g. a page's HTML buffer or its web view).
     */
    public static class EventManager
    {
        private final Object owner;
        private ArrayList<TargetAction> actions = new ArrayList<TargetAction>();

        /**
         * owner is the sender used when an event is sent without one.
         */
        public EventManager(Object owner)
        {
            this.owner = owner;
        }

        public void addActionForControlEvents(Object target, String action, int controlEvents)
        {
            // A repeated registration of the same target and action widens its mask rather than
            // adding a second entry, so the action runs once per event.
            for (TargetAction ta : actions)
            {
                // The target is matched by identity, the action by name.
                if (ta.target == target && ta.action.equals(action))
                {
                    // The mask of the shared entry is changed in place, so a send already under
                    // way sees the wider mask.
                    ta.controlEvents |= controlEvents;
                    return;
                }
            }
            // Copy on write: a send under way keeps looping over the old list without a
            // ConcurrentModificationException.
            ArrayList<TargetAction> copy = new ArrayList<TargetAction>(actions);
            copy.add(new TargetAction(target, action, controlEvents));
            actions = copy;
        }

        public void removeActionForControlEvents(Object target, String action, int controlEvents)
        {
            // Walks backwards so that remove(i) does not shift the entries not yet visited.
            ArrayList<TargetAction> copy = new ArrayList<TargetAction>(actions);
            for (int i = copy.size() - 1; i >= 0; --i)
            {
                TargetAction ta = copy.get(i);
                // A null action removes every action of the target for these events.
                if (ta.target == target && (action == null || ta.action.equals(action)))
                {
                    // Only the given bits are cleared; e.g. removing 2 from a mask of 6 leaves 4.
                    // The entry goes once no events are left.
                    ta.controlEvents &= ~controlEvents;
                    if (ta.controlEvents == 0)
                        copy.remove(i);
                }
            }
            actions = copy;
        }

        /**
         * Actions run in registration order on the calling thread. The list is replaced, never
         * changed in place, so an action may add or remove actions while events are sent.
         */
        public void sendActionsForControlEvents(int controlEvents, Object sender)
        {
            // A null sender means the control itself.
            if (sender == null)
                sender = owner;
            for (TargetAction ta : actions)
            {
                // Any shared bit is enough; e.g. an action registered for 6 runs on event 2.
                if ((ta.controlEvents & controlEvents) != 0)
                    ta.send(sender);
            }
        }

        private static class TargetAction
        {
            private final Object target;
            private final String action;
            private int controlEvents;

            private TargetAction(Object target, String action, int controlEvents)
            {
                this.target = target;
                this.action = action;
                this.controlEvents = controlEvents;
            }

            private void send(Object sender)
            {
                // The method is looked up on every send, by the target's class and the class of
                // this sender.
                Method method = Dispatch.method(target.getClass(), action, sender.getClass(), true);
                // An action without parameters is called without the sender.
                if (method.getParameterTypes().length == 0)
                    Dispatch.invokeMethod(method, target);
                else
                    Dispatch.invokeMethod(method, target, sender);
            }
        }
    }
}
