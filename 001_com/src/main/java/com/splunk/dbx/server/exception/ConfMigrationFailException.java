/*
 * Signals a failed configuration migration, naming the conf under "conf" and the stanza under
 * "stanza" in the message parameters.
 */
package com.splunk.dbx.server.exception;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.exception.DbxRuntimeException;
import com.splunk.dbx.message.MessageEnum;

public class ConfMigrationFailException extends DbxRuntimeException {
    public ConfMigrationFailException(String conf, String stanzaName) {
        super(MessageEnum.CONF_MIGRATE_FAIL_ERROR, ImmutableMap.of("conf", conf, "stanza", stanzaName));
    }
}
