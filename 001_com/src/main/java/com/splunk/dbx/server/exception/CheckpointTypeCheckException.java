/*
 * Signals that an input checkpoint's type could not be resolved, with a fixed message.
 */
package com.splunk.dbx.server.exception;

import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class CheckpointTypeCheckException extends DbxRuntimeException {
    public CheckpointTypeCheckException() {
        super(MessageEnum.INPUT_CHECKPOINT_TYPE_RESOLUTION_ERROR);
    }
}
