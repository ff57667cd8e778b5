/*
 * Keeps a channel list set from outside and turns a portal JSON response into channels, each
 * carrying its program guide. parseChannels is static and independent of the stored list: a caller
 * parses a response and then hands the result to setChannels. Parsing is lenient, logging and
 * dropping bad entries rather than failing, so the returned list can be shorter than the response.
 */
package com.quavera.deltatv.service;

import android.util.Log;

import com.quavera.deltatv.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChannelService {
    private final static String LOG_TAG = ChannelService.class.getCanonicalName();

    /**
     * Null until the portal's channel list has been loaded once.
     */
    private List<Channel> channels;

    public List<Channel> getChannels() {
        return channels;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    /**
     * Returns a list that is never null; a response without channelList.channels, or one that
     * isn't JSON, yields an empty list. Example: three channels where the second lacks
     * thumbnailUrl give two channels and the warning "Error parsing channel 1".
     */
    public static List<Channel> parseChannels(String rawResponse) {
        List<Channel> channels = new ArrayList<>();
        try {
            // Reading the first value and reparsing its text accepts either a JSON object or a
            // JSON string whose content is an object.
            JSONObject parsedResponse = new JSONObject(new JSONTokener(rawResponse).nextValue().toString());

            JSONArray channelList = parsedResponse.getJSONObject("channelList").getJSONArray("channels");

            for (int i = 0; i < channelList.length(); i++) {
                // Errors are caught per channel, so a missing id, title or thumbnailUrl, or a
                // guide entry missing title, duration or startTime, drops only that channel while
                // the loop goes on.
                try {
                    JSONObject channelJson = channelList.getJSONObject(i);
                    Channel channel = new Channel();

                    channel.id = channelJson.getLong("id");
                    channel.title = channelJson.getString("title");
                    channel.thumbnailUrl = channelJson.getString("thumbnailUrl");
                    // The guide starts empty, so a channel without an epg array still gets a
                    // non-null list.
                    channel.programGuide = new ArrayList<>();

                    if (channelJson.has("epg")) {
                        JSONArray programsJson = channelJson.getJSONArray("epg");
                        for (int j = 0; j < programsJson.length(); j++) {
                            JSONObject programJson = programsJson.getJSONObject(j);
                            Program program = new Program();

                            program.title = programJson.getString("title");
                            program.duration = programJson.getInt("duration");
                            try {
                                // A startTime that fails to parse with Util.RFC822_DATE_FORMAT
                                // skips only this one program; the channel itself is kept.
                                program.startTime = Util.RFC822_DATE_FORMAT.parse(programJson.getString("startTime").trim());
                                channel.programGuide.add(program);
                            } catch (ParseException e) {
                                Log.e(LOG_TAG, e.getMessage());
                            }
                        }
                    }
                    channels.add(channel);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "Error parsing channel " + i);
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "Loaded " + channels.size() + " channels");

        return channels;
    }

    public static class Channel {
        public long id;
        public String title;
        public String thumbnailUrl;
        public List<Program> programGuide;
    }

    public static class Program {
        public String title;
        public Date startTime;
        public int duration;
    }
}
