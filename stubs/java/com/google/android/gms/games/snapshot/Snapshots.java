package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games services' saved games: one store in memory stands for the player's
 * cloud. A commit made since a snapshot was opened turns that snapshot's commit into a conflict,
 * which the next open reports until it is resolved.
 */
public final class Snapshots {
	public static final class OpenSnapshotResult {
		private final Status status;
		private final Snapshot snapshot;
		private final String conflictId;
		private final Snapshot conflictingSnapshot;

		OpenSnapshotResult(Status status, Snapshot snapshot, String conflictId, Snapshot conflictingSnapshot) {
			this.status = status;
			this.snapshot = snapshot;
			this.conflictId = conflictId;
			this.conflictingSnapshot = conflictingSnapshot;
		}

		public Status getStatus() {
			return status;
		}

		public Snapshot getSnapshot() {
			return snapshot;
		}

		public String getConflictId() {
			return conflictId;
		}

		public Snapshot getConflictingSnapshot() {
			return conflictingSnapshot;
		}
	}

	public static final class CommitSnapshotResult {
		private final Status status;

		CommitSnapshotResult(Status status) {
			this.status = status;
		}

		public Status getStatus() {
			return status;
		}
	}

	private static final class Stored {
		byte[] data = new byte[0];
		int version;
		String conflictId;
		byte[] conflictData;
	}

	private static final Status SUCCESS = new Status(0);
	private static final Status SIGN_IN_REQUIRED = new Status(4);
	private static final Status CONFLICT_MISSING = new Status(4006);

	private final Map<String, Stored> cloud = new HashMap<>();
	private int conflicts;

	public synchronized PendingResult<OpenSnapshotResult> open(
			GoogleApiClient client, String name, boolean createIfNotFound) {
		if (!client.isConnected())
			return new PendingResult<>(new OpenSnapshotResult(SIGN_IN_REQUIRED, null, null, null));

		Stored stored = cloud.computeIfAbsent(name, key -> new Stored());
		Snapshot snapshot = new Snapshot(name, stored.version, stored.data);
		Snapshot conflicting = stored.conflictId == null ? null
				: new Snapshot(name, stored.version, stored.conflictData);

		return new PendingResult<>(new OpenSnapshotResult(SUCCESS, snapshot, stored.conflictId, conflicting));
	}

	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(
			GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		if (!client.isConnected())
			return new PendingResult<>(new CommitSnapshotResult(SIGN_IN_REQUIRED));

		Stored stored = cloud.get(snapshot.name);

		if (stored.version == snapshot.version) {
			stored.data = snapshot.getSnapshotContents().data;
			stored.version++;
		} else {
			stored.conflictId = "conflict-" + ++conflicts;
			stored.conflictData = snapshot.getSnapshotContents().data;
		}

		return new PendingResult<>(new CommitSnapshotResult(SUCCESS));
	}

	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(
			GoogleApiClient client, String conflictId, Snapshot snapshot) {
		Stored stored = cloud.get(snapshot.name);

		if (!client.isConnected())
			return new PendingResult<>(new OpenSnapshotResult(SIGN_IN_REQUIRED, null, null, null));

		if (!conflictId.equals(stored.conflictId))
			return new PendingResult<>(new OpenSnapshotResult(CONFLICT_MISSING, null, null, null));

		stored.data = snapshot.getSnapshotContents().data;
		stored.version++;
		stored.conflictId = null;
		stored.conflictData = null;

		Snapshot resolved = new Snapshot(snapshot.name, stored.version, stored.data);

		return new PendingResult<>(new OpenSnapshotResult(SUCCESS, resolved, null, null));
	}
}
