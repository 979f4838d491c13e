/*
 * Stand-in for Play Games' AnnotatedData (Google Play services are not on this host): a loaded
 * result. Everything here is loaded fresh, never from a stale cache.
 */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T mData;

    public AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
