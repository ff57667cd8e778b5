/*
 * Shows the Cast routes that MediaRouter reports, lets the user select one and links a
 * ChromeCastRenderer to it. The router callback is added with active scanning in onResume and
 * removed in onPause; every route added, removed or changed calls refreshRoutes, which refills
 * mRoutes in place, drops routes that fail the selector filter, orders them with RouteComparator
 * and redraws the RouteAdapter that shows the same list. Tapping an unselected route asks the
 * router to select it, which reaches onRouteSelected; tapping the selected one links directly.
 * Event bus messages then make the renderer active or close the activity.
 */
package com.quavera.deltatv.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavera.deltatv.Events;
import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Settings;
import com.quavera.deltatv.remote.ChromeCastRenderer;
import com.quavera.deltatv.remote.RouteComparator;
import com.quavera.deltatv.service.RenderingService;
import com.quavera.deltatv.util.Util;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.delta.android.tv.R;

public class ChromeCastActivity extends BooxActivity {

    private static final String LOG_TAG = ChromeCastActivity.class.getSimpleName();
    private RouteAdapter mAdapter;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    /**
     * The adapter is built over this same list, so it is only ever cleared and refilled, never
     * replaced, and a click position indexes it directly.
     */
    private ArrayList<MediaRouter.RouteInfo> mRoutes;
    /**
     * Replaced by each selection or click on the selected route; handleMessage passes the latest
     * one to the rendering service when a session starts, and it is null until the first one.
     */
    private ChromeCastRenderer renderer;
    private MainApplication application;
    /**
     * Cast device of the selected route, read in onResume and onRouteSelected and cleared in
     * onRouteUnselected; a click on the selected route hands it to the new renderer only when it
     * is not null.
     */
    private CastDevice mDeviceSelected;
    private RenderingService renderingService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chromecast_activity);
        application = (MainApplication) getApplication();
        renderingService = application.renderingService;
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Only routes that support Cast for the application id given here pass onFilterRoute and
        // appear in the list.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast("CC975E97"))
                .build();
        //media router callback object,Used for monitoring media route events.
        mMediaRouterCallback = new MediaRouterCallback();
        mRoutes = new ArrayList<MediaRouter.RouteInfo>();
        mAdapter = new RouteAdapter(this, mRoutes);
        ListView listView = (ListView) findViewById(R.id.chrome_device_list);
        listView.setAdapter(mAdapter);
        // empty view is shown when the list view is empty.
        listView.setEmptyView(findViewById(android.R.id.empty));
        //Click listener
        listView.setOnItemClickListener(itemClickListener);
        //Long Click listener
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Listener for click item in screen list
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //RouteInfo is an immutable descriptor of a cast mediaRoute
            Log.d(LOG_TAG, "onItemClick: position=" + position);
            // Valid because the adapter shows mRoutes itself, in the same order.
            MediaRouter.RouteInfo mediaRoute = mRoutes.get(position);
            // Records use of this route id through RouteComparator, which refreshRoutes later
            // reads with loadRouteUsageScores when ordering the list.
            RouteComparator.storeRouteUsageScores(ChromeCastActivity.this, mediaRoute.getId());

            // A selected route is linked here directly with the steps onRouteSelected uses, except
            // that the device is the one saved earlier and a FINALIZE status also closes the
            // activity.
            if (mediaRoute.isSelected()) {
                renderer = new ChromeCastRenderer(renderingService, eb, application, application.settings);
                // In the FINALIZE state, any pending reconnection is reset and cancelled, and the
                // activity finishes without linking.
                if (renderer.getReconnectionStatus() == ChromeCastRenderer.ReconnectionStatus.FINALIZE) {
                    renderer.setReconnectionStatus(ChromeCastRenderer.ReconnectionStatus.INACTIVE);
                    renderer.cancelReconnectionTask();
                    finish();
                    return;
                }
                // If no device was found for the route, link runs without setSelectedDevice.
                if (mDeviceSelected != null) {
                    renderer.setSelectedDevice(mDeviceSelected);
                }
                renderer.setReconnectionStatus(ChromeCastRenderer.ReconnectionStatus.INACTIVE);
                renderer.link();
            } else {
                // The result arrives later through MediaRouterCallback.onRouteSelected, which
                // builds and links the renderer.
                mMediaRouter.selectRoute(mediaRoute);
            }
        }
    };

    /**
     * Listener for long click for item in list
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            MediaRouter.RouteInfo route = mRoutes.get(position);
            // Only the selected route offers the disconnect dialog; returning true consumes the
            // long press either way, so no click follows it.
            if (route.isSelected()) {
                showDeleteScreenDialog(position);
            }
            return true;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
        if (route != null) {
            // Picks up a route that was already selected before this activity resumed, so a click
            // on it can pass the device to its renderer.
            mDeviceSelected = CastDevice.getFromBundle(route.getExtras());
        }
        // Removing before adding keeps a single registration of the callback.
        mMediaRouter.removeCallback(mMediaRouterCallback);
        // The MediaRouter callback can be added using MediaRouter.addCallback(MediaRouteSelector, Callback,int) method
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        updateOrientation();
    }

    @Override
    protected void onPause() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
        super.onPause();
        Log.v(LOG_TAG, "onStop called and callback removed");
    }

    @Override
    protected void onDestroy() {
        Log.v(LOG_TAG, "onDestroy called, ending session if session exists");
        super.onDestroy();
    }

    /**
     * Returns true for every message, matched or not, and does not call the base class, so its
     * logging is never reached for this activity.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            // A stream URL event ends the activity with result code 8004 for its caller.
            case Events.CHROMECAST_STREAM_URL:
                setResult(8004);
                finish();
                break;

            case Events.CHROME_CAST_SESSION_STARTED:
                // Uses the renderer last built by a click or onRouteSelected; it is null if
                // neither has happened in this instance.
                renderingService.setActiveRenderer(renderer);
                break;
        }
        return true;
    }

    /**
     * Get the list of routes again.
     */
    private void refreshRoutes() {
        mRoutes.clear();
        // The whole route set is fetched again on each callback, so a single added or removed
        // route needs no separate handling.
        mRoutes.addAll(mMediaRouter.getRoutes());
        // Filtering runs before scoring and sorting, so only routes that will be shown are
        // ordered; for example, router routes [default, CastA, disabled CastB] leave just [CastA].
        onFilterRoutes(mRoutes);
        // Construct a sorted list of route items.
        RouteComparator.loadRouteUsageScores(this, mRoutes);
        Collections.sort(mRoutes, RouteComparator.sInstance);
        // Notify the adapter.
        mAdapter.notifyDataSetChanged();
    }

    private void onFilterRoutes(@NonNull List<MediaRouter.RouteInfo> routes) {
        // Walks backwards so that removing index i does not shift the indexes still to be visited;
        // with three routes i takes 2, 1, then 0.
        for (int i = routes.size(); i-- > 0; ) {
            MediaRouter.RouteInfo route = routes.get(i);
            boolean isFiltered = !onFilterRoute(route);
            if (isFiltered) {
                routes.remove(i);
            }
        }
    }

    /**
     * Whether the route is shown in the list.
     *
     * @param route mediaRoute
     * @return true or false
     */
    private boolean onFilterRoute(@NonNull MediaRouter.RouteInfo route) {
        // route.matchesSelector returns true if the route matches the specified selector and false otherwise
        return !route.isDefault() && route.isEnabled()
                && route.matchesSelector(mMediaRouteSelector);
    }

    /**
     * If is Tablet then Landscape else Portrait
     */
    private void updateOrientation() {
        // Tablets are fixed to landscape, other devices to portrait, each time the activity
        // resumes.
        int requestOrientation = Util.isTablet(this) ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(requestOrientation);
    }

    /*****************
     * ON SCREEN CLICKS
     *****************/
    public void onInstructionsClick(View view) {
        //dialog creation
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mote_instructions);
        builder.setMessage(R.string.chrome_dialog_instruction_text);
        builder.setPositiveButton(R.string.mote_dialog_continue, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a dialog that offers to disconnect the selected device.
     */
    private void showDeleteScreenDialog(final int position) {
        // The single dialog item is the disconnect text formatted with the route's name.
        CharSequence[] dialogItems = {getString(R.string.chrome_disconnect_devcie, mRoutes.get(position).getName())};
        // Show a dialog to the user with some options.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.chrome_disconnect_title);
        builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    // Item 0 is the only item; it unlinks the active renderer if there is one and
                    // redraws the list, but does not change the router's selected route here.
                    case 0:
                        if (renderingService.getActiveRenderer() != null) {
                            renderingService.getActiveRenderer().unlink();
                        }
                        mAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.create().show();
    }


    public class RouteAdapter extends ArrayAdapter<MediaRouter.RouteInfo> {

        private final LayoutInflater inflater;

        public RouteAdapter(Context context, List<MediaRouter.RouteInfo> routes) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, routes);
            inflater = LayoutInflater.from(context);
        }

        /**
         * False makes the ListView ask isEnabled for each row, so disabled routes show but cannot
         * be clicked.
         */
        @Override
        public boolean areAllItemsEnabled() {
            // return the screen is enabled or not
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            MediaRouter.RouteInfo route = getItem(position);
            return route.isEnabled();
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are reused: a holder is created only when a row is inflated and is read back
            // from the tag afterwards.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mote_screen_list_row, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }
            viewHolder = (ViewHolder) convertView.getTag();
            MediaRouter.RouteInfo item = getItem(position);

            if (item != null) {
                String name = item.getName();
                String desc = item.getDescription();
                // The description is appended only while connecting or selected and when not
                // empty; name Living room with description Casting shows as Living room (Casting).
                if ((item.isConnecting() || item.isSelected()) && !TextUtils.isEmpty(desc)) {
                    name = name + " (" + desc + ")";
                }
                viewHolder.screenName.setText(name);
                // Connecting takes precedence for the icon; otherwise the icon shows whether the
                // route is selected.
                if (item.isConnecting()) {
                    viewHolder.image.setImageResource(android.R.drawable.presence_busy);
                } else if (!item.isSelected()) {
                    viewHolder.image.setImageResource(R.drawable.ic_media_route_off_holo_dark);
                } else if (item.isSelected()) {
                    viewHolder.image.setImageResource(R.drawable.ic_media_route_on_holo_dark);
                }
            }
            return convertView;
        }


        /**
         * ViewHolder for a route list row.
         */
        private class ViewHolder {
            private TextView screenName;
            private ImageView image;

            public ViewHolder(View root) {
                screenName = (TextView) root.findViewById(R.id.mote_screen_list_row_name);
                image = (ImageView) root.findViewById(R.id.mote_screen_list_row_image);
            }
        }
    }

    /**
     * castMeida callback class for MediaRouter
     */
    private class MediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            // Added, removed and changed routes all rebuild the whole list through refreshRoutes.
            refreshRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            renderer = new ChromeCastRenderer(renderingService, eb, application, application.settings);
            // The route id is stored before the FINALIZE check, so it is saved even when that
            // check stops the link.
            application.settings.storePreference(Settings.PREFS_KEY_ROUTE_ID, route.getId());
            // In FINALIZE the renderer is reset to INACTIVE and its reconnection cancelled without
            // linking; unlike the click path, the activity stays open.
            if (renderer.getReconnectionStatus() == ChromeCastRenderer.ReconnectionStatus.FINALIZE) {
                renderer.setReconnectionStatus(ChromeCastRenderer.ReconnectionStatus.INACTIVE);
                renderer.cancelReconnectionTask();
                return;
            }
            // Kept in mDeviceSelected so a later click on this selected route can reuse the
            // device.
            mDeviceSelected = CastDevice.getFromBundle(route.getExtras());
            renderer.setSelectedDevice(mDeviceSelected);
            renderer.setReconnectionStatus(ChromeCastRenderer.ReconnectionStatus.INACTIVE);
            renderer.link();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // An IllegalStateException from unlinking or refreshing is logged; if unlink throws,
            // mDeviceSelected keeps its old device and the list is not refreshed.
            try {
                if (renderingService.getActiveRenderer() != null) {
                    renderingService.getActiveRenderer().unlink();
                }
                mDeviceSelected = null;
                refreshRoutes();
            } catch (IllegalStateException ex) {
                Log.e(LOG_TAG, "onRouteUnselected:");
                ex.printStackTrace();
            }
        }
    }

}
