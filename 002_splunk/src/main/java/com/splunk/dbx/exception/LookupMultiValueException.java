/*
 * Unchecked error carrying DBXCMD_LOOKUP_MULTIPLE_VALUE_ERROR with an empty argument map.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class LookupMultiValueException extends DbxRuntimeException {

    public LookupMultiValueException() {
        super(MessageEnum.DBXCMD_LOOKUP_MULTIPLE_VALUE_ERROR);
    }
}
