// Stand-in for the host's client SDK class com.splunk.RequestMessage: method, headers and body of a
// raw request.
package com.splunk;

import java.util.HashMap;
import java.util.Map;

public class RequestMessage {

    private final String method;
    private final Map<String, String> header = new HashMap<>();
    private Object content;

    public RequestMessage(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
