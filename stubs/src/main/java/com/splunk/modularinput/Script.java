// Stand-in for the host's client SDK class com.splunk.modularinput.Script: the entry of a modular
// input. run(args) prints the scheme for --scheme; otherwise it reads the input definition from
// stdin and calls streamEvents with an EventWriter on the original stdout.
package com.splunk.modularinput;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public abstract class Script {

    public abstract Scheme getScheme();

    public abstract void streamEvents(InputDefinition inputs, EventWriter eventWriter) throws MalformedDataException;

    public int run(String[] args) {
        PrintStream out = System.out;
        if (Arrays.asList(args).contains("--scheme")) {
            out.print(getScheme().toXml());
            out.flush();
            return 0;
        }
        EventWriter eventWriter = new EventWriter(out);
        try {
            streamEvents(InputDefinition.parse(System.in), eventWriter);
            eventWriter.close();
            return 0;
        } catch (Exception e) {
            eventWriter.log(EventWriter.ERROR, e.getMessage() + " " + stackTraceToLogEntry(e));
            eventWriter.close();
            return 1;
        }
    }

    /** The stack trace on one line. */
    protected String stackTraceToLogEntry(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString().replaceAll("\\R\\s*", " ").trim();
    }
}
