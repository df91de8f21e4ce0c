/*
 * Unchecked error carrying DBXCMD_LOOKUP_ARGUMENT_NAME_CONFLICT_ERROR with an empty argument map.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class LookupCommandArgNameConflictException extends DbxRuntimeException {

    public LookupCommandArgNameConflictException() {
        super(MessageEnum.DBXCMD_LOOKUP_ARGUMENT_NAME_CONFLICT_ERROR);
    }
}
