/*
 * Collects a server URL, credentials and a namespace through chained setters, then opens a Splunk
 * service through DbxService.connect. The static block sets the SDK's HTTP layer to TLS 1.2 once,
 * when the class loads, for every later connection. build() needs a URL, a namespace, and either a
 * session key or both a username and a password. When a session key is set it is used and the
 * username and password are ignored.
 */
package com.splunk.dbx.splunkclient;

import com.splunk.Args;
import com.splunk.DbxService;
import com.splunk.HttpService;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;

import java.net.URL;

import org.apache.commons.lang3.Validate;

public final class SplunkServiceBuilder {
    static {
        HttpService.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
    }

    private URL url;
    private String username;
    private String password;
    private String token;
    private Namespace namespace = new Namespace();

    public SplunkServiceBuilder withServerUrl(URL url) {
        this.url = url;
        return this;
    }

    public SplunkServiceBuilder withUsername(String username) {
        this.username = username;
        return this;
    }

    public SplunkServiceBuilder withPassword(String password) {
        this.password = password;
        return this;
    }

    public SplunkServiceBuilder withSessionKey(String sessionKey) {
        // The "Splunk " prefix is added here, so the value goes into the token argument unchanged.
        this.token = "Splunk " + sessionKey;
        return this;
    }

    public SplunkServiceBuilder withNamespace(Namespace namespace) {
        this.namespace = namespace;
        return this;
    }

    public Service build() {
        Validate.notNull(url);
        Validate.notNull(namespace);
        Validate.validState(
                token != null || (username != null && password != null),
                "Token or username/password must be provided");

        Args args = new Args();
        args.put("host", url.getHost());
        // getPort() returns -1 when the URL has no explicit port, and that value is passed on as
        // it is.
        args.put("port", url.getPort());
        args.put("scheme", url.getProtocol());

        if (token != null) {
            args.put("token", token);
        } else {
            args.put("username", username);
            args.put("password", password);
        }
        args.putAll(namespace);
        return DbxService.connect(args);
    }
}
