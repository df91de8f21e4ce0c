/*
 * Checked error for CONF_DEPENDENCY_ERROR with "stanza" and "dependency" arguments.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

import java.util.Map;

public class UnresolvedDependencyException extends DbxException {

    public UnresolvedDependencyException(String stanza) {
        this(stanza, null);
    }

    public UnresolvedDependencyException(String stanza, String dependentObjectId) {
        // Arguments go into the default mutable HashMap after super(); the one-argument form
        // stores a null dependency.
        super(MessageEnum.CONF_DEPENDENCY_ERROR);
        Map<String, Object> args = getArgs();
        args.put("stanza", stanza);
        args.put("dependency", dependentObjectId);
    }

}
