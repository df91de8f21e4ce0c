package com.splunk.search.support;

/**
 * Unchecked failure of a command run, thrown by the drivers after the error has been reported to
 * the host.
 */
public class CommandException extends RuntimeException {
    public CommandException(Throwable cause) {
        super(cause);
    }
}
