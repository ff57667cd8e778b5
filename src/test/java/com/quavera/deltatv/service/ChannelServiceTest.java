/*
 * Checks that parseChannels accepts both a JSON-quoted string and a plain JSON object. It keeps
 * only channels that have a thumbnail URL, and drops unreadable guide entries while keeping their
 * channel.
 */
package com.quavera.deltatv.service;

import com.quavera.deltatv.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChannelServiceTest extends AppTestBase {

    @Test
    public void channelsAreParsedWithTheirGuideAndBadEntriesDroppedAlone() {
        String list = "{\"channelList\": {\"channels\": ["
                + "{\"id\": 12, \"title\": \"NPO 1\", \"thumbnailUrl\": \"https://img.tv.example/12.png\", \"epg\": ["
                + "{\"title\": \"Journaal\", \"duration\": 1800, \"startTime\": \"Tue, 15 Dec 2026 20:00:00 +0100\"},"
                + "{\"title\": \"Late\", \"duration\": 600, \"startTime\": \"15-12-2026 22:00\"}]},"
                + "{\"id\": 13, \"title\": \"No logo\"},"
                + "{\"id\": 14, \"title\": \"NPO 3\", \"thumbnailUrl\": \"https://img.tv.example/14.png\"}]}}";

        List<ChannelService.Channel> channels = ChannelService.parseChannels(JSONObject.quote(list));
        assertEquals(2, channels.size());
        assertEquals(12, channels.get(0).id);
        // The second entry's start time is not in the RFC 822 form, so only the first program
        // survives.
        assertEquals(1, channels.get(0).programGuide.size());
        ChannelService.Program news = channels.get(0).programGuide.get(0);
        assertEquals("Journaal", news.title);
        assertEquals(1800, news.duration);
        // The +0100 offset is applied, so the stored instant is 20:00 minus one hour, in UTC
        // milliseconds.
        assertEquals(1797361200000L, news.startTime.getTime());
        assertEquals("NPO 3", channels.get(1).title);
        assertTrue(channels.get(1).programGuide.isEmpty());

        // An error object yields an empty list rather than an exception.
        assertTrue(ChannelService.parseChannels("{\"error\": \"not logged in\"}").isEmpty());
    }
}
