/*
 * Signals a failure to write an input checkpoint, with a fixed message and no parameters.
 */
package com.splunk.dbx.server.exception;

import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class WriteCheckpointFailException extends DbxRuntimeException {
    public WriteCheckpointFailException() {
        super(MessageEnum.INPUT_CHECKPOINT_WRITE_ERROR);
    }
}
