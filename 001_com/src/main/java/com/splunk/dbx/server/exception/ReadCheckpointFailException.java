/*
 * Signals a failure to read an input checkpoint, with a fixed message and no parameters.
 */
package com.splunk.dbx.server.exception;

import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class ReadCheckpointFailException extends DbxRuntimeException {
    public ReadCheckpointFailException() {
        super(MessageEnum.INPUT_CHECKPOINT_READ_ERROR);
    }
}
