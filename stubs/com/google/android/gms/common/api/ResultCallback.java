/*
 * Stand-in for Play services' ResultCallback (Play services are not served by the registries).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
