/*
 * A servlet filter that clears the Server header on each response and then passes the request on
 * down the chain unchanged.
 */
package com.splunk.dbx.server.api.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the web server's name and version out of the responses.
 */
public class ResponseHeaderFilter implements Filter {

    /**
     * The cast assumes an HTTP response, and any other response type throws ClassCastException.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        ((HttpServletResponse) response).setHeader("Server", null);
        // The header is cleared before the chain runs, so it is already gone before later filters
        // or resources can commit the response.
        chain.doFilter(request, response);
    }
}
