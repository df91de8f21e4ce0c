// Stand-in for the host's client SDK class com.splunk.ResponseMessage: status and body stream of a
// 2xx answer.
package com.splunk;

import java.io.InputStream;

public class ResponseMessage {

    private final int status;
    private final InputStream content;

    ResponseMessage(int status, InputStream content) {
        this.status = status;
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "ResponseMessage{status=" + status + "}";
    }
}
