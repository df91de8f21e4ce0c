/*
 * Gives each matched JAX-RS request a trace id and returns it to the client. The request filter
 * gets an id from TraceIdConfigurer and stores it as the request's Trace-Id header. The response
 * filter reads that header back and copies it into the response headers. Because of @TraceId, both
 * filters apply only to resources or methods also marked @TraceId.
 */
package com.splunk.dbx.logging;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Provider
@TraceId
public class TraceIdFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final String TRACE_ID_HEADER = "Trace-Id";

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException {
        // putSingle replaces any Trace-Id the client sent, so the header afterwards holds only the
        // id returned here.
        final String traceId = TraceIdConfigurer.configureTraceId();
        requestContext.getHeaders().putSingle(TRACE_ID_HEADER, traceId);
    }

    @Override
    public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext) throws IOException {
        String traceId = requestContext.getHeaderString(TRACE_ID_HEADER);
        // The header is set by the request filter above; the null check covers responses for which
        // that filter did not set it.
        if(traceId != null) {
            // Echo the request's trace id back in the response header
            addTraceIdToHeader(responseContext.getHeaders(), traceId);
        }
    }

    /**
     * Generic so it accepts the response's MultivaluedMap<String, Object> while passing a String
     * id.
     */
    private <T> void addTraceIdToHeader(final MultivaluedMap<String, T> headers, T traceId) {
        // A Trace-Id that is already present in these headers is kept.
        if(!headers.containsKey(TRACE_ID_HEADER)) {
            headers.add(TRACE_ID_HEADER, traceId);
            log.debug("Trace Id: {} added to the header.", traceId);
        }
    }
}
