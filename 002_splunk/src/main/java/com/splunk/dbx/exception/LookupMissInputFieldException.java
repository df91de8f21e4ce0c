/*
 * Unchecked error carrying DBXCMD_LOOKUP_MISSING_INPUTFIELD_ERROR with an empty argument map.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class LookupMissInputFieldException extends DbxRuntimeException {

    public LookupMissInputFieldException() {
        super(MessageEnum.DBXCMD_LOOKUP_MISSING_INPUTFIELD_ERROR);
    }
}
