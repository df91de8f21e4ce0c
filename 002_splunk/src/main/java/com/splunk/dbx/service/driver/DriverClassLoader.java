/*
 * A URLClassLoader built from one or several jar URLs and an optional parent, with addUrls to
 * append more URLs after creation. The driver service creates one per jar and tests for this type
 * to recognise drivers it loaded itself.
 */
package com.splunk.dbx.service.driver;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

public class DriverClassLoader extends URLClassLoader {

    public DriverClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public DriverClassLoader(URL[] urls) {
        super(urls);
    }

    public DriverClassLoader(URL url, ClassLoader parent) {
        super(new URL[]{url}, parent);
    }

    public DriverClassLoader(URL url) {
        super(new URL[]{url});
    }

    public DriverClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
    }

    /**
     * Appended URLs are searched after those given at construction, in iteration order; addURL has
     * no effect for a URL already in the list.
     */
    public void addUrls(Iterable<URL> urls) {
        for (URL url : urls) {
            addURL(url);
        }
    }
}
