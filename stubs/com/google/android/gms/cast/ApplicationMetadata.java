/*
 * Stand-in for Play services' ApplicationMetadata (Play services are not served by the
 * registries).
 */
package com.google.android.gms.cast;

public final class ApplicationMetadata {
}
