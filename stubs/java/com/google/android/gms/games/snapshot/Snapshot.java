package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games services' snapshot: a saved game opened at one version of the cloud copy.
 */
public final class Snapshot {
	final String name;
	final int version;
	private final SnapshotContents contents;

	Snapshot(String name, int version, byte[] data) {
		this.name = name;
		this.version = version;
		contents = new SnapshotContents(data);
	}

	public SnapshotContents getSnapshotContents() {
		return contents;
	}
}
