// Stand-in for the host's client SDK class com.splunk.modularinput.EventWriter: writes events as an
// XML <stream> to the host (the original stdout) and log lines "SEVERITY message" to stderr.
package com.splunk.modularinput;

import java.io.PrintStream;

public class EventWriter {

    public static final String INFO = "INFO";
    public static final String ERROR = "ERROR";

    private final PrintStream out;
    private boolean streamStarted;

    EventWriter(PrintStream out) {
        this.out = out;
    }

    public synchronized void writeEvent(Event event) {
        if (!streamStarted) {
            out.print("<stream>");
            streamStarted = true;
        }
        out.print("<event><data></data></event>");
        out.flush();
    }

    public synchronized void log(String severity, String message) {
        System.err.println(severity + " " + message);
        System.err.flush();
    }

    synchronized void close() {
        if (streamStarted) {
            out.print("</stream>");
        }
        out.flush();
    }
}
