/*
 * Stand-in for Play Games' Snapshot (Google Play services are not on this host): a saved game's
 * metadata and contents.
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;

    public Snapshot(String uniqueName, byte[] contents) {
        mMetadata = new SnapshotMetadata(uniqueName);
        mContents = new SnapshotContents(contents);
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
