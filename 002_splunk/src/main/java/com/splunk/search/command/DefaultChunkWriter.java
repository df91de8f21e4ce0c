/*
 * Serializes a Chunk to the chunked transport: a header line with the metadata's byte length in
 * the default charset and the chunk's body length, then the metadata JSON and the body.
 */
package com.splunk.search.command;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultChunkWriter implements ChunkWriter {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultChunkWriter.class);

    private final PrintWriter writer;

    public DefaultChunkWriter(PrintWriter writer) {
        this.writer = writer;
    }

    public DefaultChunkWriter(OutputStream out) {
        this.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, Util.DEFAULT_CHARSET)));
    }

    private static String makeHeader(long metaLength, long bodyLength) {
        return String.format("chunked 1.0,%s,%s\n", metaLength, bodyLength);
    }

    @Override
    public void write(Chunk chunk) throws IOException {
        LOG.debug("Writing chunk started");

        if (chunk == null) {
            throw new IllegalArgumentException("Chunk must not be null");
        }

        String metadata = chunk.getMetadataAsJson();
        // Counted in encoded bytes, not characters, to match the reader, which reads exactly this
        // many bytes.
        long metaLength = metadata.getBytes(Util.DEFAULT_CHARSET).length;
        String header = makeHeader(metaLength, chunk.getBodyLength());
        LOG.debug("Write chunk header: {}", header);
        writer.print(header);

        LOG.debug("Write chunk metadata: {}", metadata);
        writer.print(metadata);

        // Chunks without data send only the header and metadata.
        if (chunk.hasData()) {
            writer.print(chunk.getBody());
        }

        // Flushed after every chunk so the peer receives it before the driver waits for a reply.
        writer.flush();

        LOG.debug("Writing chunk finished");
    }
}
