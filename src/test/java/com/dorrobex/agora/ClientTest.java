/*
 * Checks the client side of the module on pages that share one service. It covers creating and
 * releasing the client, login and logout with their connection events, peer messages kept for
 * offline users, online status queries and subscriptions, and user attributes. Pages from page()
 * or loggedIn() already have a client and the main listener and are closed after each test, while
 * new Page() skips all of that.
 */
package com.dorrobex.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.RtmClient;

import org.json.JSONObject;
import org.junit.Test;

/** Client, login, peer messages, online status and user attributes, through AgoraRTMModule. */
public class ClientTest extends ModuleTestBase {

    @Test
    public void createAndRelease() throws Exception {
        // Built directly, so it has no client and is not closed after the test; the onClean below
        // logs u1 out instead.
        Page page = new Page();
        assertEquals(RtmClient.getSdkVersion(), page.ok("getSdkVersion_sync", "{}").getString("sdkVersion"));
        page.ok("createInstance", "{\"appId\":\"demo\"}");
        page.ok("unInitialize", "{}");
        // unInitialize drops the client, so login is refused until createInstance runs again.
        assertEquals("createInstance is no runing", page.call("login", "{\"userId\":\"u1\"}").msg());
        page.ok("createInstance", "{\"appId\":\"demo\"}");
        page.ok("login", "{\"userId\":\"u1\"}");
        page.module.onClean();
        assertEquals("createInstance is no runing", page.call("logout").msg());
        // Closing the page logged u1 out, so another user sees it offline.
        assertFalse(loggedIn("u2").ok("queryPeersOnlineStatus", "{\"peerIds\":[\"u1\"]}")
                .getJSONObject("data").getBoolean("u1"));
    }

    @Test
    public void loginAndLogout() throws Exception {
        Page page = loggedIn("u1");
        // The listener was added before login, so the login's connection change is already
        // recorded.
        JSONObject connected = page.event("onConnectionStateChanged");
        assertEquals(RtmClient.CONNECTION_STATE_CONNECTED, connected.getInt("state"));
        assertEquals(RtmClient.CONNECTION_CHANGE_REASON_LOGIN, connected.getInt("reason"));
        // A second login is refused while logged in, whatever user id it names.
        assertEquals(ErrorInfo.ALREADY_LOGGED_IN, page.call("login", "{\"userId\":\"u9\"}").err().getInt("code"));
        page.ok("logout", "{}");
        JSONObject disconnected = page.event("onConnectionStateChanged");
        assertEquals(RtmClient.CONNECTION_STATE_DISCONNECTED, disconnected.getInt("state"));
        assertEquals(RtmClient.CONNECTION_CHANGE_REASON_LOGOUT, disconnected.getInt("reason"));
        assertEquals(ErrorInfo.NOT_LOGGED_IN, page.call("logout").err().getInt("code"));
        page.call("removeEventListener");
        page.events.clear();
        // With the listener removed, login still succeeds but records no connection event.
        page.ok("login", "{\"userId\":\"u1\"}");
        assertTrue(page.events.isEmpty());
    }

    @Test
    public void peerMessageOnlineAndKeptOffline() throws Exception {
        Page u1 = loggedIn("u1");
        Page u2 = loggedIn("u2");
        // Taken before the send as a lower bound for serverReceivedTs.
        long before = System.currentTimeMillis();
        u1.ok("sendMessageToPeer", "{\"peerId\":\"u2\",\"message\":\"hi\"}");
        JSONObject received = u2.event("onMessageReceived");
        assertEquals("u1", received.getString("peerId"));
        assertEquals("hi", received.getJSONObject("message").getString("text"));
        assertFalse(received.getJSONObject("message").getBoolean("isOfflineMessage"));
        assertTrue(received.getJSONObject("message").getLong("serverReceivedTs") >= before);

        // Only sends with enableOffline are kept for a peer who is not online, and they still
        // reply with status true.
        u1.ok("sendMessageToPeer", "{\"peerId\":\"late\",\"message\":\"first\",\"enableOffline\":true}");
        u1.ok("sendMessageToPeer", "{\"peerId\":\"late\",\"message\":\"second\",\"enableOffline\":true}");
        assertEquals(ErrorInfo.PEER_OFFLINE,
                u1.call("sendMessageToPeer", "{\"peerId\":\"late\",\"message\":\"lost\"}").err().getInt("code"));
        Page late = loggedIn("late");
        // Three events follow login: entry 0 is left unchecked, then the two kept messages in send
        // order; the refused third one never arrives.
        JSONObject first = late.events.get(1);
        JSONObject second = late.events.get(2);
        assertEquals(3, late.events.size());
        assertEquals("first", first.getJSONObject("message").getString("text"));
        assertEquals("second", second.getJSONObject("message").getString("text"));
        assertEquals("u1", second.getString("peerId"));
        assertTrue(second.getJSONObject("message").getBoolean("isOfflineMessage"));
    }

    @Test
    public void onlineStatusQueriesAndSubscriptions() throws Exception {
        Page u1 = loggedIn("u1");
        // The empty id gets no entry, so three ids give two answers, and a user who never logged
        // in reads false.
        JSONObject status = u1.ok("queryPeersOnlineStatus", "{\"peerIds\":[\"u1\",\"\",\"u2\"]}").getJSONObject("data");
        assertEquals(2, status.length());
        assertTrue(status.getBoolean("u1"));
        assertFalse(status.getBoolean("u2"));

        u1.ok("subscribePeersOnlineStatus", "{\"peerIds\":[\"u2\"]}");
        // Subscribing reports the current status at once, offline here, before any change.
        assertEquals(RtmClient.PEER_OFFLINE, u1.event("onPeersOnlineStatusChanged").getJSONObject("peersStatus").getInt("u2"));
        Page u2 = loggedIn("u2");
        assertEquals(RtmClient.PEER_ONLINE, u1.event("onPeersOnlineStatusChanged").getJSONObject("peersStatus").getInt("u2"));
        assertEquals("[\"u2\"]", u1.ok("queryPeersBySubscriptionOption", "{}").getJSONArray("data").toString());
        // The query with no option lists subscribed peers; option 1 is refused.
        assertEquals(ErrorInfo.INVALID_OPTION, u1.call("queryPeersBySubscriptionOption", "{\"option\":1}").err().getInt("code"));

        // After unsubscribing, u2's logout raises no status event and the list is empty.
        u1.ok("unsubscribePeersOnlineStatus", "{\"peerIds\":[\"u2\"]}");
        u1.events.clear();
        u2.ok("logout", "{}");
        assertFalse(u1.got("onPeersOnlineStatusChanged"));
        assertEquals(0, u1.ok("queryPeersBySubscriptionOption", "{}").getJSONArray("data").length());
    }

    @Test
    public void userAttributesWrittenAndReadBack() throws Exception {
        Page u1 = loggedIn("u1");
        Page u2 = loggedIn("u2");
        // Trace: set a,b; set again replaces all with c,d; addOrUpdate changes d to four and adds
        // e; delete removes c, leaving d=four and e=5.
        u2.ok("setLocalUserAttributes", "{\"attribute\":{\"a\":\"1\",\"b\":2}}");
        u2.ok("setLocalUserAttributes", "{\"attribute\":{\"c\":\"3\",\"d\":\"4\"}}");
        u2.ok("addOrUpdateLocalUserAttributes", "{\"attribute\":{\"d\":\"four\",\"e\":\"5\"}}");
        u2.ok("deleteLocalUserAttributesByKeys", "{\"attributeKeys\":[\"c\"]}");
        JSONObject all = u1.ok("getUserAttributes", "{\"userId\":\"u2\"}");
        assertEquals("u2", all.getString("userId"));
        assertEquals("{\"d\":\"four\",\"e\":\"5\"}", all.getJSONObject("data").toString());
        // The deleted key c is left out rather than returned empty.
        assertEquals("{\"e\":\"5\"}", u1.ok("getUserAttributesByKeys",
                "{\"userId\":\"u2\",\"attributeKeys\":[\"e\",\"c\"]}").getJSONObject("data").toString());
        u2.ok("clearLocalUserAttributes", "{}");
        assertEquals(0, u1.ok("getUserAttributes", "{\"userId\":\"u2\"}").getJSONObject("data").length());

        u2.ok("addOrUpdateLocalUserAttributes", "{\"attribute\":{\"f\":\"6\"}}");
        // Logging out drops the user's attributes: u2 is not found while offline and has none
        // after logging back in, so f is gone.
        u2.ok("logout", "{}");
        assertEquals(ErrorInfo.USER_NOT_FOUND, u1.call("getUserAttributes", "{\"userId\":\"u2\"}").err().getInt("code"));
        u2.ok("login", "{\"userId\":\"u2\"}");
        assertEquals(0, u1.ok("getUserAttributes", "{\"userId\":\"u2\"}").getJSONObject("data").length());
    }

    @Test
    public void renewToken() throws Exception {
        Page page = loggedIn("u1");
        page.ok("renewToken", "{\"token\":\"new\"}");
        // A missing token is refused with a message even while logged in.
        assertEquals("token is null", page.call("renewToken", "{}").msg());
    }

    @Test
    public void rejectsCallsWithoutClientOrFieldOrLogin() throws Exception {
        // new Page() has no client, so the client check comes before any field check.
        Page page = new Page();
        assertEquals("createInstance is no runing", page.call("login", "{\"userId\":\"u1\"}").msg());
        assertEquals("appId is null", page.call("createInstance", "{}").msg());
        page = page();
        assertEquals("userId is null", page.call("login", "{}").msg());
        // An empty peerIds array counts as missing.
        assertEquals("peerIds is null", page.call("subscribePeersOnlineStatus", "{\"peerIds\":[]}").msg());
        // Before login this call fails both ways: status false in ret and NOT_LOGGED_IN in err.
        Reply beforeLogin = page.call("setLocalUserAttributes", "{\"attribute\":{\"a\":\"1\"}}");
        assertFalse(beforeLogin.ret().getBoolean("status"));
        assertEquals(ErrorInfo.NOT_LOGGED_IN, beforeLogin.err().getInt("code"));
    }
}
