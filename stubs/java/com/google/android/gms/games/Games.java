package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.snapshot.Snapshots;

/**
 * Stand-in for Play Games services' entry point: the Games API and its saved games, one cloud in
 * memory that every client shares.
 */
public final class Games {
	public static final Api API = new Api();

	public static final Snapshots Snapshots = new Snapshots();
}
