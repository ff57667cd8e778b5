/*
 * Stand-in for the support library's MediaRouter (mediarouter-v7 is not served by the
 * registries): a small working router with the phone's default route, the routes that cast
 * devices publish through addRoute, one selected route, and callbacks filtered by selector.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter sInstance;

    private final Context appContext;
    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;

    private MediaRouter(Context appContext) {
        this.appContext = appContext;
        defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", null, new Bundle(), Collections.<String>emptyList());
        addRoute(defaultRoute);
        selectedRoute = defaultRoute;
    }

    /**
     * One router per application, as there is one per process.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        // The library's getInstance throws IllegalStateException when called off the main thread;
        // this stub has no such check and synchronizes instead.
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.appContext != appContext) {
            sInstance = new MediaRouter(appContext);
        }
        return sInstance;
    }

    /**
     * What a cast device's discovery does: publishes its route to the router.
     */
    public void addRoute(RouteInfo route) {
        // The library has no public addRoute, since its routes come from registered providers.
        // Here any caller publishes a route directly, and matching callbacks hear of it at once.
        route.router = this;
        routes.add(route);
        for (Map.Entry<Callback, MediaRouteSelector> entry : snapshot()) {
            if (route.matchesSelector(entry.getValue())) {
                entry.getKey().onRouteAdded(this, route);
            }
        }
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<RouteInfo>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * An active scan reports the matching routes already known, as discovery finds them again.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.put(callback, selector);
        if ((flags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0) {
            for (RouteInfo route : getRoutes()) {
                if (route.matchesSelector(selector)) {
                    callback.onRouteAdded(this, route);
                }
            }
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute) {
            return;
        }
        RouteInfo old = selectedRoute;
        selectedRoute = route;
        for (Map.Entry<Callback, MediaRouteSelector> entry : snapshot()) {
            if (old.matchesSelector(entry.getValue())) {
                entry.getKey().onRouteUnselected(this, old);
            }
        }
        for (Map.Entry<Callback, MediaRouteSelector> entry : snapshot()) {
            if (route.matchesSelector(entry.getValue())) {
                entry.getKey().onRouteSelected(this, route);
            }
        }
    }

    private List<Map.Entry<Callback, MediaRouteSelector>> snapshot() {
        return new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(callbacks.entrySet());
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String id;
        private final String name;
        private final String description;
        private final Bundle extras;
        private final List<String> controlCategories;
        MediaRouter router;

        public RouteInfo(String id, String name, String description, Bundle extras, List<String> controlCategories) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.extras = extras;
            this.controlCategories = controlCategories;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Bundle getExtras() {
            return extras;
        }

        /**
         * Fixed to true in this stub, while the library reports whether the route is enabled.
         */
        public boolean isEnabled() {
            return true;
        }

        /**
         * Fixed to false in this stub, while the library reports whether the route is still
         * connecting.
         */
        public boolean isConnecting() {
            return false;
        }

        public boolean isDefault() {
            return router != null && router.defaultRoute == this;
        }

        public boolean isSelected() {
            return router != null && router.selectedRoute == this;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (controlCategories.contains(category)) {
                    return true;
                }
            }
            return false;
        }
    }
}
