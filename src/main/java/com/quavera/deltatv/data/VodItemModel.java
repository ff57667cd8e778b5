/*
 * Keeps one process-wide VodChannel, built from a JSON object. Each call to the setter replaces
 * the previous channel, and the getter returns null before the first call.
 */
package com.quavera.deltatv.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VodItemModel {

    private static VodChannel vodChannel;

    /**
     * Reads vod.channelId when a "vod" object is present, otherwise the top-level "id". If neither
     * is present, the service id is left at its default. A JSONException is printed and the
     * channel is still stored. A non-numeric id throws NumberFormatException, which this method
     * does not catch.
     */
    public static void setVodChannelFromJson(JSONObject jsonObject) {
        VodChannel vodChannel = new VodChannel();

        try {
            if (jsonObject.has("vod")) {
                JSONObject vod = jsonObject.getJSONObject("vod");
                String channelId = vod.getString("channelId");
                vodChannel.setServiceId(Integer.valueOf(channelId));
            } else {
                if (jsonObject.has("id")) {
                    String channelId = jsonObject.getString("id");
                    vodChannel.setServiceId(Integer.valueOf(channelId));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VodItemModel.vodChannel = vodChannel;
    }

    public static VodChannel getVodChannel() {
        return vodChannel;
    }
}
