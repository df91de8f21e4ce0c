package com.splunk.search.command;

import java.io.IOException;

/**
 * Reads protocol version 2 chunks. read gives null at end of stream; setNextChunk pushes one chunk
 * back so the next read returns it.
 */
interface ChunkReader {
    Chunk read() throws IOException;

    void setNextChunk(Chunk chunk);
}
