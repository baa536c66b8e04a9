package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for Play Games services' snapshot contents: the bytes of an opened snapshot.
 */
public final class SnapshotContents {
	byte[] data;

	SnapshotContents(byte[] data) {
		this.data = data;
	}

	public byte[] readFully() throws IOException {
		return data.clone();
	}

	public boolean writeBytes(byte[] content) {
		data = content.clone();
		return true;
	}
}
