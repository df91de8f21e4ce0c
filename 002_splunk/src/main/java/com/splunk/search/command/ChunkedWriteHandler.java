/*
 * Writes command output as chunks through a DefaultChunkWriter, adding inspector messages and a
 * finished flag to each chunk's metadata. When a listener is set it is called around every data
 * chunk write, which is how the driver reads one reply per chunk sent.
 */
package com.splunk.search.command;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ChunkedWriteHandler extends AbstractWriteHandler implements WriteHandler {
    private static final String MESSAGES = "messages";
    private static final String FINISHED = "finished";
    private static final String INSPECTOR = "inspector";

    private final ChunkWriter writer;
    private final ChunkWriteListener listener;

    /**
     * Used for error reporting: no listener and no row limit.
     */
    ChunkedWriteHandler(OutputStream out) {
        this(out, null, null);
    }

    ChunkedWriteHandler(OutputStream out, ChunkWriteListener listener, Integer maxResultRows) {
        super(maxResultRows);
        writer = new DefaultChunkWriter(out);
        this.listener = listener;
    }

    /**
     * Runs after every data chunk is written in flush, so each chunk starts with no current field
     * names.
     */
    @Override
    protected void clear() {
        super.clear();
        currentFieldNames = null;
    }

    private void addInspectorIfExists(Map<String, Object> metadata) {
        if (!messages.isEmpty()) {
            inspector.put(MESSAGES, Collections.unmodifiableList(messages));
        }
        if (!inspector.isEmpty()) {
            metadata.put(INSPECTOR, Collections.unmodifiableMap(inspector));
        }
    }

    @Override
    protected void flush(final boolean finished, final boolean partial) throws IOException {
        super.flush(finished, partial);

        if (!flushed) {
            Map<String, Object> metadata = new HashMap<>();
            addInspectorIfExists(metadata);
            metadata.put(FINISHED, !partial && finished);

            if (listener != null) {
                listener.beforeWrite();
            }

            writer.write(new Chunk(metadata, getBufferValue()));

            clear();
            ++chunkCount;

            if (listener != null) {
                listener.afterWrite();
            }
        } else if (finished) {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(FINISHED, true);
            writer.write(new Chunk(metadata));

            flushed = true;
        }

        this.finished = finished;
    }

    @Override
    public void writeMetadata(Map<String, Object> metadata) throws IOException {
        addInspectorIfExists(metadata);
        writer.write(new Chunk(metadata));
    }
}
