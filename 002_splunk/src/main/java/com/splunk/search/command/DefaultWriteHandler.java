/*
 * Writes command output in the protocol version 1 layout through a buffered writer in
 * Util.DEFAULT_CHARSET. Each flush sends one chunk: the first opens with message lines and a blank
 * line before the buffered body, while messages raised for later chunks go to standard error.
 * Buffering, counters and the message list come from AbstractWriteHandler, and clear calls the
 * base clear and then flushes the writer so each chunk reaches the stream.
 */
package com.splunk.search.command;

import com.splunk.search.support.MessageLevel;
import com.splunk.search.support.Record;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DefaultWriteHandler for protocol version 1.
 */
class DefaultWriteHandler extends AbstractWriteHandler implements WriteHandler {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultWriteHandler.class);
  private final PrintWriter writer;

  public DefaultWriteHandler(final OutputStream out) {
    this.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, Util.DEFAULT_CHARSET)));
  }

  @Override
  protected void clear() {
    super.clear();
    writer.flush();
  }

  /**
   * True when records are buffered, or when nothing has been sent yet but messages wait. E.g. 0
   * records and 0 chunks with one message still writes a header, while 0 records after 2 chunks
   * writes nothing.
   */
  private boolean isOutputNeeded() {
    return this.recordCount > 0 || chunkCount == 0L && !messages.isEmpty();
  }


  /**
   * FATAL is written as error_message and other levels are lower-cased, e.g. WARN gives
   * warn_message.
   */
  private static String getMessageLevel(final String messageLevel) {

    return MessageLevel.FATAL.name().equals(messageLevel)
        ? "error_message"
        : String.format("%s_message", messageLevel.toLowerCase());
  }

  @Override
  protected void flush(final boolean finished, final boolean partial) throws IOException {
    super.flush(finished, partial);
    this.finished = finished;

    if (!isOutputNeeded()) {
      LOG.info("Don't need to write, cause record count={}, chunk count={}", recordCount, chunkCount);
      return;
    }

    // The header, with its messages, appears only once, before the first body.
    if(chunkCount == 0L) {
      // first chunk, write header
        if (!messages.isEmpty()) {
            for (final String[] message : this.messages) {
                assert message.length == 2;
                this.writer.print(String.format("%s=%s\r\n", getMessageLevel(message[0]), message[1]));
            }
        }
        this.writer.print("\r\n"); // an empty line means end of input header.
    } else if (!messages.isEmpty()) {
      for (final String[] message : this.messages) {
          assert message.length == 2;
          System.err.print(getMessageLevel(message[0]) + "=");
          System.err.println(message[1]);
      }
    }
    // write body content
    this.writer.print(getBufferValue());
    // Clearing after the body is printed keeps it from being sent again, and counting the chunk
    // sends later messages to standard error.
    this.clear();
    ++this.chunkCount;
  }

  @SuppressWarnings("unchecked")
    @Override
    public void writeMetadata(Map<String, Object> metadata) throws IOException {
        final Record r = new Record();
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            if (entry.getValue() instanceof List) {
                r.put(entry.getKey(), Util.join((List) entry.getValue()));
            } else if (entry.getValue() instanceof Object[]) {
                r.put(entry.getKey(), Util.join((Object[]) entry.getValue()));
            } else {
                r.put(entry.getKey(), entry.getValue());
            }
        }
        writeRecord(r);
    }
}
