// Stand-in for the host's client SDK class com.splunk.modularinput.MalformedDataException: input
// definition or event data that cannot be read or written.
package com.splunk.modularinput;

public class MalformedDataException extends Exception {

    public MalformedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
