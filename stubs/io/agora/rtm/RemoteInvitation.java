// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
package io.agora.rtm;

public class RemoteInvitation {

    public static final int STATE_RECEIVED = 0;
    public static final int STATE_ACCEPTED = 1;
    public static final int STATE_REFUSED = 2;
    public static final int STATE_CANCELED = 3;
    public static final int STATE_FAILURE = 4;

    private final String callerId;
    private final String content;
    private final String channelId;
    int state = STATE_RECEIVED;
    final LocalInvitation local;
    final RtmCallManager caller;
    final RtmCallManager callee;

    RemoteInvitation(String callerId, LocalInvitation local, RtmCallManager caller, RtmCallManager callee) {
        this.callerId = callerId;
        this.content = local.getContent();
        this.channelId = local.getChannelId();
        this.local = local;
        this.caller = caller;
        this.callee = callee;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getContent() {
        return content;
    }

    public String getChannelId() {
        return channelId;
    }

    /** The callee's answer text: the module sets none, so there is none. */
    public String getResponse() {
        return null;
    }

    public int getState() {
        return state;
    }
}
