// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
package io.agora.rtm;

public class SendMessageOptions {

    /** A message to a peer who is offline is kept for the peer's next login. */
    public boolean enableOfflineMessaging;
    public boolean enableHistoricalMessaging;
}
