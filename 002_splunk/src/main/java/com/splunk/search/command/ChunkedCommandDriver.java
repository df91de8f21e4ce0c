/*
 * Runs a search command over the chunked protocol, version 2. It reads a getinfo chunk, answers
 * with the command's configuration as a metadata chunk, then gives the command an iterator of
 * incoming execute chunks while the command's results go out through a ChunkedWriteHandler. The
 * driver is both that input iterator and the write handler's listener, so reads and writes share
 * the bufferEmpty flag and the buffer queue. After each written data chunk one reply is expected,
 * and it is read before the next write or on the next call to next. Errors are reported on the
 * output and rethrown as CommandException.
 */
package com.splunk.search.command;

import com.splunk.search.support.CommandException;
import com.splunk.search.support.Metadata;
import com.splunk.search.support.Record;
import com.splunk.search.support.SearchInfo;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChunkedCommandDriver implements CommandDriver, ChunkWriteListener, Iterator<Chunk> {
    private static final Logger LOG = LoggerFactory.getLogger(ChunkedCommandDriver.class);
    private static final ProtocolVersion VERSION = ProtocolVersion.V2;

    private ChunkReader chunkReader;
    private WriteHandler writeHandler;
    /**
     * When true, chunks read by clearBufferIfNeeded are dropped instead of queued; set from the
     * generating setting and forced on once the last chunk arrives.
     */
    private boolean ignoreResults;
    /**
     * True when no incoming chunk is owed; afterWrite sets it false after each written chunk and
     * clearBufferIfNeeded sets it back once that chunk is read.
     */
    private boolean bufferEmpty = true;
    /**
     * Turns false once a null or finished chunk is read; hasNext reports it.
     */
    private boolean hasNextChunk = true;
    /**
     * Holds chunks read ahead during writes until next consumes them.
     */
    private final Queue<Chunk> buffer = new ArrayDeque<>();

    // After a chunk has been written, reads the chunk that follows it and keeps it
    // in the buffer unless results are being ignored.
    private void clearBufferIfNeeded() throws IOException {
        if (bufferEmpty) {
            return;
        }
        Chunk chunk = chunkReader.read();
        bufferEmpty = true;
        // bufferEmpty is already reset at this point, so a missing reply is not looked for again
        // on the next write.
        if (chunk == null) {
            LOG.debug("Failure reading chunk, found null");
            return;
        }
        if (!ignoreResults) {
            buffer.add(chunk);
        }
    }

    /**
     * Queued chunks come first; only when none is queued does it read straight from the reader,
     * after settling any owed reply. Example: right after a write with results kept,
     * clearBufferIfNeeded queues the reply and it is then polled here.
     */
    private Chunk nextChunk() throws IOException {
        clearBufferIfNeeded();
        return buffer.isEmpty() ? chunkReader.read() : buffer.poll();
    }

    /**
     * Looks up the key "generating"; only Boolean.TRUE counts, so a missing value or the string
     * "true" leaves results kept.
     */
    private static boolean isShouldIgnoreResults(Map<String, Object> conf) {
        return Boolean.TRUE.equals(conf.get(ConfigurationSettingType.GENERATING.toString()));
    }

    @Override
    public void execute(SearchCommand command) {
        final String cls = getClass().getName();

        LOG.info("{}.process started under protocol version=2", cls);

        Chunk chunk = null;

        try {
            chunkReader = new DefaultChunkReader(command.getInput(), Util.DEFAULT_CHARSET);
            // The first exchange must be getinfo; bufferEmpty is still true and the buffer empty,
            // so this reads straight from the stream.
            chunk = readGetInfoChunk();

            Metadata metadata = chunk.getMetadata();
            if (metadata == null) {
                throw new IllegalStateException("Expected metadata for get info chunk");
            }
            SearchInfo info = metadata.getSearchInfo();
            if (info == null) {
                throw new IllegalStateException("Expected search info for get info chunk, not null");
            }

            // Passing this as listener ties each data chunk write to reading its reply;
            // maxResultRows from the search info goes to the base handler.
            writeHandler = new ChunkedWriteHandler(command.getOutput(), this, info.getMaxResultRows());

            CommandContext ctx = new CommandContext(command.getOptions(), metadata, VERSION);
            Map<String, Object> configuration = command.buildConfiguration(ctx);
            // writeMetadata does not call the listener, so no reply is marked as owed for this
            // chunk.
            writeHandler.writeMetadata(configuration);

            final Chunk executeChunk = getNextChunkExecute();
            // End of input or any non-execute chunk ends the run quietly; finally still closes the
            // handler, but the finished log line is skipped.
            if (executeChunk == null) {
                return;
            }
            // Pushes the chunk back so the next reader call returns it again and iteration starts
            // from it.
            chunkReader.setNextChunk(executeChunk);

            ignoreResults = isShouldIgnoreResults(configuration);
            // Marks the pushed-back chunk as owed, so the first next call reads it through
            // clearBufferIfNeeded instead of flushing first. When results are ignored that chunk
            // is dropped there and next reads a fresh chunk from the stream.
            bufferEmpty = false;

            command.process(ctx, new ChunkBasedSearchResults(this), writeHandler);

            chunk.clear();
        } catch (Exception e) {
            // Failures before the handler exists are still reported, through a handler with no
            // listener and no row limit.
            if (writeHandler == null) {
                writeHandler = new ChunkedWriteHandler(command.getOutput());
            }
            writeHandler.reportUnexpectedError(e);
            throw new CommandException(e);
        } finally {
            if (writeHandler != null) {
                // Close failures are swallowed so they cannot replace an exception already
                // propagating from the catch block.
                try {
                    writeHandler.close();
                } catch (IOException ignore) {}
            }
        }

        LOG.info("{}.process finished under protocol version=2", cls);
    }

    /**
     * Rejects end of input, any action other than getinfo, and a getinfo that carries a body.
     */
    private Chunk readGetInfoChunk() throws IOException {
        Chunk chunk = nextChunk();
        if (chunk == null) {
            throw new IllegalStateException("Failed to read getinfo chunk");
        } else if (!VERSION.getGetinfo().equals(chunk.getAction())) {
            throw new IllegalStateException("Expected getinfo action, not " + chunk.getAction());
        } else if (chunk.hasData()) {
            throw new IllegalStateException("Did not expect data for getinfo action");
        }
        return chunk;
    }

    /**
     * Returns null both at end of input and for a non-execute action; in the latter case the chunk
     * read is not pushed back.
     */
    private Chunk getNextChunkExecute() throws IOException {
        Chunk chunk = nextChunk();
        if (chunk == null) {
            return null;
        } else if (VERSION.getExecute().equals(chunk.getAction())) {
            return chunk;
        } else {
            return null;
        }
    }

    @Override
    public void afterWrite() throws IOException {
        bufferEmpty = false;
    }

    @Override
    public void beforeWrite() throws IOException {
        clearBufferIfNeeded();
    }

    @Override
    public boolean hasNext() {
        return hasNextChunk;
    }

    @Override
    public Chunk next() {
        try {
            /* When nothing is buffered, flush the records held by writeHandler so they are
             * written out as a chunk and the chunk that follows can be read.
             */
            if (bufferEmpty && buffer.isEmpty()) {
                writeHandler.flush();
            }
            final Chunk chunk = nextChunk();
            if (chunk == null) {
                hasNextChunk = false;
                return null;
            }
            // Once processing has started, only execute chunks are accepted.
            if (!VERSION.getExecute().equals(chunk.getAction())) {
                throw new IllegalStateException("Expected execute action, not " + chunk.getAction());
            }
            // Later owed replies are still read by clearBufferIfNeeded but discarded, because
            // ignoreResults is now true.
            if (chunk.isFinished()) {
                LOG.debug("Got the last chunk, ignore chunks after this chunk");
                hasNextChunk = false;
                ignoreResults = true;
            }
            return chunk;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read next chunk", e);
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Offers the driver's chunk iterator as records or as tables; both views pull from the same
     * driver, so iterating either consumes chunks from the stream and a second iteration continues
     * where the first stopped.
     */
    private static class ChunkBasedSearchResults implements SearchResults {
        private final Iterator<Chunk> iterator;

        ChunkBasedSearchResults(Iterator<Chunk> iterator) {
            this.iterator = iterator;
        }

        @Override
        public Iterable<Record> getAsRecords() {
            return new Iterable<Record>() {
                @Override
                public Iterator<Record> iterator() {
                    return new RecordIterator(iterator);
                }
            };
        }

        @Override
        public Iterable<List<String[]>> getAsTables() {
            return new Iterable<List<String[]>>() {
                @Override
                public Iterator<List<String[]>> iterator() {
                    return new RawDataIterator(iterator);
                }
            };
        }

        private static class RecordIterator implements Iterator<Record> {
            private final Iterator<Chunk> chunkIterator;
            private Iterator<Record> recordIterator;

            RecordIterator(Iterator<Chunk> iterator) {
                chunkIterator = iterator;
            }

            /**
             * Advances to the next chunk that decodes to at least one record, skipping chunks
             * without data and chunks whose body decodes empty; a null chunk ends the records.
             * Example: a chunk with 0 records followed by one with 3 yields those 3 after two
             * chunk reads.
             */
            @Override
            public boolean hasNext() {
                if (recordIterator != null && recordIterator.hasNext()) {
                    return true;
                }

                while (chunkIterator.hasNext()) {
                    Chunk chunk = chunkIterator.next();
                    if (chunk == null) {
                        return false;
                    } else if (!chunk.hasData()) {
                        continue;
                    }
                    final List<Record> records = RecordHelper.decode(chunk.getBody());
                    if (!records.isEmpty()) {
                        recordIterator = records.iterator();
                        return true;
                    }
                    chunk.clear();
                }
                return false;
            }

            /**
             * Relies on hasNext having loaded recordIterator; calling next first on a new iterator
             * throws NullPointerException.
             */
            @Override
            public Record next() {
                return recordIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

        private static class RawDataIterator implements Iterator<List<String[]>> {
            private final Iterator<Chunk> chunkIterator;

            RawDataIterator(Iterator<Chunk> iterator) {
                chunkIterator = iterator;
            }

            @Override
            public boolean hasNext() {
                return chunkIterator.hasNext();
            }

            /**
             * Yields one table per chunk; a null or data-less chunk becomes an empty list rather
             * than ending iteration, so callers may see empty tables.
             */
            @Override
            public List<String[]> next() {
                Chunk chunk = chunkIterator.next();
                if (chunk == null || !chunk.hasData()) {
                    return Collections.emptyList();
                }
                return RecordHelper.parse(chunk.getBody());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }
    }
}
