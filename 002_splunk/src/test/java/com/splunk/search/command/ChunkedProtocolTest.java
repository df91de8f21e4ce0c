/*
 * Runs commands over in-memory streams with hand-built protocol version 2 chunks and compares the
 * exact bytes written. Each input starts with a getinfo chunk whose searchinfo carries args and
 * raw_args, followed by execute chunks. The command answers getinfo with its type, and each later
 * reply carries finished in its metadata and a CSV body.
 */
package com.splunk.search.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.search.support.CommandException;
import com.splunk.search.support.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ChunkedProtocolTest {

    /**
     * Lengths are counted in UTF-8 bytes, so "wörld" adds 6 to the body length, not 5.
     */
    private static String chunk(String meta, String body) {
        return String.format("chunked 1.0,%d,%d\n", meta.getBytes(StandardCharsets.UTF_8).length,
                body.getBytes(StandardCharsets.UTF_8).length) + meta + body;
    }

    /**
     * args and rawArgs are put into the JSON arrays unchanged, so callers pass already quoted JSON
     * strings.
     */
    private static String getinfo(String args, String rawArgs) {
        return chunk("{\"action\":\"getinfo\",\"preview\":false,\"searchinfo\":{\"args\":[" + args
                + "],\"raw_args\":[" + rawArgs + "],\"maxresultrows\":50000,\"sid\":\"1\",\"not_mapped\":1}}", "");
    }

    private static String run(AbstractSearchCommand command, String input) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        command.setInput(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        command.setOutput(out);
        command.run();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void streamingCommandAnswersEachExecuteChunkWithByteCountedCsv() {
        StreamingCommand upper = StreamingCommand.create((ctx, results, writer) -> {
            try {
                for (Record r : results.getAsRecords()) {
                    r.put("up", r.getString("name").toUpperCase());
                    writer.writeRecord(r);
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        String input = getinfo("", "")
                + chunk("{\"action\":\"execute\",\"finished\":false}", "name,__mv_name\r\nwörld,\r\n")
                + chunk("{\"action\":\"execute\",\"finished\":true}", "name\r\nb c\r\n");

        // The streaming command declares itself "stateful". Each execute gets one reply with the
        // same finished flag. The first body is 44 bytes: the 25-byte header line plus CRLF is 27,
        // and the row line with two-byte ö and Ö plus CRLF is 17. "b c" is quoted because it
        // contains a space.
        assertEquals("chunked 1.0,19,0\n{\"type\":\"stateful\"}"
                        + "chunked 1.0,18,44\n{\"finished\":false}name,__mv_name,up,__mv_up\r\nwörld,,WÖRLD,\r\n"
                        + "chunked 1.0,17,42\n{\"finished\":true}name,__mv_name,up,__mv_up\r\n\"b c\",,\"B C\",\r\n",
                run(upper, input));
    }

    @Test
    void generatingCommandGetsTypedOptionsAndEveryFlushIsAChunk() {
        // names is a String[] option, so "a,b" yields two records. count is absent, so its default
        // "2" becomes the Integer 2 and n is 3. The word "x" is not an option, so it is the only
        // field name.
        GeneratingCommand gen = GeneratingCommand.create((ctx, writer) -> {
            try {
                for (String name : ctx.getOptions().valuesOf("names")) {
                    Record r = new Record();
                    r.put("name", name);
                    r.put("n", (Integer) ctx.getOptions().valueOf("count") + 1);
                    r.put("fields", String.join(" ", ctx.getRawOptions().getFieldNames()));
                    writer.writeRecord(r);
                    writer.flush();
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }).accept(Option.create("names").type(String[].class), Option.create("count").type(Integer.class).defaultAs("2"));
        // args hold names=a,b without quotes, while raw_args keep the quotes of the search string,
        // which OptionParser removes.
        String input = getinfo("\"names=a,b\",\"x\"", "\"names=\\\"a,b\\\"\",\"x\"")
                + chunk("{\"action\":\"execute\",\"finished\":true}", "")
                + chunk("{\"action\":\"execute\",\"finished\":true}", "");

        // Each flush becomes its own chunk with finished false; the run ends with one finished
        // true chunk with an empty body.
        assertEquals("chunked 1.0,38,0\n{\"generating\":true,\"type\":\"streaming\"}"
                        + "chunked 1.0,18,54\n{\"finished\":false}name,__mv_name,n,__mv_n,fields,__mv_fields\r\na,,3,,x,\r\n"
                        + "chunked 1.0,18,54\n{\"finished\":false}name,__mv_name,n,__mv_n,fields,__mv_fields\r\nb,,3,,x,\r\n"
                        + "chunked 1.0,17,0\n{\"finished\":true}",
                run(gen, input));
    }

    @Test
    void missingRequiredOptionReachesTheHostAsFatalMessage() {
        GeneratingCommand gen = GeneratingCommand.create((ctx, writer) -> {
            throw new AssertionError("must not run");
        }).accept(Option.create("connection").required());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The input holds only a getinfo chunk, because the failure is reported in the reply to
        // getinfo.
        gen.withInput(new ByteArrayInputStream(getinfo("", "").getBytes(StandardCharsets.UTF_8))).withOutput(out);

        // run throws only after the reply has been written: a chunk whose inspector holds the
        // FATAL message, with finished true.
        assertThrows(CommandException.class, gen::run);
        String reply = out.toString(StandardCharsets.UTF_8);
        assertTrue(reply.startsWith("chunked 1.0,"), reply);
        assertTrue(reply.contains("\"inspector\":{\"messages\":[[\"FATAL\",\"Missing required option: connection\"]]}"), reply);
        assertTrue(reply.contains("\"finished\":true"), reply);
    }
}
