package com.splunk.dbx.server.api.factories;

import com.splunk.Service;
import com.splunk.dbx.splunkclient.SplunkServiceBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.hk2.api.Factory;

/**
 * The calling user's Service: the session key of the request's "Authorization: Splunk <key>"
 * header on the task server's own host URL, so every call runs with the caller's rights.
 */
public class ServiceFactory implements Factory<Service> {

    private static final String SCHEME = "Splunk ";

    private final HttpHeaders headers;
    private final String splunkdUrl;

    @Inject
    public ServiceFactory(HttpHeaders headers, @Named("splunkdUrl") String splunkdUrl) {
        this.headers = headers;
        this.splunkdUrl = splunkdUrl;
    }

    @Override
    public Service provide() {
        String sessionKey = StringUtils.removeStart(headers.getHeaderString(HttpHeaders.AUTHORIZATION), SCHEME);
        try {
            return new SplunkServiceBuilder().withServerUrl(new URL(splunkdUrl)).withSessionKey(sessionKey).build();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void dispose(Service service) {
    }
}
