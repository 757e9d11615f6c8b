/*
 * Checks channel behaviour through pages that log in, create a channel object by id and join it.
 * It covers join and leave rules, the events other members see, member lists and counts, and
 * channel attributes. A page holds one channel at a time: createChannel makes it, and either
 * unChannelInitialize or another createChannel drops it. Member events reach a page only while it
 * is joined and has its channel listener.
 */
package com.dorrobex.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.agora.rtm.ErrorInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Channels, their messages, members, counts and attributes, through AgoraRTMModule. */
public class ChannelTest extends ModuleTestBase {

    /**
     * The listener is added before joining, so the page records the count update from its own
     * join.
     */
    private Page joined(String userId, String channelId) throws Exception {
        Page page = loggedIn(userId);
        page.ok("createChannel", "{\"channelId\":\"" + channelId + "\"}");
        page.call("addChannelEventListener");
        page.ok("joinChannel", "{}");
        return page;
    }

    @Test
    public void channelLifecycle() throws Exception {
        Page page = loggedIn("u1");
        page.ok("createChannel", "{\"channelId\":\"life\"}");
        // The sync call answers through its return value rather than the callback.
        assertEquals("life", page.ok("getChannelId_sync", "{}").getString("channelId"));
        page.ok("joinChannel", "{}");
        // Joining twice and leaving twice fail with codes, not messages.
        assertEquals(ErrorInfo.ALREADY_JOINED, page.call("joinChannel").err().getInt("code"));
        page.ok("leaveChannel", "{}");
        assertEquals(ErrorInfo.NOT_JOINED, page.call("leaveChannel").err().getInt("code"));
        page.ok("unChannelInitialize", "{}");
        // After release the sync call fails inside ret: status false and the message are there,
        // while err is null for sync results, so msg() would give null.
        JSONObject released = page.call("getChannelId_sync").ret();
        assertFalse(released.getBoolean("status"));
        assertEquals("createChannel is no runing", released.getString("msg"));
    }

    @Test
    public void createChannelAgainLeavesTheEarlierChannel() throws Exception {
        Page page = joined("u1", "first");
        // A second createChannel leaves the first channel, whose count drops to 0 though
        // leaveChannel was never called.
        page.ok("createChannel", "{\"channelId\":\"second\"}");
        JSONArray counts = page.ok("getChannelMemberCount", "{\"channelIds\":[\"first\"]}").getJSONArray("data");
        assertEquals(0, counts.getJSONObject(0).getInt("memberCount"));
        page.events.clear();
        // A join on the old channel reaches nothing on this page, so its listener went with that
        // channel.
        joined("u2", "first");
        assertTrue(page.events.isEmpty());
    }

    @Test
    public void messageAndMemberEventsReachTheOtherPage() throws Exception {
        Page u1 = joined("u1", "talk");
        // A page's own join counts it: the first member sees 1.
        assertEquals(1, u1.event("onMemberCountUpdated").getInt("memberCount"));
        Page u2 = joined("u2", "talk");
        assertEquals("u2", u1.event("onMemberJoined").getString("userId"));
        assertEquals(2, u1.event("onMemberCountUpdated").getInt("memberCount"));
        assertEquals(2, u2.event("onMemberCountUpdated").getInt("memberCount"));
        // Only the earlier member gets the joined event; the joining page gets none for itself.
        assertFalse(u2.got("onMemberJoined"));

        u2.ok("sendChannelMessage", "{\"message\":\"hello all\"}");
        JSONObject received = u1.event("onMessageReceived");
        assertEquals("hello all", received.getJSONObject("message").getString("text"));
        assertEquals("u2", received.getString("userId"));
        assertEquals("talk", received.getString("channelId"));
        // Channel messages go to the other members, not back to the sender.
        assertFalse(u2.got("onMessageReceived"));

        // Logging out takes u2 out of the channel, so u1 sees it leave and the count fall back to
        // 1.
        u2.ok("logout", "{}");
        assertEquals("u2", u1.event("onMemberLeft").getString("userId"));
        assertEquals(1, u1.event("onMemberCountUpdated").getInt("memberCount"));
        u1.call("removeChannelEventListener");
        u1.events.clear();
        // With the channel listener removed, u3's join records nothing on u1.
        joined("u3", "talk");
        assertTrue(u1.events.isEmpty());
    }

    @Test
    public void membersAndCounts() throws Exception {
        Page u1 = joined("u1", "crowd");
        joined("u2", "crowd");
        JSONArray members = u1.ok("getChannelMembers", "{}").getJSONArray("data");
        // Members come back in join order, under the key channelID with a capital D.
        assertEquals("[{\"userId\":\"u1\",\"channelID\":\"crowd\"},{\"userId\":\"u2\",\"channelID\":\"crowd\"}]",
                members.toString());
        // There is one count per requested id, in request order, and a channel nobody joined reads
        // 0.
        JSONArray counts = u1.ok("getChannelMemberCount", "{\"channelIds\":[\"empty\",\"crowd\"]}").getJSONArray("data");
        assertEquals("[{\"channelID\":\"empty\",\"memberCount\":0},{\"channelID\":\"crowd\",\"memberCount\":2}]",
                counts.toString());
    }

    @Test
    public void channelAttributesWrittenNotifiedAndReadBack() throws Exception {
        Page member = joined("u1", "attrs");
        Page writer = loggedIn("u2");
        long before = System.currentTimeMillis();
        // The writer never joins. Trace: set a,b; set again replaces all with c,d; addOrUpdate
        // changes d to four and adds e; delete removes c, leaving d=four and e=5.
        writer.ok("setChannelAttributes", "{\"channelId\":\"attrs\",\"attribute\":{\"a\":\"1\",\"b\":\"2\"}}");
        writer.ok("setChannelAttributes", "{\"channelId\":\"attrs\",\"attribute\":{\"c\":\"3\",\"d\":\"4\"}}");
        writer.ok("addOrUpdateChannelAttributes", "{\"channelId\":\"attrs\",\"attribute\":{\"d\":\"four\",\"e\":5}}");
        writer.ok("deleteChannelAttributesByKeys", "{\"channelId\":\"attrs\",\"attributeKeys\":[\"c\"]}");
        // Without enableNotificationToChannelMembers none of these writes notify the member.
        assertFalse(member.got("onAttributesUpdated"));

        JSONArray all = member.ok("getChannelAllAttributes", "{\"channelId\":\"attrs\"}").getJSONArray("data");
        assertEquals(2, all.length());
        // Entry 0 is expected to be d, carrying the last writer's id and an update time no earlier
        // than before.
        assertEquals("four", all.getJSONObject(0).getString("value"));
        assertEquals("u2", all.getJSONObject(0).getString("userId"));
        assertTrue(all.getJSONObject(0).getLong("updateTs") >= before);
        JSONArray byKeys = member.ok("getChannelAttributesByKeys",
                "{\"channelId\":\"attrs\",\"attributeKeys\":[\"e\",\"c\"]}").getJSONArray("data");
        // Only e comes back: the deleted key c is left out, not returned empty.
        assertEquals(1, byKeys.length());
        // e was written as the number 5 and reads back as a string.
        assertEquals("5", byKeys.getJSONObject(0).getString("value"));

        writer.ok("addOrUpdateChannelAttributes",
                "{\"channelId\":\"attrs\",\"attribute\":{\"f\":\"6\"},\"enableNotificationToChannelMembers\":true}");
        // With notification on, the event carries the whole set after the write (d, e and f), not
        // just the changed key.
        assertEquals(3, member.event("onAttributesUpdated").getJSONArray("data").length());
        writer.ok("clearChannelAttributes", "{\"channelId\":\"attrs\",\"enableNotificationToChannelMembers\":true}");
        // Clearing with notification sends an event with an empty list.
        assertEquals(0, member.event("onAttributesUpdated").getJSONArray("data").length());
        assertEquals(0, member.ok("getChannelAllAttributes", "{\"channelId\":\"attrs\"}").getJSONArray("data").length());
    }

    @Test
    public void rejectsChannelCallsWithoutChannelOrIdOrJoin() throws Exception {
        Page page = loggedIn("u1");
        assertEquals("createChannel is no runing", page.call("joinChannel").msg());
        // An empty channelId counts as missing.
        assertEquals("channelId is null", page.call("createChannel", "{\"channelId\":\"\"}").msg());
        page.ok("createChannel", "{\"channelId\":\"quiet\"}");
        // A created but unjoined channel can't send or list members.
        assertEquals(ErrorInfo.NOT_JOINED, page.call("sendChannelMessage", "{\"message\":\"x\"}").err().getInt("code"));
        assertEquals(ErrorInfo.NOT_JOINED, page.call("getChannelMembers").err().getInt("code"));
        page.ok("logout", "{}");
        assertEquals(ErrorInfo.NOT_LOGGED_IN, page.call("joinChannel").err().getInt("code"));
    }
}
