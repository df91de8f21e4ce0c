// Stand-in for the host's client SDK class com.splunk.HttpException: a non-2xx answer of the host,
// with its status and the host's message.
package com.splunk;

public class HttpException extends RuntimeException {

    private final int status;

    public HttpException(int status, String message) {
        super("HTTP " + status + " -- " + message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
