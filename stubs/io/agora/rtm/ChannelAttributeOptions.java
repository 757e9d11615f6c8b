// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
package io.agora.rtm;

public class ChannelAttributeOptions {

    boolean enableNotificationToChannelMembers;

    public void setEnableNotificationToChannelMembers(boolean enable) {
        enableNotificationToChannelMembers = enable;
    }
}
