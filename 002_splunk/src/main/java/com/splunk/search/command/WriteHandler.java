/*
 * Package-private ResultWriter that can also emit a metadata map and report unexpected errors.
 */
package com.splunk.search.command;

import java.io.IOException;
import java.util.Map;

interface WriteHandler extends ResultWriter {
    void writeMetadata(Map<String, Object> metadata) throws IOException;

    void reportUnexpectedError(Exception e);
}
