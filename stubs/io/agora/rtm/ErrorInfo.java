// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
package io.agora.rtm;

public class ErrorInfo {

    public static final int NOT_LOGGED_IN = 1;
    public static final int ALREADY_LOGGED_IN = 2;
    public static final int PEER_OFFLINE = 3;
    public static final int USER_NOT_FOUND = 4;
    public static final int INVALID_OPTION = 5;
    public static final int NOT_JOINED = 6;
    public static final int ALREADY_JOINED = 7;
    public static final int INVALID_INVITATION_STATE = 8;

    private final int errorCode;
    private final String errorDescription;

    public ErrorInfo(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
