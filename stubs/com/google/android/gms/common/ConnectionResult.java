/*
 * Stand-in for Play services' ConnectionResult (Play services are not served by the registries).
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
