// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Membership lives in RtmClient's static channel map. Join, leave, message and member-count events
 * reach the other members' listeners synchronously, before the calling method returns; the SDK
 * delivers them later on a thread of its own.
 */
public class RtmChannel {

    private final RtmClient client;
    private final String id;
    final RtmChannelListener listener;

    RtmChannel(RtmClient client, String id, RtmChannelListener listener) {
        this.client = client;
        this.id = id;
        this.listener = listener;
    }

    public String getId() {
        return id;
    }

    private boolean joined() {
        return RtmClient.membersOf(id).get(client.userId) == this;
    }

    /** Answers the failure and returns true when this channel is not joined. */
    private boolean notJoined(ResultCallback<?> callback) {
        if (joined()) {
            return false;
        }
        callback.onFailure(new ErrorInfo(ErrorInfo.NOT_JOINED, "channel " + id + " is not joined"));
        return true;
    }

    public void join(ResultCallback<Void> callback) {
        if (client.notLoggedIn(callback)) {
            return;
        }
        if (joined()) {
            callback.onFailure(new ErrorInfo(ErrorInfo.ALREADY_JOINED, "channel " + id + " is joined already"));
            return;
        }
        Map<String, RtmChannel> members = RtmClient.membersOf(id);
        members.put(client.userId, this);
        callback.onSuccess(null);
        RtmChannelMember joiner = new RtmChannelMember(client.userId, id);
        for (RtmChannel member : members.values()) {
            if (member != this) {
                member.listener.onMemberJoined(joiner);
            }
            member.listener.onMemberCountUpdated(members.size());
        }
    }

    public void leave(ResultCallback<Void> callback) {
        if (notJoined(callback)) {
            return;
        }
        quit();
        callback.onSuccess(null);
    }

    public void release() {
        if (joined()) {
            quit();
        }
    }

    private void quit() {
        Map<String, RtmChannel> members = RtmClient.membersOf(id);
        members.remove(client.userId);
        RtmChannelMember leaver = new RtmChannelMember(client.userId, id);
        for (RtmChannel member : members.values()) {
            member.listener.onMemberLeft(leaver);
            member.listener.onMemberCountUpdated(members.size());
        }
    }

    public void sendMessage(RtmMessage message, SendMessageOptions options, ResultCallback<Void> callback) {
        if (notJoined(callback)) {
            return;
        }
        message.serverReceivedTs = System.currentTimeMillis();
        RtmChannelMember sender = new RtmChannelMember(client.userId, id);
        for (RtmChannel member : RtmClient.membersOf(id).values()) {
            if (member != this) {
                member.listener.onMessageReceived(message, sender);
            }
        }
        callback.onSuccess(null);
    }

    public void getMembers(ResultCallback<List<RtmChannelMember>> callback) {
        if (notJoined(callback)) {
            return;
        }
        List<RtmChannelMember> members = new ArrayList<>();
        for (String userId : RtmClient.membersOf(id).keySet()) {
            members.add(new RtmChannelMember(userId, id));
        }
        callback.onSuccess(members);
    }
}
