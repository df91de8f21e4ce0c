/*
 * Checks that Jackson turns the hecUris property into getUris as a list split on commas, and that
 * an empty string gives an empty list rather than one empty entry.
 */
package com.splunk.dbx.model.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class HttpEventCollectorConfTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void readsTheCommaSeparatedUrisAsAListAndAnEmptyStringAsNone() throws Exception {
        assertEquals(List.of("a", "b"), mapper.readValue("{\"hecUris\":\"a,b\"}", HttpEventCollectorConf.class).getUris());
        assertEquals(List.of(), mapper.readValue("{\"hecUris\":\"\"}", HttpEventCollectorConf.class).getUris());
    }
}
