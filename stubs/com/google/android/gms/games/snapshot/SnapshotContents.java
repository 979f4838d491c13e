/*
 * Stand-in for Play Games' SnapshotContents (Google Play services are not on this host): the bytes
 * of an open snapshot, kept until it is committed.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotContents {
    private byte[] mBytes;

    SnapshotContents(byte[] bytes) {
        mBytes = bytes.clone();
    }

    public byte[] readFully() {
        return mBytes.clone();
    }

    /** Replaces the contents. */
    public boolean writeBytes(byte[] content) {
        mBytes = content.clone();
        return true;
    }
}
