package com.google.android.gms.common.api;

/**
 * Stand-in for Play Games services' API key: names a service that a GoogleApiClient is built for.
 */
public final class Api {
}
