/*
 * Unchecked error filling the "reason" argument of DBXCMD_LOOKUP_CHUNK_PROCESS_ERROR;
 * ImmutableMap.of throws on a null reason.
 */
package com.splunk.dbx.exception;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.message.MessageEnum;

public class LookupChunkProcessException extends DbxRuntimeException {

    public LookupChunkProcessException(String reason) {
        super(MessageEnum.DBXCMD_LOOKUP_CHUNK_PROCESS_ERROR, ImmutableMap.of("reason", reason));
    }
}
