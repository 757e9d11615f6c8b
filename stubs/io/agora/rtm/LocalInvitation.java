// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
package io.agora.rtm;

public class LocalInvitation {

    public static final int STATE_IDLE = 0;
    public static final int STATE_RECEIVED_BY_REMOTE = 1;
    public static final int STATE_ACCEPTED_BY_REMOTE = 2;
    public static final int STATE_REFUSED_BY_REMOTE = 3;
    public static final int STATE_CANCELED = 4;
    public static final int STATE_FAILURE = 5;

    private final String calleeId;
    private String content;
    private String channelId;
    int state = STATE_IDLE;
    /** The callee's copy, once the callee has it. */
    RemoteInvitation remote;

    LocalInvitation(String calleeId) {
        this.calleeId = calleeId;
    }

    public String getCalleeId() {
        return calleeId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /** The callee's answer text: the module sets none, so there is none. */
    public String getResponse() {
        return null;
    }

    public int getState() {
        return state;
    }
}
