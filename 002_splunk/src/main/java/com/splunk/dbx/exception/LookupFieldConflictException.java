/*
 * Exception for the lookup field-conflict message, passing the offending field name under the key
 * "field" as the message parameter.
 */
package com.splunk.dbx.exception;

import com.google.common.collect.ImmutableMap;
import com.splunk.dbx.message.MessageEnum;

public class LookupFieldConflictException extends DbxRuntimeException {

        public LookupFieldConflictException(String field) {
            super(MessageEnum.DBXCMD_LOOKUP_FIELD_CONFLICT_ERROR,
                    ImmutableMap.of("field", field));
        }

}
