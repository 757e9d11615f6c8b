// Part of this project's in-process replacement of the RTM SDK and its service, which no registry
// serves: every RtmClient in this JVM talks to the same in-memory service.
package io.agora.rtm;

public interface ResultCallback<T> {

    void onSuccess(T result);

    void onFailure(ErrorInfo errorInfo);
}
