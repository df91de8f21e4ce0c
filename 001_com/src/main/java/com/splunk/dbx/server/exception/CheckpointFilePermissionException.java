/*
 * Signals a checkpoint directory permission error, passing the path as text under the "path" key
 * of the message parameters.
 */
package com.splunk.dbx.server.exception;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

import java.nio.file.Path;

public class CheckpointFilePermissionException extends DbxRuntimeException {
    public CheckpointFilePermissionException(Path path) {
        super(MessageEnum.CHECKPOINT_DIR_PERMISSION_ERROR, ImmutableMap.of("path", path.toString()));
    }
}
