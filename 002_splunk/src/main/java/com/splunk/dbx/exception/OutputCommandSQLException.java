/*
 * Unchecked error carrying DBXCMD_OUTPUT_SQL_ERROR with an empty argument map.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

public class OutputCommandSQLException extends DbxRuntimeException {

    public OutputCommandSQLException() {
        super(MessageEnum.DBXCMD_OUTPUT_SQL_ERROR);
    }
}
