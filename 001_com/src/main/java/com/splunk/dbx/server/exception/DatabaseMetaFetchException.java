/*
 * Signals a failure to fetch database metadata, with a fixed message and no parameters.
 */
package com.splunk.dbx.server.exception;

import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class DatabaseMetaFetchException extends DbxRuntimeException {
    public DatabaseMetaFetchException() {
        super(MessageEnum.DATABASE_METADATA_FETCH_ERROR);
    }
}
