package com.splunk.dbx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST resources of the task server as the host starts it, against the host stand-in and the local PostgreSQL.
 */
class TaskServerResourcesTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CONNECTION = "{\"name\":\"%s\",\"connection_type\":\"postgres\",\"host\":\"127.0.0.1\","
            + "\"port\":5432,\"database\":\"test\",\"identity\":\"%s\"}";

    @TempDir
    static Path home;
    private static TaskServerHarness server;

    @BeforeAll
    static void setUp() throws Exception {
        Properties props = new Properties();
        props.setProperty("user", "postgres");
        try (Connection c = new org.postgresql.Driver().connect("jdbc:postgresql://127.0.0.1:5432/test", props);
             Statement st = c.createStatement()) {
            st.execute("create table if not exists rest_people(id int primary key, name text)");
        }
        server = TaskServerHarness.start(home);
        call("POST", "/identities", "{\"name\":\"pg\",\"username\":\"postgres\",\"password\":\"x\"}", 200);
        call("POST", "/connections", String.format(CONNECTION, "pg", "pg"), 200);
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.close();
    }

    private static JsonNode call(String method, String path, String body, int status) throws Exception {
        HttpResponse<String> response = server.send(method, path, body);
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        return response.body().isEmpty() ? null : JSON.readTree(response.body());
    }

    @Test
    void connectionAnswersValidWithItsTablesAndColumnsAndIdentityCanBeDisabledOnlyWhenUnused() throws Exception {
        assertTrue(call("GET", "/connections/pg/status", null, 200).get("valid").asBoolean());
        assertTrue(call("POST", "/connections/status", String.format(CONNECTION, "other", "pg"), 200).get("valid").asBoolean());
        assertTrue(call("GET", "/connections/pg/metadata/tables?catalog=test&schema=public", null, 200).toString()
                .contains("\"rest_people\""));
        assertEquals("name", call("POST", "/connections/pg/querymetadata", "{\"query\":\"select id, name from rest_people\"}",
                200).get(1).get("columnName").asText());
        assertEquals("CONF_IN_USE_MSG", code(call("PUT", "/identities/pg/status", "{\"disabled\":true}", 500)));

        call("POST", "/identities", "{\"name\":\"spare\",\"username\":\"u\",\"password\":\"p\"}", 200);
        assertTrue(call("PUT", "/identities/spare/status", "{\"disabled\":true}", 200).get("disabled").asBoolean());
        call("DELETE", "/identities/spare", null, 204);
        assertEquals(1, call("GET", "/identities", null, 200).size());
    }

    @Test
    void invalidOrUnknownNamesGetTheCodesOwnErrors() throws Exception {
        JsonNode invalid = call("POST", "/connections", String.format(CONNECTION, "", "pg"), 422);
        assertEquals("VALIDATION_STANZA_NAME_FORMAT", code(invalid));
        assertEquals("VALIDATION_GENERAL_ERROR", code(call("POST", "/identities", "{\"name\":\"nouser\",\"password\":\"x\"}", 422)));
        assertEquals("CONF_NOT_FOUND_ERROR", code(call("GET", "/connections/nope", null, 404)));
        call("POST", "/connections", String.format(CONNECTION, "orphan", "nope"), 424);
        call("POST", "/templates/input", template("dup"), 200);
        assertEquals("CONF_STANZA_NAME_CONFLICT_ERROR", code(call("POST", "/templates/input", template("dup"), 409)));
        call("DELETE", "/templates/input/dup", null, 204);
    }

    @Test
    void inputKeepsItsCheckpointAndOutputLookupAndTemplateAreListedAndDeleted() throws Exception {
        call("POST", "/inputs", "{\"name\":\"in\",\"mode\":\"advanced\",\"connection\":\"pg\",\"query\":\"select id, name from "
                + "rest_people where id > ? order by id\",\"rising_column_index\":1,\"checkpoint\":{\"value\":\"0\","
                + "\"columnType\":4},\"timestampType\":\"current\",\"interval\":\"60\",\"sourcetype\":\"rest\"}", 200);
        call("PUT", "/inputs/in/checkpoint", "{\"value\":\"7\",\"columnType\":4}", 200);
        assertEquals("7", call("GET", "/inputs/in/checkpoint", null, 200).get("value").asText());
        call("POST", "/outputs", "{\"name\":\"out\",\"connection\":\"pg\",\"interval\":\"60\",\"search\":\"index=main\","
                + "\"tableName\":\"rest_people\",\"mappings\":[{\"input\":\"id\",\"output\":\"id\",\"type\":4}]}", 200);
        call("POST", "/lookups", "{\"name\":\"lk\",\"connection\":\"pg\",\"lookupSQL\":\"select id, name from rest_people\","
                + "\"keyMappings\":[{\"input\":\"id\",\"output\":\"id\"}],\"outputMappings\":[{\"input\":\"name\",\"output\":\"n\"}]}", 200);
        call("POST", "/templates/input", template("tpl"), 200);

        for (String path : new String[] {"/inputs", "/outputs", "/lookups", "/templates/input"}) {
            assertEquals(1, call("GET", path, null, 200).size(), path);
        }
        assertEquals(4, call("GET", "/outputs/out", null, 200).get("mappings").get(0).get("type").asInt());
        for (String path : new String[] {"/inputs/in", "/outputs/out", "/lookups/lk", "/templates/input/tpl"}) {
            call("DELETE", path, null, 204);
            call("GET", path, null, 404);
        }
    }

    @Test
    void connectionTypesDriversAndSettingsAnswer() throws Exception {
        assertEquals("org.postgresql.Driver", call("GET", "/connectiontypes/postgres", null, 200).get("jdbcDriverClass").asText());
        assertTrue(call("GET", "/drivers", null, 200).toString().contains("\"name\":\"postgres\",\"displayName\":\"PostgreSQL\",\"version\":\"42.7\",\"installed\":true"));
        assertEquals("true", call("GET", "/drivers/is-driver-installed?connectionType=postgres", null, 200).asText());
        call("PUT", "/http-event-collector", "{\"maxRetryWhenHecUnavailable\":5,\"maxHecContentLength\":1000,"
                + "\"hecUris\":[],\"hecToken\":[]}", 204);
        assertEquals(5, call("GET", "/http-event-collector", null, 200).get("maxRetryWhenHecUnavailable").asInt());
        call("PUT", "/loglevel", "[{\"logger\":\"com.splunk.dbx\",\"level\":\"DEBUG\"}]", 200);
        assertEquals(3, call("GET", "/roles", null, 200).size());
        assertTrue(call("GET", "/timezones", null, 200).size() > 100);
        assertEquals(0, call("GET", "/health_check/connections", null, 200).get("severity_level").asInt());
        assertEquals("RUNNING", call("GET", "/taskserver", null, 200).get("status").asText());
    }

    private static String code(JsonNode error) {
        return error.get("errors").get(0).get("code").asText();
    }

    private static String template(String name) {
        return "{\"name\":\"" + name + "\",\"mode\":\"batch\",\"query\":\"select 1\",\"timestampType\":\"current\","
                + "\"interval\":\"60\",\"sourcetype\":\"rest\"}";
    }
}
