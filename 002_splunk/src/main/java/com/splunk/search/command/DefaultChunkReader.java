/*
 * Parses the chunked transport from an input stream: a text header line giving metadata and body
 * lengths in bytes, then exactly that many bytes of metadata and body, decoded with the charset
 * into a Chunk. The header, metadata and body buffers are reused across reads and only grow. A
 * chunk handed to setNextChunk is returned by the next read before the stream is touched again.
 */
package com.splunk.search.command;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultChunkReader implements ChunkReader {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultChunkReader.class);
    /**
     * Matches lines such as "chunked 1.0,20,300", with spaces allowed around the parts and an
     * optional trailing carriage return; group 1 is the metadata length and group 2 the body
     * length.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("chunked\\s+1.0\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:\\r)?");
    private static final int MAX_HEADER_LENGTH = 256;
    private static final int INITIAL_METADATA_SIZE = 128;
    private static final int INITIAL_BODY_SIZE = 1024;
    private static final int BUFFER_SIZE = 65536;
    private static final byte LINE_END = '\n';

    private final BufferedInputStream bis;
    private final Charset charset;

    private byte[] headerBuffer = new byte[MAX_HEADER_LENGTH];
    private byte[] metadataBuffer = new byte[INITIAL_METADATA_SIZE];
    private byte[] bodyBuffer = new byte[INITIAL_BODY_SIZE];

    private Chunk nextChunk;
    private boolean hasNextChunk;

    public DefaultChunkReader(InputStream in) {
        this(in, Util.DEFAULT_CHARSET);
    }

    public DefaultChunkReader(InputStream in, Charset charset) {
        bis = new BufferedInputStream(in, BUFFER_SIZE);
        this.charset = charset;
    }

    /**
     * Loops because a single read may return fewer bytes than asked; it returns fewer than len
     * only when the stream ends.
     */
    private int readToBuffer(byte[] buffer, int off, int len) throws IOException {
        int r = 0, n;

        while (r < len) {
            n = bis.read(buffer, off, len - r);
            if (n < 0) {
                break;
            }
            r += n;
            off += n;
        }

        return r;
    }

    /**
     * Reads one byte at a time so no byte past the newline is consumed, which the buffered stream
     * keeps cheap; the newline itself is not included. Returns null at end of input and also for
     * an empty line; a line longer than 256 bytes is cut there and then fails the pattern.
     */
    private String readHeader() throws IOException {
        int r = 0;

        for (final int limit = headerBuffer.length; r < limit; ++r) {
            int n = bis.read(headerBuffer, r, 1);
            if (n < 0 || headerBuffer[r] == LINE_END) {
                break;
            }
        }

        return r == 0 ? null : new String(headerBuffer, 0, r, charset);
    }

    /**
     * Grows buf by doubling, capped at len, with 2L keeping the doubling from overflowing an int.
     * Example: a 128-byte buf with len 300 reads 128, grows to 256, reads 128 more, grows to 300
     * and reads 44. Throws if the stream ends first; callers keep the returned array.
     */
    private byte[] readFully(byte[] buf, int len) throws IOException {
        int r = 0;
        while (r < len) {
            if (r == buf.length) {
                buf = Arrays.copyOf(buf, (int) Math.min(len, 2L * buf.length));
            }
            final int end = Math.min(len, buf.length);
            r += readToBuffer(buf, r, end - r);
            if (r < end) {
                break;
            }
        }
        if (r != len) {
            throw new IllegalStateException("Expected [" + len + "] bytes but found: " + r);
        }
        return buf;
    }

    private String readAsString(byte[] buf, int len) throws IOException {
        return new String(buf, 0, len, charset);
    }

    @Override
    public void setNextChunk(Chunk chunk) {
        this.hasNextChunk = true;
        this.nextChunk = chunk;
    }

    @Override
    public Chunk read() throws IOException {
        // A pushed-back chunk is returned once; clearing the flag stops it from being returned
        // again.
        if (nextChunk != null && hasNextChunk) {
            hasNextChunk = false;
            return nextChunk;
        }

        String header = readHeader();
        LOG.debug("Got chunk header: {}", header);
        if (header == null) {
            return null;
        }

        Matcher matcher = HEADER_PATTERN.matcher(header);

        if (!matcher.matches()) {
            throw new IllegalStateException("Failed to parse transport header: " + header);
        }

        // Lengths too large for an int make parseInt throw NumberFormatException.
        int metaLength = Integer.parseInt(matcher.group(1));
        int bodyLength = Integer.parseInt(matcher.group(2));

        metadataBuffer = readFully(metadataBuffer, metaLength);
        String metadata = readAsString(metadataBuffer, metaLength);
        LOG.debug("Got chunk metadata: {}", metadata);

        bodyBuffer = readFully(bodyBuffer, bodyLength);
        return new Chunk(metadata, readAsString(bodyBuffer, bodyLength));
    }
}
