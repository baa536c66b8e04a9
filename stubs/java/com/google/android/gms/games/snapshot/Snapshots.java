package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play Games services' saved games: one store in memory stands for the player's
 * cloud. A commit of a snapshot opened before another commit is kept as a conflict; open and each
 * resolve report the oldest one left. A client that is not connected gets status 4, sign-in needed.
 */
public final class Snapshots {
	public static final class OpenSnapshotResult {
		private final Status status;
		private final Snapshot snapshot;
		private final String conflictId;
		private final Snapshot conflictingSnapshot;

		OpenSnapshotResult(int statusCode, Snapshot snapshot, String conflictId, Snapshot conflictingSnapshot) {
			status = new Status(statusCode);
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

		CommitSnapshotResult(int statusCode) {
			status = new Status(statusCode);
		}

		public Status getStatus() {
			return status;
		}
	}

	private static final class Stored {
		byte[] data = new byte[0];
		int version;
		final LinkedHashMap<String, byte[]> conflicts = new LinkedHashMap<>();

		OpenSnapshotResult opened(String name) {
			Map.Entry<String, byte[]> conflict = conflicts.isEmpty() ? null : conflicts.entrySet().iterator().next();
			return new OpenSnapshotResult(0, new Snapshot(name, version, data), conflict == null ? null : conflict.getKey(),
					conflict == null ? null : new Snapshot(name, version, conflict.getValue()));
		}
	}

	private final Map<String, Stored> cloud = new HashMap<>();
	private int conflicts;

	public synchronized PendingResult<OpenSnapshotResult> open(
			GoogleApiClient client, String name, boolean createIfNotFound) {
		if (!client.isConnected())
			return new PendingResult<>(new OpenSnapshotResult(4, null, null, null));

		// Creates the snapshot even when createIfNotFound is false; the real API then reports it
		// as not found.
		return new PendingResult<>(cloud.computeIfAbsent(name, key -> new Stored()).opened(name));
	}

	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(
			GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		if (!client.isConnected())
			return new PendingResult<>(new CommitSnapshotResult(4));

		Stored stored = cloud.get(snapshot.name);

		if (stored.version == snapshot.version) {
			stored.data = snapshot.getSnapshotContents().data;
			stored.version++;
		} else {
			stored.conflicts.put("conflict-" + ++conflicts, snapshot.getSnapshotContents().data);
		}

		return new PendingResult<>(new CommitSnapshotResult(0));
	}

	/**
	 * Makes the snapshot's bytes the server copy and reports the next conflict, if any; an id that is
	 * not an open conflict's gets status 4006, conflict missing.
	 */
	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(
			GoogleApiClient client, String conflictId, Snapshot snapshot) {
		if (!client.isConnected())
			return new PendingResult<>(new OpenSnapshotResult(4, null, null, null));

		Stored stored = cloud.get(snapshot.name);

		if (stored.conflicts.remove(conflictId) == null)
			return new PendingResult<>(new OpenSnapshotResult(4006, null, null, null));

		stored.data = snapshot.getSnapshotContents().data;
		stored.version++;

		return new PendingResult<>(stored.opened(snapshot.name));
	}
}
