// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
// The service's state is held in this class's static fields.
package io.agora.rtm;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The whole service lives in static maps that every instance shares, so clients created in one JVM
 * see each other's logins, messages, subscriptions and channel attributes. Each result callback
 * and listener event runs synchronously on the calling thread before the method returns, where the
 * SDK answers later on a thread of its own.
 */
public class RtmClient {

    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_CHANGE_REASON_LOGIN = 1;
    public static final int CONNECTION_CHANGE_REASON_LOGOUT = 2;
    public static final int PEER_ONLINE = 0;
    public static final int PEER_OFFLINE = 1;
    public static final int SUBSCRIPTION_OPTION_ONLINE_STATUS = 0;

    /** Logged-in users, each with the client it logged in through. */
    static final Map<String, RtmClient> online = new HashMap<>();
    /** Messages kept for offline users, each with its sender's id, in the order sent. */
    private static final Map<String, List<Map.Entry<String, RtmMessage>>> offlineMessages = new HashMap<>();
    /** Each channel's members: user id to the channel object it joined through, in join order. */
    private static final Map<String, Map<String, RtmChannel>> channels = new HashMap<>();
    private static final Map<String, Map<String, RtmChannelAttribute>> channelAttributes = new HashMap<>();

    private final RtmClientListener listener;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Set<String> subscriptions = new LinkedHashSet<>();
    private final RtmCallManager callManager = new RtmCallManager(this);
    /** The logged-in user's id; null while logged out. */
    String userId;

    private RtmClient(RtmClientListener listener) {
        this.listener = listener;
    }

    /**
     * The context and appId are ignored, so any app id works and every instance joins the one
     * shared service; the SDK uses the app id to select the project.
     */
    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) {
        return new RtmClient(listener);
    }

    public static String getSdkVersion() {
        return "1.0.0-inprocess";
    }

    static Map<String, RtmChannel> membersOf(String channelId) {
        return channels.computeIfAbsent(channelId, id -> new LinkedHashMap<>());
    }

    private static Map<String, RtmChannelAttribute> attributesOf(String channelId) {
        return channelAttributes.computeIfAbsent(channelId, id -> new LinkedHashMap<>());
    }

    /** Answers the failure and returns true when this client is not logged in. */
    boolean notLoggedIn(ResultCallback<?> callback) {
        if (userId != null) {
            return false;
        }
        callback.onFailure(new ErrorInfo(ErrorInfo.NOT_LOGGED_IN, "not logged in"));
        return true;
    }

    /**
     * The token is not checked. A login with an id that is already online replaces the earlier
     * client in online without any event to it, and that client keeps its userId. The SDK instead
     * ends the earlier session and gives a remote-login reason.
     */
    public void login(String token, String userId, ResultCallback<Void> callback) {
        if (this.userId != null) {
            callback.onFailure(new ErrorInfo(ErrorInfo.ALREADY_LOGGED_IN, "already logged in as " + this.userId));
            return;
        }
        this.userId = userId;
        online.put(userId, this);
        callback.onSuccess(null);
        listener.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGE_REASON_LOGIN);
        List<Map.Entry<String, RtmMessage>> kept = offlineMessages.remove(userId);
        if (kept != null) {
            for (Map.Entry<String, RtmMessage> message : kept) {
                listener.onMessageReceived(message.getValue(), message.getKey());
            }
        }
        notifySubscribers(PEER_ONLINE);
    }

    public void logout(ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        goOffline();
        callback.onSuccess(null);
    }

    public void release() {
        if (userId != null) {
            goOffline();
        }
    }

    private void goOffline() {
        for (Map<String, RtmChannel> members : channels.values()) {
            RtmChannel channel = members.get(userId);
            if (channel != null) {
                channel.release();
            }
        }
        attributes.clear();
        online.remove(userId);
        notifySubscribers(PEER_OFFLINE);
        userId = null;
        listener.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGE_REASON_LOGOUT);
    }

    private void notifySubscribers(int state) {
        Map<String, Integer> status = Map.of(userId, state);
        for (RtmClient client : online.values()) {
            if (client.subscriptions.contains(userId)) {
                client.listener.onPeersOnlineStatusChanged(status);
            }
        }
    }

    public RtmMessage createMessage(String text) {
        return new RtmMessage(text);
    }

    public void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options,
                                  ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        RtmClient peer = online.get(peerId);
        message.serverReceivedTs = System.currentTimeMillis();
        if (peer != null) {
            peer.listener.onMessageReceived(message, userId);
        } else if (options.enableOfflineMessaging) {
            message.offlineMessage = true;
            offlineMessages.computeIfAbsent(peerId, id -> new ArrayList<>())
                    .add(new AbstractMap.SimpleEntry<>(userId, message));
        } else {
            callback.onFailure(new ErrorInfo(ErrorInfo.PEER_OFFLINE, peerId + " is offline"));
            return;
        }
        callback.onSuccess(null);
    }

    public void queryPeersOnlineStatus(Set<String> peerIds, ResultCallback<Map<String, Boolean>> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        Map<String, Boolean> status = new HashMap<>();
        for (String peerId : peerIds) {
            status.put(peerId, online.containsKey(peerId));
        }
        callback.onSuccess(status);
    }

    public void subscribePeersOnlineStatus(Set<String> peerIds, ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        subscriptions.addAll(peerIds);
        callback.onSuccess(null);
        Map<String, Integer> status = new HashMap<>();
        for (String peerId : peerIds) {
            status.put(peerId, online.containsKey(peerId) ? PEER_ONLINE : PEER_OFFLINE);
        }
        listener.onPeersOnlineStatusChanged(status);
    }

    public void unsubscribePeersOnlineStatus(Set<String> peerIds, ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        subscriptions.removeAll(peerIds);
        callback.onSuccess(null);
    }

    public void queryPeersBySubscriptionOption(int option, ResultCallback<Set<String>> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        if (option != SUBSCRIPTION_OPTION_ONLINE_STATUS) {
            callback.onFailure(new ErrorInfo(ErrorInfo.INVALID_OPTION, "unknown subscription option " + option));
            return;
        }
        callback.onSuccess(new LinkedHashSet<>(subscriptions));
    }

    public void setLocalUserAttributes(List<RtmAttribute> attributeList, ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        attributes.clear();
        addOrUpdateLocalUserAttributes(attributeList, callback);
    }

    public void addOrUpdateLocalUserAttributes(List<RtmAttribute> attributeList, ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        for (RtmAttribute attribute : attributeList) {
            attributes.put(attribute.getKey(), attribute.getValue());
        }
        callback.onSuccess(null);
    }

    public void deleteLocalUserAttributesByKeys(List<String> keys, ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        attributes.keySet().removeAll(keys);
        callback.onSuccess(null);
    }

    public void clearLocalUserAttributes(ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        attributes.clear();
        callback.onSuccess(null);
    }

    public void getUserAttributes(String userId, ResultCallback<List<RtmAttribute>> callback) {
        RtmClient user = online.get(userId);
        getUserAttributesByKeys(userId, user == null ? List.of() : new ArrayList<>(user.attributes.keySet()), callback);
    }

    public void getUserAttributesByKeys(String userId, List<String> keys, ResultCallback<List<RtmAttribute>> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        RtmClient user = online.get(userId);
        if (user == null) {
            callback.onFailure(new ErrorInfo(ErrorInfo.USER_NOT_FOUND, userId + " is not logged in"));
            return;
        }
        List<RtmAttribute> found = new ArrayList<>();
        for (String key : keys) {
            if (user.attributes.containsKey(key)) {
                found.add(new RtmAttribute(key, user.attributes.get(key)));
            }
        }
        callback.onSuccess(found);
    }

    public void setChannelAttributes(String channelId, List<RtmChannelAttribute> attributeList,
                                     ChannelAttributeOptions options, ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        attributesOf(channelId).clear();
        addOrUpdateChannelAttributes(channelId, attributeList, options, callback);
    }

    public void addOrUpdateChannelAttributes(String channelId, List<RtmChannelAttribute> attributeList,
                                             ChannelAttributeOptions options, ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        long now = System.currentTimeMillis();
        for (RtmChannelAttribute attribute : attributeList) {
            attribute.lastUpdateUserId = userId;
            attribute.lastUpdateTs = now;
            attributesOf(channelId).put(attribute.getKey(), attribute);
        }
        channelAttributesChanged(channelId, options, callback);
    }

    public void deleteChannelAttributesByKeys(String channelId, List<String> keys,
                                              ChannelAttributeOptions options, ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        attributesOf(channelId).keySet().removeAll(keys);
        channelAttributesChanged(channelId, options, callback);
    }

    public void clearChannelAttributes(String channelId, ChannelAttributeOptions options, ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        attributesOf(channelId).clear();
        channelAttributesChanged(channelId, options, callback);
    }

    private void channelAttributesChanged(String channelId, ChannelAttributeOptions options, ResultCallback<Void> callback) {
        callback.onSuccess(null);
        if (options.enableNotificationToChannelMembers) {
            for (RtmChannel member : membersOf(channelId).values()) {
                member.listener.onAttributesUpdated(new ArrayList<>(attributesOf(channelId).values()));
            }
        }
    }

    public void getChannelAttributes(String channelId, ResultCallback<List<RtmChannelAttribute>> callback) {
        getChannelAttributesByKeys(channelId, new ArrayList<>(attributesOf(channelId).keySet()), callback);
    }

    public void getChannelAttributesByKeys(String channelId, List<String> keys,
                                           ResultCallback<List<RtmChannelAttribute>> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        List<RtmChannelAttribute> found = new ArrayList<>();
        for (String key : keys) {
            RtmChannelAttribute attribute = attributesOf(channelId).get(key);
            if (attribute != null) {
                found.add(attribute);
            }
        }
        callback.onSuccess(found);
    }

    public void getChannelMemberCount(List<String> channelIds, ResultCallback<List<RtmChannelMemberCount>> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        List<RtmChannelMemberCount> counts = new ArrayList<>();
        for (String channelId : channelIds) {
            counts.add(new RtmChannelMemberCount(channelId, membersOf(channelId).size()));
        }
        callback.onSuccess(counts);
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener listener) {
        return new RtmChannel(this, channelId, listener);
    }

    public RtmCallManager getRtmCallManager() {
        return callManager;
    }

    /** Tokens come from a sign-in service that is not rebuilt: any token is taken and none expires. */
    public void renewToken(String token, ResultCallback<Void> callback) {
        if (notLoggedIn(callback)) {
            return;
        }
        callback.onSuccess(null);
    }
}
