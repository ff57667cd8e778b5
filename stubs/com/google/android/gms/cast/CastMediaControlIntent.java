/*
 * Stand-in for Play services' CastMediaControlIntent (Play services are not served by the
 * registries).
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
