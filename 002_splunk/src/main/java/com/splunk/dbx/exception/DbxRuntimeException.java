/*
 * Unchecked counterpart of DbxException with the same template-plus-arguments message scheme,
 * which can also wrap a checked DbxException so it is thrown without a throws clause.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

import java.util.HashMap;
import java.util.Map;

public class DbxRuntimeException extends RuntimeException {

    private final MessageEnum messageEnum;
    private final Map<String, Object> args;
    private String details;
    private final DbxException wrappedException;

    /**
     * Copies the enum, details and the same argument map object from the checked exception and
     * keeps it for getWrappedException; it is not passed to super, so getCause stays null.
     */
    public DbxRuntimeException(DbxException e) {
        messageEnum = e.getMessageEnum();
        args = e.getArgs();
        details = e.getDetails();
        wrappedException = e;
    }

    protected DbxRuntimeException(MessageEnum messageEnum, Map<String, Object> args) {
        this.messageEnum = messageEnum;
        this.args = args;
        // Null marks an exception created directly rather than by wrapping.
        wrappedException = null;
    }

    protected DbxRuntimeException(MessageEnum messageEnum) {
        this(messageEnum, new HashMap<>());
    }

    public MessageEnum getMessageEnum() {
        return messageEnum;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public String getDetails() {
        return details;
    }

    public DbxRuntimeException withDetails(String details) {
        this.details = details;
        return this;
    }

    public DbxException getWrappedException() {
        return wrappedException;
    }

    @Override
    public String getMessage() {
        return messageEnum.getMessage(args);
    }

    @Override
    public String getLocalizedMessage() {
        return messageEnum.getLocalizedMessage(args);
    }
}
