package com.splunk.dbx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DB inputs and outputs run as the host's scheduler runs them ({@code POST …/{name}/run}), against PostgreSQL. */
class DbJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    private static final String TABLES = "it8_rise, it8_batch, it8_out_src, it8_out_dst";

    @TempDir
    static Path home;
    static TaskServerHarness server;

    @BeforeAll
    static void start() throws Exception {
        StringBuilder ddl = new StringBuilder("drop table if exists " + TABLES + ";");
        for (String table : TABLES.split(", ")) {
            ddl.append("create table ").append(table).append(" (id int primary key, name varchar(20), ts timestamp);");
            if (!table.endsWith("_dst")) {
                ddl.append("insert into ").append(table).append(" select i, 'n' || i, timestamp '2024-01-02 03:04:05'")
                        .append(" + i * interval '1 minute' from generate_series(1, 5) i;");
            }
        }
        sql(ddl.toString());
        server = TaskServerHarness.start(home);
        send("POST", "/identities", Map.of("name", "pg", "username", "postgres", "password", "unused"));
        send("POST", "/connections", connection("pg", false));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        sql("drop table if exists " + TABLES);
    }

    @Test
    void risingInputSendsOnlyNewRowsAndKeepsTheLastValueInTheKvStore() throws Exception {
        Map<String, Object> input = input("rise", "pg", "SELECT id, name FROM it8_rise WHERE id > ? ORDER BY id");
        input.putAll(Map.of("mode", "rising", "rising_column_index", 1, "checkpoint", Map.of("value", "0", "columnType", 4)));
        send("POST", "/inputs", input);

        assertEquals("COMPLETED", send("POST", "/inputs/rise/run", null).path("status").asText());
        assertEquals(List.of("1", "2", "3", "4", "5"), events("rise", "id"));
        assertEquals("5", kvCheckpoint("rise"));

        sql("insert into it8_rise (id, name) values (6, 'n6'), (7, 'n7')");
        assertEquals("COMPLETED", send("POST", "/inputs/rise/run", null).path("status").asText());
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), events("rise", "id"));
        assertEquals("7", kvCheckpoint("rise"));
    }

    @Test
    void batchInputSendsAllRowsEachTimeStampedFromTheTimestampColumn() throws Exception {
        Map<String, Object> input = input("batch", "pg", "SELECT id, name, ts FROM it8_batch ORDER BY id");
        input.putAll(Map.of("timestampType", "dbColumn", "timestamp_column_index", 3));
        send("POST", "/inputs", input);

        send("POST", "/inputs/batch/run", null);
        send("POST", "/inputs/batch/run", null);

        assertEquals(List.of("1", "2", "3", "4", "5", "1", "2", "3", "4", "5"), events("batch", "id"));
        long first = LocalDateTime.of(2024, 1, 2, 3, 5, 5).atZone(ZoneId.systemDefault()).toEpochSecond();
        assertEquals(first + ".000", events("batch", "_time").get(0));
    }

    @Test
    void outputWritesTheExportedEventsAndUpsertUpdatesAChangedRow() throws Exception {
        send("POST", "/inputs", input("out_all", "pg", "SELECT id, name FROM it8_out_src"));
        send("POST", "/inputs/out_all/run", null);
        send("POST", "/outputs", output("ins", "sourcetype=out_all", "it8_out_dst"));

        assertEquals("COMPLETED", send("POST", "/outputs/ins/run", null).path("status").asText());
        assertEquals("[1,n1][2,n2][3,n3][4,n4][5,n5]", rows("it8_out_dst"));

        sql("update it8_out_src set name = 'changed' where id = 2");
        send("POST", "/inputs", input("out_two", "pg", "SELECT id, name FROM it8_out_src WHERE id = 2"));
        send("POST", "/inputs/out_two/run", null);
        Map<String, Object> upsert = output("ups", "sourcetype=out_two", "it8_out_dst");
        upsert.putAll(Map.of("usingUpsert", true, "uniqueKey", "id"));
        send("POST", "/outputs", upsert);

        assertEquals("COMPLETED", send("POST", "/outputs/ups/run", null).path("status").asText());
        assertEquals("[1,n1][2,changed][3,n3][4,n4][5,n5]", rows("it8_out_dst"));
    }

    @Test
    void inputWhoseConnectionIsDisabledEndsInTheJobReportsError() throws Exception {
        send("POST", "/connections", connection("pg_off", false));
        Map<String, Object> input = input("off", "pg_off", "SELECT id FROM it8_batch");
        send("POST", "/inputs", input);
        input.put("disabled", true);
        send("PUT", "/inputs/off", input);
        send("PUT", "/connections/pg_off", connection("pg_off", true));
        input.put("disabled", false);
        send("PUT", "/inputs/off", input);

        JsonNode report = send("POST", "/inputs/off/run", null);
        assertEquals("FAILED", report.path("status").asText());
        assertFalse(report.path("lastError").isNull());
    }

    @Test
    void outputIntoAMissingTableEndsInTheJobReportsError() throws Exception {
        // Typed mappings skip the type probe at open, so the failure comes from the write itself.
        Files.writeString(home.resolve("var/standin/events.jsonl"),
                "{\"event\":{\"id\":\"1\",\"name\":\"x\"},\"index\":\"main\",\"sourcetype\":\"it8_orphan\"}\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Map<String, Object> missing = output("missing", "sourcetype=it8_orphan", "it8_missing");
        missing.put("mappings", List.of(Map.of("input", "id", "output", "id", "type", 4),
                Map.of("input", "name", "output", "name", "type", 12)));
        send("POST", "/outputs", missing);

        // The write's failure rolls back and reaches the report when the writer closes.
        JsonNode report = send("POST", "/outputs/missing/run", null);
        assertEquals("java.sql.SQLException: error occurred during executing output",
                report.path("lastError").path("message").asText());
    }

    private static Map<String, Object> connection(String name, boolean disabled) {
        return Map.of("name", name, "connection_type", "postgres", "identity", "pg", "host", "127.0.0.1",
                "port", 5432, "database", "test", "disabled", disabled);
    }

    /** A batch input on the current time, its events under sourcetype {@code name}. */
    private static Map<String, Object> input(String name, String connection, String query) {
        return new HashMap<>(Map.of("name", name, "mode", "batch", "connection", connection, "query", query,
                "timestampType", "current", "index", "main", "sourcetype", name, "interval", "60"));
    }

    private static Map<String, Object> output(String name, String search, String table) {
        return new HashMap<>(Map.of("name", name, "connection", "pg", "search", "index=main " + search,
                "tableName", table, "interval", "60", "scheduled", true,
                "mappings", List.of(Map.of("input", "id", "output", "id"), Map.of("input", "name", "output", "name"))));
    }

    private static JsonNode send(String method, String path, Object body) throws Exception {
        return server.call(method, path, body, 200);
    }

    /** The given field of the events the host's HEC received under sourcetype {@code sourcetype}, in order. */
    private static List<String> events(String sourcetype, String field) throws Exception {
        List<String> values = new ArrayList<>();
        for (String line : Files.readAllLines(home.resolve("var/standin/events.jsonl"))) {
            JsonNode event = JSON.readTree(line);
            if (event.path("sourcetype").asText().equals(sourcetype)) {
                values.add(field.equals("_time") ? event.path("time").asText()
                        : event.path("event").asText().replaceAll(".*\\b" + field + "=\"([^\"]*)\".*", "$1"));
            }
        }
        return values;
    }

    private static String kvCheckpoint(String input) throws Exception {
        return send("GET", "/inputs/" + input + "/checkpoint", null).path("value").asText();
    }

    private static String rows(String table) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection c = DriverManager.getConnection(PG, "postgres", ""); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select id, name from " + table + " order by id")) {
            while (rs.next()) {
                rows.append('[').append(rs.getInt(1)).append(',').append(rs.getString(2)).append(']');
            }
        }
        return rows.toString();
    }

    private static void sql(String statements) throws Exception {
        try (Connection c = DriverManager.getConnection(PG, "postgres", ""); Statement s = c.createStatement()) {
            s.execute(statements);
        }
    }
}
