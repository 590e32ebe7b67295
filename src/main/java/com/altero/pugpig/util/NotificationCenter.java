/*
 * Dispatches named notifications synchronously to observers kept in one static table. addObserver
 * resolves a method on the target through Dispatch and stores it with an optional name and sender
 * filter. postNotification builds a Notification and invokes each matching entry in table order,
 * passing the notification only when the method takes parameters. Observers may add or remove
 * entries while a post runs, because a depth counter and a copy-on-write step swap in a new table
 * instead of changing the list being iterated.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NotificationCenter
{
  public static void postNotification(String name, Object object)
  {
    postNotification(name, object, null);
  }

  public static void postNotification(String name, Object object, Dictionary userinfo)
  {
    Notification note = new Notification(name, object, userinfo);

    try {
      // activeTableVersion counts the posts in progress; a post raised from inside an observer
      // raises it again.
      activeTableVersion++;

      // The for-each keeps the list that was current when it began, so a copy made during the loop
      // leaves this iteration untouched.
      for (DispatchEntry entry : dispatchTable) {
        if (entry.matches(note)) {
          entry.invoke(note);
        }
      }
    } finally {
      // When a post ends, a copy made at its depth may be iterated by a later post at that depth,
      // so the next change copies again (or, once the outermost post ends, needs no copy).
      if (--activeTableVersion < clonedTableVersion) {
        clonedTableVersion = 0;
      }
    }
  }

  public static void addObserver(Object target, String selName, String name, Object object)
  {
    Method method = Dispatch.method(target.getClass(), selName, Notification.class, true);

    cloneTableIfIterating();

    DispatchEntry entry = new DispatchEntry(target, method, name, object);

    dispatchTable.add(entry);
  }

  public static void removeObserver(Object target, String name, Object object)
  {
    cloneTableIfIterating();

    // Walks backwards so that removing an entry does not shift the entries not yet visited.
    for (int i = dispatchTable.size(); i-- > 0;) {
      DispatchEntry entry = dispatchTable.get(i);

      if (entry.matches(target, name, object)) {
        dispatchTable.remove(i);
      }
    }
  }

  private static class DispatchEntry
  {

    private DispatchEntry(Object target, Method method, String name, Object object)
    {
      this.observer = target;
      this.method = method;
      this.name = name;
      this.sender = object;
    }

    private boolean matches(Object target, String name, Object sender)
    {
      // The observer is compared by identity; a null name or sender in the request matches any
      // entry value.
      return this.observer == target && (name == null || name.equals(this.name)) && (sender == null || sender == this.sender);
    }

    private boolean matches(Notification note)
    {
      // A null name or sender stored in the entry acts as a wildcard.
      return (name == null || name.equals(note.name())) && (sender == null || sender == note.object());
    }

    private void invoke(Notification note)
    {
      if (method.getParameterTypes().length == 0) {
        Dispatch.invokeMethod(method, observer);
      } else {
        Dispatch.invokeMethod(method, observer, note);
      }
    }

    private Object observer;
    private Method method;
    private String name;
    private Object sender;
  }

  // Copy the table before changing it while a notification is being dispatched.
  private static void cloneTableIfIterating()
  {
    // Example: during the outermost post activeTableVersion is 1 and clonedTableVersion is 0, so
    // the first change copies the table and sets both to 1; further changes in that post reuse the
    // copy.
    if (activeTableVersion != clonedTableVersion) {
      dispatchTable = (ArrayList<DispatchEntry>) dispatchTable.clone();
      clonedTableVersion = activeTableVersion;
    }
  }

  private static ArrayList<DispatchEntry> dispatchTable = new ArrayList<>();
  private static int activeTableVersion;
  private static int clonedTableVersion;
}
