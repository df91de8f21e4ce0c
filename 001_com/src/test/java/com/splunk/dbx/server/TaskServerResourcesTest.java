package com.splunk.dbx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST resources of the task server as the host starts it, against the host stand-in and the local PostgreSQL.
 */
class TaskServerResourcesTest {
    /**
     * The first %s is the connection name and the second the identity name. Tests derive variants
     * by replacing text in the formatted string: "5432" to "1" changes the port, "postgres" to
     * "influxdb" changes only connection_type, and dropping the host pair makes the body invalid.
     */
    private static final String CONNECTION = "{\"name\":\"%s\",\"connection_type\":\"postgres\",\"host\":\"127.0.0.1\","
            + "\"port\":5432,\"database\":\"test\",\"identity\":\"%s\"}";

    /**
     * Builds the tls connection body as a node, so the multi-line PEM needs no hand escaping.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Store password and key password for the keytool stores that tlsServer creates and loads.
     */
    private static final char[] PASS = "changeit".toCharArray();

    /**
     * Static, so one directory serves as the server home for the whole class and all tests see the
     * same stored configuration.
     */
    @TempDir
    static Path home;
    private static TaskServerHarness server;

    @BeforeAll
    static void setUp() throws Exception {
        // Uses "if not exists" so a table left by an interrupted run does not break setup.
        sql("create table if not exists rest_people(id int primary key, name text)");
        // Written before start so the server knows the influxdb type with the PostgreSQL driver
        // and URL format. The first test relies on this to query the PostgreSQL table through an
        // influxdb connection.
        Files.writeString(Files.createDirectories(TaskServerHarness.appFolder(home).resolve("local")).resolve(
                "db_connection_types.conf"), "[influxdb]\nserviceClass = com.splunk.dbx2.InfluxDB\njdbcDriverClass = "
                + "org.postgresql.Driver\njdbcUrlFormat = jdbc:postgresql://<host>:<port>/<database>\n");
        server = TaskServerHarness.start(home);
        // The identity has to exist before any connection that names it; a connection with an
        // unknown identity gets 424, as the orphan case shows.
        server.call("POST", "/identities", "{\"name\":\"pg\",\"username\":\"postgres\",\"password\":\"x\"}", 200);
        server.call("POST", "/connections", String.format(CONNECTION, "pg", "pg"), 200);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Closed before the table is dropped, so the server is no longer using it.
        server.close();
        sql("drop table rest_people");
    }

    /**
     * Opens its own JDBC connection with an empty password for each statement, independent of the
     * server.
     */
    private static void sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             Statement st = c.createStatement()) {
            st.execute(statement);
        }
    }

    @Test
    void connectionAnswersValidWithItsTablesAndColumnsAndIdentityCanBeDisabledOnlyWhenUnused() throws Exception {
        assertTrue(server.call("GET", "/connections/pg/status", null, 200).get("valid").asBoolean());
        assertTrue(server.call("POST", "/connections/status", String.format(CONNECTION, "other", "pg"), 200).get("valid").asBoolean());
        // connection_properties is a JSON string inside JSON, so its inner quotes are escaped
        // twice. The replace inserts it before the template's only closing brace.
        assertTrue(server.call("POST", "/connections/status", String.format(CONNECTION, "props", "pg")
                .replace("}", ",\"connection_properties\":\"{\\\"connectTimeout\\\":10}\"}"), 200).get("valid").asBoolean());
        assertTrue(server.call("GET", "/connections/pg/metadata/tables?catalog=test&schema=public", null, 200).toString()
                .contains("\"rest_people\""));
        // The columns come back in select order, so index 1 is name.
        assertEquals("name", server.call("POST", "/connections/pg/querymetadata", "{\"query\":\"select id, name from rest_people\"}",
                200).get(1).get("columnName").asText());
        server.call("POST", "/connections", String.format(CONNECTION, "influx", "pg").replace("postgres", "influxdb"), 200);
        // checkpointValue supplies the value for the ? placeholder while the metadata is read.
        assertEquals("name", server.call("POST", "/connections/influx/querymetadata", "{\"query\":\"select id, name from "
                + "rest_people where name > ?\",\"checkpointValue\":\"2000-01-01 00:00:00\"}", 200).get(1).get("columnName").asText());
        // pg is referenced by connections, so disabling it is refused with 500 and
        // CONF_IN_USE_MSG.
        assertEquals("CONF_IN_USE_MSG", code(server.call("PUT", "/identities/pg/status", "{\"disabled\":true}", 500)));

        server.call("POST", "/identities", "{\"name\":\"spare\",\"username\":\"u\",\"password\":\"p\"}", 200);
        assertTrue(server.call("PUT", "/identities/spare/status", "{\"disabled\":true}", 200).get("disabled").asBoolean());
        server.call("DELETE", "/identities/spare", null, 204);
        // Expects exactly one identity, pg. spare is deleted just above, acl is deleted by its own
        // test, and nouser is rejected with 422.
        assertEquals(1, server.call("GET", "/identities", null, 200).size());
    }

    @Test
    void permissionsChangeShowsTheNewAclAndKeepsThePassword() throws Exception {
        server.call("POST", "/identities", "{\"name\":\"acl\",\"username\":\"u\",\"password\":\"s3cret\"}", 200);
        server.call("PUT", "/identities/acl/permissions", "{\"app\":\"splunk_app_db_connect\",\"owner\":\"nobody\","
                + "\"sharing\":\"app\",\"perms\":{\"read\":[\"*\"],\"write\":[\"admin\",\"power\"]}}", 200);
        assertEquals("[\"admin\",\"power\"]", server.call("GET", "/identities/acl", null, 200).get("eai:acl").get("perms")
                .get("write").toString());
        // Read while the identity exists. The assertion comes after the delete, so a mismatch
        // still leaves the identity removed for the count check in the other test.
        String stored = server.storedPassword(home, "acl");
        server.call("DELETE", "/identities/acl", null, 204);
        assertEquals("s3cret", stored);
    }

    @Test
    void certificateOfATlsServerIsAcquiredOnlyWhenSavedWithAConnectionAndKeptWhileTheConnectionIsInUse(@TempDir Path tls)
            throws Exception {
        // Two servers with different certificates; only the certificate of saved goes into the
        // connection.
        HttpsServer saved = tlsServer(tls.resolve("saved.p12"));
        HttpsServer other = tlsServer(tls.resolve("other.p12"));
        try {
            // MIME Base64 splits the encoding into lines, which is why the comparison below strips
            // all whitespace from both sides.
            String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(KeyStore.getInstance(
                    tls.resolve("saved.p12").toFile(), PASS).getCertificate("tls").getEncoded()) + "\n-----END CERTIFICATE-----\n";
            server.call("POST", "/connections", JSON.createObjectNode().put("name", "tls").put("connection_type", "postgres")
                    .put("host", "127.0.0.1").put("port", 5432).put("database", "test").put("identity", "pg")
                    .put("jdbcUseSSL", true).put("certificate", pem), 200);
            assertEquals(pem.replaceAll("\\s", ""), server.call("GET", "/connections/certificate/127.0.0.1/"
                    + saved.getAddress().getPort(), null, 200).get("certificate").asText().replaceAll("\\s", ""));
            // The certificate of other was never saved with a connection, so fetching it fails
            // with 500.
            server.call("GET", "/connections/certificate/127.0.0.1/" + other.getAddress().getPort(), null, 500);
            // The lookup references tls, which puts the connection in use.
            server.call("POST", "/lookups", "{\"name\":\"tls\",\"connection\":\"tls\",\"lookupSQL\":\"select 1 as id\","
                    + "\"keyMappings\":[{\"input\":\"id\",\"output\":\"id\"}],\"outputMappings\":[]}", 200);
            assertEquals("CONF_IN_USE_MSG", code(server.call("DELETE", "/connections/tls", null, 500)));
            Path app = TaskServerHarness.appFolder(home);
            // The keystore password is the decrypted first line of local/secrets.conf. The alias
            // shows the saved certificate stayed in default.jks while the connection was in use.
            assertTrue(KeyStore.getInstance(app.resolve("keystore/default.jks").toFile(), TaskServerHarness.decrypt(home,
                    Files.readAllLines(app.resolve("local/secrets.conf")).get(0)).toCharArray()).containsAlias("tls"));
            // The lookup goes first; deleting the connection while it is referenced gives 500, as
            // checked above.
            server.call("DELETE", "/lookups/tls", null, 204);
            server.call("DELETE", "/connections/tls", null, 204);
        } finally {
            // In finally, so both listeners stop without delay even when an assertion fails.
            saved.stop(0);
            other.stop(0);
        }
    }

    @Test
    void failedStatusCarriesTheDiagnosisOfTheMatchingRule() throws Exception {
        // Port 1 has no listener, so the status check fails and the error carries the diagnosis of
        // the matching rule.
        JsonNode error = server.call("POST", "/connections/status", String.format(CONNECTION, "closed", "pg").replace("5432", "1"), 500);
        assertEquals("DATABASE_CONNECTION_INVALID_ERROR", code(error));
        // error.toString() is the failure message, so a mismatch shows the whole response.
        assertTrue(error.get("errors").get(0).get("detail").asText().contains("Diagnosis:" + System.lineSeparator()
                + "Nothing accepts connections on that host and port"), error.toString());
    }

    @Test
    void invalidOrUnknownNamesGetTheCodesOwnErrors() throws Exception {
        // An empty name breaks the stanza name format and gives 422.
        JsonNode invalid = server.call("POST", "/connections", String.format(CONNECTION, "", "pg"), 422);
        assertEquals("VALIDATION_STANZA_NAME_FORMAT", code(invalid));
        assertEquals("VALIDATION_GENERAL_ERROR", code(server.call("POST", "/identities", "{\"name\":\"nouser\",\"password\":\"x\"}", 422)));
        assertEquals("VALIDATION_GENERAL_ERROR", code(server.call("POST", "/connections", String.format(CONNECTION, "nohost", "pg")
                .replace("\"host\":\"127.0.0.1\",", ""), 422)));
        assertEquals("CONF_NOT_FOUND_ERROR", code(server.call("GET", "/connections/nope", null, 404)));
        // The identity nope does not exist, so the connection is refused with 424.
        server.call("POST", "/connections", String.format(CONNECTION, "orphan", "nope"), 424);
        server.call("POST", "/templates/input", template("dup"), 200);
        // Saving a second template under the same name conflicts and gives 409.
        assertEquals("CONF_STANZA_NAME_CONFLICT_ERROR", code(server.call("POST", "/templates/input", template("dup"), 409)));
        server.call("DELETE", "/templates/input/dup", null, 204);
    }

    @Test
    void inputKeepsItsCheckpointAndOutputLookupAndTemplateAreListedAndDeleted() throws Exception {
        server.call("POST", "/inputs", "{\"name\":\"in\",\"mode\":\"advanced\",\"connection\":\"pg\",\"query\":\"select id, name from "
                + "rest_people where id > ? order by id\",\"rising_column_index\":1,\"checkpoint\":{\"value\":\"0\","
                + "\"columnType\":4},\"timestampType\":\"current\",\"interval\":\"60\",\"sourcetype\":\"rest\"}", 200);
        // Overwrites the checkpoint given at creation, 0, and the GET shows 7 kept.
        server.call("PUT", "/inputs/in/checkpoint", "{\"value\":\"7\",\"columnType\":4}", 200);
        assertEquals("7", server.call("GET", "/inputs/in/checkpoint", null, 200).get("value").asText());
        server.call("POST", "/outputs", "{\"name\":\"out\",\"connection\":\"pg\",\"interval\":\"60\",\"search\":\"index=main\","
                + "\"tableName\":\"rest_people\",\"mappings\":[{\"input\":\"id\",\"output\":\"id\",\"type\":4}]}", 200);
        server.call("POST", "/lookups", "{\"name\":\"lk\",\"connection\":\"pg\",\"lookupSQL\":\"select id, name from rest_people\","
                + "\"keyMappings\":[{\"input\":\"id\",\"output\":\"id\"}],\"outputMappings\":[{\"input\":\"name\",\"output\":\"n\"}]}", 200);
        server.call("POST", "/templates/input", template("tpl"), 200);

        // Exactly one of each is expected. The lookup tls and the template dup are deleted by
        // their own tests, so only the objects made here remain.
        for (String path : new String[] {"/inputs", "/outputs", "/lookups", "/templates/input"}) {
            assertEquals(1, server.call("GET", path, null, 200).size(), path);
        }
        // The mapping type survives the save and read back.
        assertEquals(4, server.call("GET", "/outputs/out", null, 200).get("mappings").get(0).get("type").asInt());
        for (String path : new String[] {"/inputs/in", "/outputs/out", "/lookups/lk", "/templates/input/tpl"}) {
            // Each object is deleted, and the GET that follows expects 404.
            server.call("DELETE", path, null, 204);
            server.call("GET", path, null, 404);
        }
    }

    @Test
    void connectionTypesDriversAndSettingsAnswer() throws Exception {
        assertEquals("org.postgresql.Driver", server.call("GET", "/connectiontypes/postgres", null, 200).get("jdbcDriverClass").asText());
        assertTrue(server.call("GET", "/drivers", null, 200).toString().contains("\"name\":\"postgres\",\"displayName\":\"PostgreSQL\",\"version\":\"42.7\",\"installed\":true"));
        assertEquals("true", server.call("GET", "/drivers/is-driver-installed?connectionType=postgres", null, 200).asText());
        // This PUT answers 204 with no body; the GET below shows the retry count was stored.
        server.call("PUT", "/http-event-collector", "{\"maxRetryWhenHecUnavailable\":5,\"maxHecContentLength\":1000,"
                + "\"hecUris\":[],\"hecToken\":[]}", 204);
        assertEquals(5, server.call("GET", "/http-event-collector", null, 200).get("maxRetryWhenHecUnavailable").asInt());
        server.call("PUT", "/loglevel", "[{\"logger\":\"com.splunk.dbx\",\"level\":\"DEBUG\"}]", 200);
        assertEquals(3, server.call("GET", "/roles", null, 200).size());
        assertTrue(server.call("GET", "/timezones", null, 200).size() > 100);
        // With every saved connection valid, severity_level stays 0.
        assertEquals(0, server.call("GET", "/health_check/connections", null, 200).get("severity_level").asInt());
        assertEquals("RUNNING", server.call("GET", "/taskserver", null, 200).get("status").asText());
    }

    /** A loopback https server on a new self-signed certificate (alias tls, SAN IP 127.0.0.1) that keytool puts in {@code keystore}. */
    private static HttpsServer tlsServer(Path keystore) throws Exception {
        // keytool comes from the running JDK's java.home, and waitFor keeps the store from being
        // loaded before the child process has written it.
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore",
                keystore.toString(), "-storepass", new String(PASS), "-alias", "tls", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1").inheritIO().start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), PASS), PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; the server side needs only the
        // key managers.
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which callers read back through
        // getAddress().getPort().
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.start();
        return https;
    }

    private static String code(JsonNode error) {
        // Returns the code of the first entry in the errors array of an error response.
        return error.get("errors").get(0).get("code").asText();
    }

    private static String template(String name) {
        // A batch input template with a fixed query and no connection; only the name varies.
        return "{\"name\":\"" + name + "\",\"mode\":\"batch\",\"query\":\"select 1\",\"timestampType\":\"current\","
                + "\"interval\":\"60\",\"sourcetype\":\"rest\"}";
    }
}
