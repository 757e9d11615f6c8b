/*
 * Checks call invitations between two logged-in pages. The caller sends an invitation to the
 * callee's user id. Each side's call events and state codes are then read back as the invitation
 * is received, accepted, refused, canceled or fails. A page must fetch its call manager before any
 * invitation call, and call events are recorded only while a page has its call listener.
 */
package com.dorrobex.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.LocalInvitation;
import io.agora.rtm.RemoteInvitation;

import org.json.JSONObject;
import org.junit.Test;

/** Call invitations between two pages, through AgoraRTMModule. */
public class CallTest extends ModuleTestBase {

    /**
     * Both are set by invite; calleeOfflineGivesFailureEvent sets only caller.
     */
    private Page caller;
    private Page callee;

    /**
     * The manager comes first, since invitation calls are refused with getRtmCallManager is no
     * runing until it exists; the listener call's reply is not checked.
     */
    private Page callPage(String userId) throws Exception {
        Page page = loggedIn(userId);
        page.ok("getRtmCallManager", "{}");
        page.call("addCallEventListener");
        return page;
    }

    /**
     * Both pages are logged in and listening before the send, so u2 is online when the invitation
     * arrives, and the content and channel id reach it.
     */
    private void invite() throws Exception {
        caller = callPage("u1");
        callee = callPage("u2");
        caller.ok("sendLocalInvitation", "{\"calleeId\":\"u2\",\"content\":\"talk?\",\"channelId\":\"room\"}");
    }

    @Test
    public void invitationReceivedByPeerAndCallee() throws Exception {
        invite();
        // The send only replies with status true; delivery shows up afterwards as this caller
        // event.
        JSONObject sent = caller.event("onLocalInvitationReceivedByPeer");
        assertEquals("u2", sent.getString("calleeId"));
        assertEquals(LocalInvitation.STATE_RECEIVED_BY_REMOTE, sent.getInt("state"));
        JSONObject received = callee.event("onRemoteInvitationReceived");
        assertEquals("u1", received.getString("callerId"));
        assertEquals("talk?", received.getString("content"));
        assertEquals("room", received.getString("channelId"));
        assertEquals(RemoteInvitation.STATE_RECEIVED, received.getInt("state"));
    }

    @Test
    public void acceptByCallerId() throws Exception {
        invite();
        // The callee picks the invitation by the caller's id.
        callee.ok("acceptRemoteInvitation", "{\"callerId\":\"u1\"}");
        assertEquals(RemoteInvitation.STATE_ACCEPTED, callee.event("onRemoteInvitationAccepted").getInt("state"));
        assertEquals(LocalInvitation.STATE_ACCEPTED_BY_REMOTE, caller.event("onLocalInvitationAccepted").getInt("state"));
        // An accepted invitation is still found, so a second accept fails on its state rather than
        // on lookup.
        assertEquals(ErrorInfo.INVALID_INVITATION_STATE,
                callee.call("acceptRemoteInvitation", "{\"callerId\":\"u1\"}").err().getInt("code"));
    }

    @Test
    public void refuseByCallerId() throws Exception {
        invite();
        callee.ok("refuseRemoteInvitation", "{\"callerId\":\"u1\"}");
        assertNotNull(callee.event("onRemoteInvitationRefused"));
        assertEquals(LocalInvitation.STATE_REFUSED_BY_REMOTE, caller.event("onLocalInvitationRefused").getInt("state"));
        // Unlike accept, a refused invitation is no longer found by caller id, so the repeat gives
        // this message rather than a state code.
        assertEquals("calleeId is no find", callee.call("refuseRemoteInvitation", "{\"callerId\":\"u1\"}").msg());
        // Once the call listener is removed, a new invitation from u1 records nothing on the
        // callee, though the send still succeeds.
        callee.call("removeCallEventListener");
        callee.events.clear();
        caller.ok("sendLocalInvitation", "{\"calleeId\":\"u2\"}");
        assertTrue(callee.events.isEmpty());
    }

    @Test
    public void cancelByCalleeId() throws Exception {
        invite();
        // The caller picks its invitation by the callee's id; a second cancel fails on state, as
        // with accept.
        caller.ok("cancelLocalInvitation", "{\"calleeId\":\"u2\"}");
        assertEquals(LocalInvitation.STATE_CANCELED, caller.event("onLocalInvitationCanceled").getInt("state"));
        assertEquals(RemoteInvitation.STATE_CANCELED, callee.event("onRemoteInvitationCanceled").getInt("state"));
        assertEquals(ErrorInfo.INVALID_INVITATION_STATE,
                caller.call("cancelLocalInvitation", "{\"calleeId\":\"u2\"}").err().getInt("code"));
    }

    @Test
    public void calleeOfflineGivesFailureEvent() throws Exception {
        caller = callPage("u1");
        // Sending to a user who never logged in still replies with status true; the offline result
        // comes only as a failure event.
        caller.ok("sendLocalInvitation", "{\"calleeId\":\"nobody\"}");
        JSONObject failure = caller.event("onLocalInvitationFailure");
        assertEquals(ErrorInfo.PEER_OFFLINE, failure.getInt("errorCode"));
        assertEquals(LocalInvitation.STATE_FAILURE, failure.getInt("state"));
    }

    @Test
    public void callerGoneGivesRemoteFailure() throws Exception {
        invite();
        // With the caller gone, accept fails with PEER_OFFLINE and also raises a failure event on
        // the callee with the same code.
        caller.ok("logout", "{}");
        assertEquals(ErrorInfo.PEER_OFFLINE, callee.call("acceptRemoteInvitation", "{\"callerId\":\"u1\"}").err().getInt("code"));
        JSONObject failure = callee.event("onRemoteInvitationFailure");
        assertEquals(ErrorInfo.PEER_OFFLINE, failure.getInt("errorCode"));
        assertEquals(RemoteInvitation.STATE_FAILURE, failure.getInt("state"));
    }

    @Test
    public void rejectsInvitationCallsWithoutManagerOrIdOrInvitation() throws Exception {
        Page page = loggedIn("u1");
        // Checks come in this order: call manager, then calleeId, then an invitation to act on.
        assertEquals("getRtmCallManager is no runing", page.call("sendLocalInvitation", "{\"calleeId\":\"u2\"}").msg());
        page.ok("getRtmCallManager", "{}");
        assertEquals("calleeId is null", page.call("sendLocalInvitation", "{}").msg());
        // This page sent no invitation to u2, so cancel has nothing to act on.
        assertEquals("create call fail", page.call("cancelLocalInvitation", "{\"calleeId\":\"u2\"}").msg());
        assertEquals("calleeId is no find", page.call("acceptRemoteInvitation", "{\"callerId\":\"u3\"}").msg());
        page.ok("logout", "{}");
        // After logout the send fails with an error code rather than a message.
        assertEquals(ErrorInfo.NOT_LOGGED_IN, page.call("sendLocalInvitation", "{\"calleeId\":\"u2\"}").err().getInt("code"));
    }
}
