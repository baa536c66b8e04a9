package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Games services client: connect() signs in at once, with no account, and
 * runs every registered callback's onConnected; disconnect() ends that.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public static final class Builder {
		public Builder(Context context) {}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}

	private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
	private volatile boolean connected;

	public void registerConnectionCallbacks(ConnectionCallbacks callback) {
		callbacks.add(callback);
	}

	public void connect() {
		connected = true;
		// Runs onConnected inside connect(); the real client connects asynchronously.
		for (ConnectionCallbacks callback : callbacks)
			callback.onConnected(null);
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
