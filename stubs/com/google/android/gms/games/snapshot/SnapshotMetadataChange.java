/*
 * Stand-in for Play Games' SnapshotMetadataChange (Google Play services are not on this host). The
 * stand-in keeps no description or cover image, so only the empty change exists.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
