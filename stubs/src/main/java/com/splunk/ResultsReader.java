// Stand-in for the host's client SDK class com.splunk.ResultsReader: reads results one at a time.
package com.splunk;

import java.io.IOException;

public abstract class ResultsReader {

    /** The next result, or null at the end. */
    public abstract Event getNextEvent() throws IOException;

    public abstract void close() throws IOException;
}
