package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games services' snapshot metadata change; the stand-in cloud keeps no metadata.
 */
public final class SnapshotMetadataChange {
	public static final class Builder {
		public Builder setDescription(String description) {
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange();
		}
	}
}
