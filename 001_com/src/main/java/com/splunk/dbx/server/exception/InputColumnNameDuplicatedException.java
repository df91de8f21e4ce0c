/*
 * Signals duplicated column names in an input, with a fixed message and no parameters.
 */
package com.splunk.dbx.server.exception;

import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class InputColumnNameDuplicatedException extends DbxRuntimeException {
    public InputColumnNameDuplicatedException() {
        super(MessageEnum.INPUT_COLUMN_NAME_DUPLICATED_ERROR);
    }
}
