/*
 * Signals a checkpoint file type error, giving the path as text under the "path" key of the
 * message parameters.
 */
package com.splunk.dbx.server.exception;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

import java.nio.file.Path;

public class CheckpointFileTypeException extends DbxRuntimeException {
    public CheckpointFileTypeException(Path path) {
        super(MessageEnum.CHECKPOINT_FILE_TYPE_ERROR, ImmutableMap.of("path", path.toString()));
    }
}
