package com.splunk.search.command;

import java.io.IOException;

/**
 * Writes protocol version 2 chunks.
 */
interface ChunkWriter {
    void write(Chunk chunk) throws IOException;
}
