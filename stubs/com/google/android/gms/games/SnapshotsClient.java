/*
 * Stand-in for Play Games' SnapshotsClient (Google Play services are not on this host). Saved
 * games are the bytes stored under a name for each player, in memory. One device writes them, so
 * there are never conflicts and the conflict policy is not used. An opened snapshot stays open,
 * and cannot be opened again, until it is committed or discarded.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SnapshotsClient {
    /** Committed bytes by player id + "/" + snapshot name. */
    private static final Map<String, byte[]> sStored = new ConcurrentHashMap<>();
    /** Snapshots opened and not yet closed, by player id + "/" + snapshot name. */
    private static final Set<String> sOpen = ConcurrentHashMap.newKeySet();

    private final String mPlayerId;

    SnapshotsClient(String playerId) {
        mPlayerId = playerId;
    }

    /** Opens the snapshot holding the bytes stored under the name; a missing one is empty when created. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        byte[] stored = sStored.get(mPlayerId + "/" + name);
        if (stored == null && !createIfNotFound) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "snapshot not found: " + name)));
        }
        if (!sOpen.add(mPlayerId + "/" + name)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "snapshot already open: " + name)));
        }
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(name, stored != null ? stored : new byte[0])));
    }

    /** Stores the snapshot's bytes under its name. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata metadata = snapshot.getMetadata();
        sStored.put(mPlayerId + "/" + metadata.getUniqueName(), snapshot.getSnapshotContents().readFully());
        sOpen.remove(mPlayerId + "/" + metadata.getUniqueName());
        return Tasks.forResult(metadata);
    }

    /** Closes the snapshot and keeps the stored bytes as they were. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        sOpen.remove(mPlayerId + "/" + snapshot.getMetadata().getUniqueName());
        return Tasks.forResult(null);
    }

    /** An opened snapshot; here never a conflict. */
    public static class DataOrConflict<T> {
        private final T mData;

        DataOrConflict(T data) {
            mData = data;
        }

        public T getData() {
            return mData;
        }
    }
}
