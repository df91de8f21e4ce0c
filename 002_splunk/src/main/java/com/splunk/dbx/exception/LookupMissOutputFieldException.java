/*
 * Exception with no arguments that reports only the missing-output-field lookup message entry.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class LookupMissOutputFieldException extends DbxRuntimeException {

    public LookupMissOutputFieldException() {
        super(MessageEnum.DBXCMD_LOOKUP_MISSING_OUTPUTFIELD_ERROR);
    }

}
