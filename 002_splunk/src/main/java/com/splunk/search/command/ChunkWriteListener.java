package com.splunk.search.command;

import java.io.IOException;

/**
 * Notified around each data chunk written, so that every chunk written is paired with one chunk
 * read.
 */
interface ChunkWriteListener {
    void beforeWrite() throws IOException;

    void afterWrite() throws IOException;
}
