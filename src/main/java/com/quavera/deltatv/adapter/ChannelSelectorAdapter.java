/*
 * Shows one channel logo per list row. The constructor copies the channel list from the
 * application's channel service and keeps a second list of logos at the same indexes. Each logo
 * slot starts empty and is filled either at once from the image provider's cache or later by an
 * AsyncTask that downloads it from the channel's thumbnail URL. getView reads the logo at the
 * row's position, so the channel and logo lists must stay the same length and order.
 */
package com.quavera.deltatv.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.image.ImageProvider;
import com.quavera.deltatv.service.ChannelService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.delta.android.tv.R;

/**
 *
 *         This adapter is used to display a listview of channel logos.
 *
 */
public class ChannelSelectorAdapter extends ArrayAdapter<ChannelService.Channel> {


    private static final String LOG_TAG = ChannelSelectorAdapter.class.getName();

    private final ImageProvider imageProvider;
    private List<ChannelService.Channel> channels = Collections.synchronizedList(new ArrayList<ChannelService.Channel>());
    private List<Bitmap> channelLogos = Collections.synchronizedList(new ArrayList<Bitmap>());

    public ChannelSelectorAdapter(Activity context) {
        // The resource id is never used, because getView inflates its own row layout.
        super(context, -1);
        MainApplication mainApplication = (MainApplication) context.getApplication();

        imageProvider = mainApplication.imageProvider;

        if (mainApplication.channelService != null) {
            List<ChannelService.Channel> channels = mainApplication.channelService.getChannels();
            if (channels != null) {
                this.channels.addAll(channels);
            }
        }


        // This loop reads the field: the local list declared inside the if block above is out of
        // scope here.
        for (int i = 0; i < channels.size(); i++) {
            ChannelService.Channel channel = channels.get(i);
            // The null placeholder must exist before updateChannelLogo runs, because that method
            // calls set(position) and would throw IndexOutOfBoundsException without it.
            channelLogos.add(null);
            updateChannelLogo(i, channel.id, channel.thumbnailUrl);
        }
        // The adapter's own items give the row count, while getView takes the bitmaps from
        // channelLogos at the same positions.
        addAll(channels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.channel_selector_row, parent, false);
            ViewHolder holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            row = convertView;
        }

        final ViewHolder holder = (ViewHolder) row.getTag();

        // A null slot clears any logo left on a recycled row until the download finishes.
        holder.channelLogo.setImageBitmap(channelLogos.get(position));
        return row;
    }


    private void updateChannelLogo(final int position, final long channelId, final String channelThumbnailUrl) {
        Bitmap channelLogo = imageProvider.getChannelLogo(channelId);
        if (channelLogo != null) {
            channelLogos.set(position, channelLogo);
            notifyDataSetChanged();
        } else {
            AsyncTask<Void, Void, Bitmap> imageTask = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    try {
                        return imageProvider.getChannelLogo(channelId, channelThumbnailUrl);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // On an IOException the task returns null, and onPostExecute writes that null
                    // back, so the row stays blank.
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap channelLogoBitmap) {
                    super.onPostExecute(channelLogoBitmap);
                    // onPostExecute runs on the UI thread, so the adapter is refreshed on the main
                    // thread.
                    channelLogos.set(position, channelLogoBitmap);
                    ChannelSelectorAdapter.this.notifyDataSetChanged();
                }
            };
            // The thread pool executor lets several logos download in parallel instead of one
            // after another.
            imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Caches the ImageView lookup on the row's tag so that recycled rows skip findViewById.
     */
    private class ViewHolder {

        final ImageView channelLogo;

        ViewHolder(View view) {
            channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
        }

    }

}
