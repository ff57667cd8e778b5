/*
 * Sorting relies on scores in a static map, which loadRouteUsageScores fills from preferences for
 * the routes about to be sorted. storeRouteUsageScores adds one to a route's stored count, so a
 * new choice changes the order only after the next load.
 */
package com.quavera.deltatv.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.media.MediaRouter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders cast routes by how often each was chosen, most used first, then by name. The counts are
 * kept in SharedPreferences.
 */
public final class RouteComparator implements Comparator<MediaRouter.RouteInfo> {
    private static final String PREFS_NAME = "route_usage_scores";

    public static final RouteComparator sInstance = new RouteComparator();

    private static final Map<String, Integer> sRouteUsageScores = new HashMap<String, Integer>();

    @Override
    public int compare(MediaRouter.RouteInfo lhs, MediaRouter.RouteInfo rhs) {
        // The arguments are reversed for descending order: scores of 3 for lhs and 1 for rhs give
        // a negative result, so lhs comes first.
        int byScore = Integer.compare(score(rhs), score(lhs));
        return byScore != 0 ? byScore : lhs.getName().compareToIgnoreCase(rhs.getName());
    }

    private static int score(MediaRouter.RouteInfo route) {
        // A route missing from the map scores 0.
        Integer score = sRouteUsageScores.get(route.getId());
        return score != null ? score : 0;
    }

    public static void loadRouteUsageScores(Context context, List<MediaRouter.RouteInfo> routes) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Routes not in the given list drop out of the map.
        sRouteUsageScores.clear();
        for (MediaRouter.RouteInfo route : routes) {
            sRouteUsageScores.put(route.getId(), prefs.getInt(route.getId(), 0));
        }
    }

    public static void storeRouteUsageScores(Context context, String routeId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads the count and writes it back plus one; apply saves in the background.
        prefs.edit().putInt(routeId, prefs.getInt(routeId, 0) + 1).apply();
    }
}
