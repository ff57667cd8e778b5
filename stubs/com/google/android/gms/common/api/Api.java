/*
 * Stand-in for Play services' Api (Play services are not served by the registries).
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
