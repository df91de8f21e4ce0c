/*
 * Signals an input checkpoint mismatch with a fixed message and no parameters.
 */
package com.splunk.dbx.server.exception;

import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class CheckpointMisMatchException extends DbxRuntimeException {
    public CheckpointMisMatchException() {
        super(MessageEnum.INPUT_CHECKPOINT_MISMATCH_MSG);
    }
}
