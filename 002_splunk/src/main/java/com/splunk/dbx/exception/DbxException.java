/*
 * Checked base exception whose text comes from a MessageEnum template filled from an argument map
 * each time getMessage or getLocalizedMessage is called, not at construction. Subclasses pass the
 * enum and arguments; details is an optional extra string attached afterwards through setDetails
 * or the chainable withDetails.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

import java.util.HashMap;
import java.util.Map;

public abstract class DbxException extends Exception {

    private final MessageEnum messageEnum;
    private final Map<String, Object> args;
    private String details;

    protected DbxException(MessageEnum messageEnum, Map<String, Object> args) {
        this.messageEnum = messageEnum;
        this.args = args;
    }

    protected DbxException(MessageEnum messageEnum) {
        // A mutable HashMap, so subclasses such as UnresolvedDependencyException can add arguments
        // through getArgs after the super call.
        this(messageEnum, new HashMap<>());
    }

    @Override
    public String getMessage() {
        // Formatted from the current args on every call, so changes made to the map later still
        // show up in the message.
        return messageEnum.getMessage(args);
    }

    @Override
    public String getLocalizedMessage() {
        return messageEnum.getLocalizedMessage(args);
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

    public void setDetails(String details) {
        this.details = details;
    }

    public DbxException withDetails(String details) {
        this.details = details;
        return this;
    }
}
