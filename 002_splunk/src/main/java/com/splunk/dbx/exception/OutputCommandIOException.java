/*
 * Unchecked error carrying DBXCMD_OUTPUT_IO_ERROR with an empty argument map.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class OutputCommandIOException extends DbxRuntimeException {

    public OutputCommandIOException() {
        super(MessageEnum.DBXCMD_OUTPUT_IO_ERROR);
    }
}
