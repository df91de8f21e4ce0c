/*
 * Unchecked error that passes the offending option's name to its template under the "name" key, in
 * an immutable single-entry map.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

import java.util.Collections;

public class LookupCommandArgWrongPositionException extends DbxRuntimeException {

    public LookupCommandArgWrongPositionException(String optionName) {
        super(MessageEnum.DBXCMD_LOOKUP_ARGUMENT_OPTION_WRONG_PLACE_ERROR, Collections.singletonMap("name", optionName));
    }
}
