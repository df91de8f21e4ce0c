/*
 * Contract for writing event maps of string fields to a database, closed once writing is done.
 */
package com.splunk.dbx.service.output;

import java.io.Closeable;
import java.util.Map;

public interface OutputService extends Closeable {
    /**
     * output events into database
     */
    void output(Iterable<Map<String, String>> events);
}
