package com.splunk.dbx.server.httpclient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import okhttp3.HttpUrl;

@Builder
@Getter
@EqualsAndHashCode
@ToString
public class ConnectionSettings {
    @AllArgsConstructor
    @Getter
    public enum Protocol {
        HTTP("http"),
        HTTPS("https");

        private final String value;
    }

    private final Protocol protocol;
    private final String domain;
    private final Integer port;
    /**
     * Null when no certificate was supplied; an empty string is never stored here by
     * RetrofitClient.
     */
    private final String certificate;

    public HttpUrl getUrl() {
        return HttpUrl.get(String.format("%s://%s:%d", protocol.getValue(), domain, port));
    }

}
