// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
package io.agora.rtm;

public class RtmChannelAttribute extends RtmAttribute {

    String lastUpdateUserId;
    long lastUpdateTs;

    public RtmChannelAttribute(String key, String value) {
        super(key, value);
    }

    public String getLastUpdateUserId() {
        return lastUpdateUserId;
    }

    public long getLastUpdateTs() {
        return lastUpdateTs;
    }
}
