// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
package io.agora.rtm;

import java.util.function.Consumer;

/**
 * Unlike the SDK, which delivers invitation events later on a thread of its own, every listener
 * event here fires synchronously inside sendLocalInvitation, cancelLocalInvitation or answer. Both
 * managers must live in this JVM. An invitation never expires, so it waits until it is canceled or
 * answered; in the SDK an unanswered invitation fails once it expires.
 */
public class RtmCallManager {

    private final RtmClient client;
    private RtmCallEventListener listener;

    RtmCallManager(RtmClient client) {
        this.client = client;
    }

    public void setEventListener(RtmCallEventListener listener) {
        this.listener = listener;
    }

    /** Hands an event to this manager's listener, when one is set. */
    private void emit(Consumer<RtmCallEventListener> event) {
        if (listener != null) {
            event.accept(listener);
        }
    }

    public LocalInvitation createLocalInvitation(String calleeId) {
        return new LocalInvitation(calleeId);
    }

    public void sendLocalInvitation(LocalInvitation invitation, ResultCallback<Void> callback) {
        if (client.notLoggedIn(callback)) {
            return;
        }
        RtmClient callee = RtmClient.online.get(invitation.getCalleeId());
        callback.onSuccess(null);
        if (callee == null) {
            invitation.state = LocalInvitation.STATE_FAILURE;
            emit(l -> l.onLocalInvitationFailure(invitation, ErrorInfo.PEER_OFFLINE));
            return;
        }
        RemoteInvitation remote = new RemoteInvitation(client.userId, invitation, this, callee.getRtmCallManager());
        invitation.remote = remote;
        invitation.state = LocalInvitation.STATE_RECEIVED_BY_REMOTE;
        emit(l -> l.onLocalInvitationReceivedByPeer(invitation));
        remote.callee.emit(l -> l.onRemoteInvitationReceived(remote));
    }

    public void cancelLocalInvitation(LocalInvitation invitation, ResultCallback<Void> callback) {
        if (invitation.state != LocalInvitation.STATE_RECEIVED_BY_REMOTE) {
            callback.onFailure(new ErrorInfo(ErrorInfo.INVALID_INVITATION_STATE, "the invitation waits for no answer"));
            return;
        }
        RemoteInvitation remote = invitation.remote;
        invitation.state = LocalInvitation.STATE_CANCELED;
        remote.state = RemoteInvitation.STATE_CANCELED;
        callback.onSuccess(null);
        emit(l -> l.onLocalInvitationCanceled(invitation));
        remote.callee.emit(l -> l.onRemoteInvitationCanceled(remote));
    }

    public void acceptRemoteInvitation(RemoteInvitation invitation, ResultCallback<Void> callback) {
        answer(invitation, true, callback);
    }

    public void refuseRemoteInvitation(RemoteInvitation invitation, ResultCallback<Void> callback) {
        answer(invitation, false, callback);
    }

    private void answer(RemoteInvitation invitation, boolean accept, ResultCallback<Void> callback) {
        if (invitation.state != RemoteInvitation.STATE_RECEIVED) {
            callback.onFailure(new ErrorInfo(ErrorInfo.INVALID_INVITATION_STATE, "the invitation waits for no answer"));
            return;
        }
        LocalInvitation local = invitation.local;
        if (!invitation.getCallerId().equals(invitation.caller.client.userId)) {
            invitation.state = RemoteInvitation.STATE_FAILURE;
            local.state = LocalInvitation.STATE_FAILURE;
            callback.onFailure(new ErrorInfo(ErrorInfo.PEER_OFFLINE, invitation.getCallerId() + " is offline"));
            emit(l -> l.onRemoteInvitationFailure(invitation, ErrorInfo.PEER_OFFLINE));
            return;
        }
        invitation.state = accept ? RemoteInvitation.STATE_ACCEPTED : RemoteInvitation.STATE_REFUSED;
        local.state = accept ? LocalInvitation.STATE_ACCEPTED_BY_REMOTE : LocalInvitation.STATE_REFUSED_BY_REMOTE;
        callback.onSuccess(null);
        if (accept) {
            emit(l -> l.onRemoteInvitationAccepted(invitation));
            invitation.caller.emit(l -> l.onLocalInvitationAccepted(local, local.getResponse()));
        } else {
            emit(l -> l.onRemoteInvitationRefused(invitation));
            invitation.caller.emit(l -> l.onLocalInvitationRefused(local, local.getResponse()));
        }
    }
}
