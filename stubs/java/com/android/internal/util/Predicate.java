/*
 * Stand-in for com.android.internal.util.Predicate, the hidden Android interface that
 * android-all 15 no longer holds.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
