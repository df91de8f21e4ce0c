/*
 * Builds one HttpEventCollector per configured HEC URI, normalising each URI to the event endpoint
 * and each token to the "Splunk " authorization form. All collectors share the given HTTP client,
 * size limit and retry count. A missing or empty URI or token list yields an empty list.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import com.splunk.dbx.model.conf.HttpEventCollectorConf;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;

public class HttpEventCollectorConfigurer {

    private static final String HEC_EVENT_ENDPOINT = "/services/collector/event";

    private HttpEventCollectorConfigurer() {
    }

    /**
     * Configure HEC collectors from configuration
     *
     * @param config the configuration with uris
     * @param httpClient pre-configured HTTP client for all collectors
     * @param appVersion application version to separate app's events
     * @return http event collector list
     */
    public static List<HttpEventCollector> configureCollectors(
            HttpEventCollectorConf config,
            CloseableHttpClient httpClient,
            String appVersion) {

        List<HttpEventCollector> collectors = new ArrayList<>();
        List<String> hecUris = config.getUris();
        List<String> hecTokens = config.getTokens();

        if (!hasValues(hecUris) || !hasValues(hecTokens)) {
            return collectors;
        }

        // Tokens pair with URIs by position only when both lists have the same length. Otherwise
        // every collector uses the first token; for example, with three URIs and two tokens, the
        // second token is ignored.
        boolean hasTokenPerHec = hecTokens.size() == hecUris.size();

        for (int hecIndex = 0; hecIndex < hecUris.size(); hecIndex++) {
            String uri = getHecEventEndpoint(hecUris.get(hecIndex));
            String token = hasTokenPerHec ? hecTokens.get(hecIndex) : hecTokens.get(0);

            // The last argument gives each collector a 60 000 ms back-pressure grace window.
            HttpEventCollector collector = new HttpEventCollector(
                    uri,
                    getSplunkToken(token),
                    config.getMaxContentLength(),
                    config.getMaxRetryWhenUnavailable(),
                    httpClient,
                    appVersion,
                    60_000
            );
            collectors.add(collector);
        }

        return collectors;
    }

    private static String getHecEventEndpoint(String uri) {
        if (uri.endsWith(HEC_EVENT_ENDPOINT)) {
            return uri;
        }

        return uri + HEC_EVENT_ENDPOINT;
    }

    /**
     * Example: "abc" becomes "Splunk abc". A token that already starts with "Splunk " is left
     * unchanged, so the prefix is never doubled.
     */
    private static String getSplunkToken(String token) {
        if (token.startsWith("Splunk ")) {
            return token;
        }

        return "Splunk " + token;
    }

    private static boolean hasValues(List<String> values) {
        return values != null && !values.isEmpty();
    }
}
