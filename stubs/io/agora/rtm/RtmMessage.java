// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
package io.agora.rtm;

public class RtmMessage {

    public static final int TYPE_TEXT = 1;

    private final String text;
    long serverReceivedTs;
    boolean offlineMessage;

    RtmMessage(String text) {
        this.text = text;
    }

    public int getMessageType() {
        return TYPE_TEXT;
    }

    public String getText() {
        return text;
    }

    public long getServerReceivedTs() {
        return serverReceivedTs;
    }

    public boolean isOfflineMessage() {
        return offlineMessage;
    }
}
