/*
 * Checked error documented as an HTTP 404 response, with two forms: a name alone uses
 * CONF_NOT_FOUND_MSG, while a name plus type uses CONF_NOT_FOUND_ERROR.
 */
package com.splunk.dbx.exception;

import com.splunk.dbx.message.MessageEnum;

import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@ApiResponses({
        @ApiResponse(responseCode = "404", description = "Entity not found")
})
public class NotFoundException extends DbxException {
    public NotFoundException(String confName) {
        super(MessageEnum.CONF_NOT_FOUND_MSG, Collections.singletonMap("name", confName));
    }

    public NotFoundException(String name, String type) {
        // Collectors.toMap rejects null values, so a null name or type throws NullPointerException
        // here even though the entries themselves allow null.
        super(MessageEnum.CONF_NOT_FOUND_ERROR, Stream.of(
                        new AbstractMap.SimpleImmutableEntry<>("name", name),
                        new AbstractMap.SimpleImmutableEntry<>("type", type)
                )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );
    }

}
