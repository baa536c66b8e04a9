package com.google.android.gms.common.api;

/**
 * Stand-in for Play Games services' pending result: the stand-in cloud answers at once, so await()
 * hands back the finished result.
 */
public final class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		// Never blocks, unlike the real await.
		return result;
	}
}
