/*
 * Runs each command's main class in a child java process, with the tests playing the host's search
 * process. setUp builds a temporary home holding the app's .conf files, an empty keystore, a
 * passphrase file and the PostgreSQL driver jar, then starts the host server there. setUp must
 * finish before any test, because the children read that config and query the tables it creates.
 * Each test writes a getinfo chunk and one execute chunk to the child's stdin (or, for the query
 * server, to its socket), closes that side and reads all output. It then checks the CSV tail or
 * FATAL messages, and some tests read the database back through sql.
 */
package com.splunk.dbx.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.dbx.crypto.AesGcmEncryptor;
import com.splunk.dbx.crypto.EncryptionManager;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.splunkclient.Namespace;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.HostStandIn;

/**
 * Each command's main in its own JVM, as the host runs it, against the host stand-in and the local
 * PostgreSQL.
 */
class CommandsMainTest {
    /**
     * The host is started with this key, and every getinfo and alert payload sends the same one.
     */
    private static final String KEY = "test-session-key";
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The field is static, so JUnit makes one directory for the whole class; the host and every
     * child process use it as their home.
     */
    @TempDir
    static Path home;
    private static HostStandIn host;

    @BeforeAll
    static void setUp() throws Exception {
        Path app = home.resolve("etc/apps").resolve(Namespace.APP_DBX);
        Path conf = Files.createDirectories(app.resolve("default"));
        Path drivers = Files.createDirectories(app.resolve("drivers"));
        // Copies the file the PostgreSQL Driver class was loaded from into the app's drivers
        // directory, so the commands can load the driver from there.
        Files.copy(Paths.get(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                drivers.resolve("postgresql.jar"));
        // The passphrase file that EncryptionManager uses below to encrypt the identity password;
        // the child processes need the same file to decrypt it.
        Path passphrase = Files.createDirectories(app.resolve("keystore")).resolve("identity.dat");
        Files.writeString(passphrase, "test-passphrase");
        // Loading from null gives an empty JKS store. Its password "changeme" is the
        // keystore_password the query server test sends.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        try (OutputStream out = Files.newOutputStream(app.resolve("keystore/default.jks"))) {
            keyStore.store(out, "changeme".toCharArray());
        }
        String password = new EncryptionManager(new AesGcmEncryptor(), passphrase).encrypt("postgres");
        // The URL template's placeholders are filled from the pg connection's host, port and
        // database.
        Files.writeString(conf.resolve("db_connection_types.conf"), "[postgres]\njdbcDriverClass = org.postgresql.Driver\n"
                + "jdbcUrlFormat = jdbc:postgresql://<host>:<port>/<database>\nserviceClass = com.splunk.dbx2.PostgresJDBC\n");
        Files.writeString(conf.resolve("db_connections.conf"), "[pg]\nconnection_type = postgres\nhost = 127.0.0.1\n"
                + "port = 5432\ndatabase = test\nidentity = pg\ndisabled = 0\n");
        Files.writeString(conf.resolve("identities.conf"), "[pg]\nusername = postgres\npassword = " + password + "\ndisabled = 0\n");
        // Both output stanzas share these settings: fields uid and uname map to columns id and
        // name, and rows with an existing id are updated rather than inserted, as the alert test
        // shows for row 1.
        String output = "connection = pg\ncustomized_mappings = uid:id,uname:name\nunique_key = id\nusing_upsert = 1\ndisabled = 0\n";
        Files.writeString(conf.resolve("db_outputs.conf"), "[out]\ntable_name = cmd_out\n" + output
                + "[alert]\ntable_name = cmd_alert\n" + output);
        host = HostStandIn.start(home, 0, KEY);
        // Dropping and recreating the tables gives every run the same rows. cmd_alert starts with
        // (1, 'old') so the upsert has a row to replace. The function opens a refcursor over ids
        // at or above its argument.
        sql("drop table if exists cmd_people, cmd_out, cmd_alert",
                "create table cmd_people(id int primary key, name text)",
                "insert into cmd_people values (1, 'ann'), (2, 'bob'), (3, 'cy')",
                "create table cmd_out(id int primary key, name text)",
                "create table cmd_alert(id int primary key, name text)",
                "insert into cmd_alert values (1, 'old')",
                "create or replace function cmd_people_from(min_id int) returns refcursor as $$ declare c refcursor; "
                        + "begin open c for select id, name from cmd_people where id >= min_id order by id; return c; end $$ "
                        + "language plpgsql");
    }

    @AfterAll
    static void tearDown() {
        host.close();
    }

    /**
     * Runs the statements in order on one connection. For each that returns a result set, it
     * collects "col1=col2" strings, so a query must select at least two columns.
     */
    private static List<String> sql(String... statements) throws Exception {
        Properties props = new Properties();
        props.setProperty("user", "postgres");
        List<String> rows = new ArrayList<>();
        try (Connection c = new org.postgresql.Driver().connect("jdbc:postgresql://127.0.0.1:5432/test", props);
             Statement st = c.createStatement()) {
            for (String s : statements) {
                if (st.execute(s)) {
                    try (ResultSet rs = st.getResultSet()) {
                        while (rs.next()) {
                            rows.add(rs.getString(1) + "=" + rs.getString(2));
                        }
                    }
                }
            }
        }
        return rows;
    }

    /**
     * The header counts UTF-8 bytes, not characters. For example, meta {"a":1} with an empty body
     * gives "chunked 1.0,7,0\n{\"a\":1}".
     */
    private static String chunk(Map<String, Object> meta, String body) throws IOException {
        String json = JSON.writeValueAsString(meta);
        return String.format("chunked 1.0,%d,%d\n", json.getBytes(StandardCharsets.UTF_8).length,
                body.getBytes(StandardCharsets.UTF_8).length) + json + body;
    }

    /** What the host's search process writes: getinfo with the args, then one execute chunk. */
    private static byte[] search(String csv, String... args) throws IOException {
        // args and raw_args carry the same words, and splunkd_uri points the command at the host's
        // actual port.
        Map<String, Object> info = Map.of("args", List.of(args), "raw_args", List.of(args),
                "splunkd_uri", "http://127.0.0.1:" + host.port(), "session_key", KEY, "username", "admin",
                "maxresultrows", 50000);
        // The getinfo chunk has an empty body, and the execute chunk carries the CSV with finished
        // true, so it is the only data chunk.
        return (chunk(Map.of("action", "getinfo", "preview", false, "searchinfo", info), "")
                + chunk(Map.of("action", "execute", "finished", true), csv)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Uses the same java binary and classpath as the test JVM and puts jvmOptions before -cp so
     * they apply to the JVM. stderr is inherited, so child errors appear in the test output.
     */
    private static Process start(Class<?> main, String... jvmOptions) throws IOException {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), main.getName()));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("SPLUNK_HOME", home.toString());
        return builder.start();
    }

    /**
     * Closing endOfRequest tells the other side the input has ended; readAllBytes then returns
     * only once the child closes its output. For a socket the caller passes shutdownOutput, so the
     * read side stays open.
     */
    private static String exchange(InputStream in, OutputStream out, byte[] request, Closeable endOfRequest)
            throws IOException {
        out.write(request);
        out.flush();
        endOfRequest.close();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String run(Class<?> main, byte[] stdin) throws Exception {
        Process process = start(main);
        String stdout = exchange(process.getInputStream(), process.getOutputStream(), stdin,
                process.getOutputStream());
        // By now stdout has ended; the test still fails if the process does not exit within 60
        // seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return stdout;
    }

    @Test
    void dbxqueryReturnsRowsOfQueriesWithParametersAndOfAStoredProcedure() throws Exception {
        // The params "1,bob" bind to the two placeholders in order, so bob is excluded. Each
        // column in the output is followed by an empty __mv_ column.
        assertTrue(run(DbxQueryCommand.class, search("", "connection=pg",
                "query=select id, name from cmd_people where id >= ? and name <> ? order by id", "params=1,bob"))
                .endsWith("{\"finished\":true}id,__mv_id,name,__mv_name\r\n1,,ann,\r\n3,,cy,\r\n"));
        // The row comes back only if the string parameter is compared as a timestamp earlier than
        // 2000-01-02.
        assertTrue(run(DbxQueryCommand.class, search("", "connection=pg",
                "query=select id from cmd_people where id = 1 and ? < timestamp '2000-01-02'", "params=2000-01-01 00:00:00 UTC"))
                .endsWith("id,__mv_id\r\n1,\r\n"));
        // A call escape with a return placeholder: the refcursor the function returns for min_id 2
        // becomes the output rows.
        assertTrue(run(DbxQueryCommand.class, search("", "connection=pg", "procedure={? = call cmd_people_from(?)}",
                "params=2")).endsWith("id,__mv_id,name,__mv_name\r\n2,,bob,\r\n3,,cy,\r\n"));
    }

    @Test
    void dbxqueryOptionAndConnectionErrorsReachTheHostAsFatalMessages() throws Exception {
        assertTrue(run(DbxQueryCommand.class, search("", "connection=nope", "query=select 1"))
                .contains("[\"FATAL\",\"com.splunk.dbx.exception.NotFoundException: The connection nope was not found.\"]"));
        // Giving both query and procedure is reported with the conflict message.
        assertTrue(run(DbxQueryCommand.class, search("", "connection=pg", "query=select 1", "procedure={call p()}"))
                .contains("[\"FATAL\",\"" + MessageEnum.DBXCMD_QUERY_CONFLICT_PARAM_ERROR.getLocalizedMessage() + "\"]"));
        // The paramstype given here is reported with the type mismatch message for this query.
        assertTrue(run(DbxQueryCommand.class, search("", "connection=pg", "query=select ?", "paramstype=4"))
                .contains("[\"FATAL\",\"" + MessageEnum.DBXCMD_QUERY_PARAMSTYPE_MISMATCH_ERROR.getLocalizedMessage() + "\"]"));
    }

    @Test
    void dbxlookupAddsColumnsToRecordsByKey() throws Exception {
        // "id AS uid" matches column id to record field uid, and "name AS uname" adds column name
        // as uname. Record 9 has no match, so it keeps its fields and gets an empty uname, in its
        // original order.
        assertTrue(run(DbxLookupCommand.class, search("uid,other\r\n1,x\r\n3,y\r\n9,z\r\n", "connection=pg",
                "query=select id, name from cmd_people", "id", "AS", "uid", "OUTPUT", "name", "AS", "uname"))
                .endsWith("uid,__mv_uid,other,__mv_other,uname,__mv_uname\r\n1,,x,,ann,\r\n3,,y,,cy,\r\n9,,z,,,\r\n"));
    }

    @Test
    void dbxoutputWritesRecordsIntoTheTableAndPassesThemOn() throws Exception {
        // Records come back unchanged; "b b" is CSV-quoted both in and out, and the mapping stores
        // uid and uname into id and name.
        assertTrue(run(DbxOutputCommand.class, search("uid,uname\r\n1,ann\r\n2,\"b b\"\r\n", "output=out"))
                .endsWith("uid,__mv_uid,uname,__mv_uname\r\n1,,ann,\r\n2,,\"b b\",\r\n"));
        assertEquals(List.of("1=ann", "2=b b"), sql("select id, name from cmd_out order by id"));
    }

    @Test
    void alertActionUpsertsItsResultsFileIntoTheTable() throws Exception {
        // A gzipped CSV with LF line endings; row 1 replaces the seeded 'old' by id, and row 2 is
        // inserted.
        Path results = home.resolve("results.csv.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(results))) {
            out.write("uid,uname\n1,new\n2,two\n".getBytes(StandardCharsets.UTF_8));
        }
        // The alert action reads this JSON from stdin; output_name picks the [alert] stanza of
        // db_outputs.conf.
        String payload = JSON.writeValueAsString(Map.of("server_uri", "http://127.0.0.1:" + host.port(),
                "session_key", KEY, "owner", "admin", "results_file", results.toString(),
                "configuration", Map.of("output_name", "alert")));
        // Only the table is checked, not the process output.
        run(DbxAlertOutput.class, payload.getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("1=new", "2=two"), sql("select id, name from cmd_alert order by id"));
    }

    @Test
    void queryServerAnswersDbxqueryOnItsSocket() throws Exception {
        // Binding port 0 and closing the socket gives a port number that is then handed to the
        // server as -Dport.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = start(DbxQueryServerStart.class, "-Dport=" + port);
        try {
            String config = Paths.get(getClass().getResource("/dbxquery_server.yml").toURI()).toString();
            server.getOutputStream().write(("<input><server_uri>http://127.0.0.1:" + host.port() + "</server_uri><session_key>"
                    + KEY + "</session_key><configuration><stanza name=\"dbxquery://default\"><param name=\"config_file\">"
                    + config + "</param><param name=\"keystore_password\">changeme</param></stanza></configuration></input>")
                    .getBytes(StandardCharsets.UTF_8));
            server.getOutputStream().close();
            Socket socket = null;
            // Retries every 200 ms. The assertion ends the wait after 60 seconds or as soon as the
            // server process has exited.
            for (long end = System.currentTimeMillis() + 60_000; socket == null; Thread.sleep(200)) {
                try {
                    socket = new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (IOException notYet) {
                    assertTrue(System.currentTimeMillis() < end && server.isAlive(), "query server did not start");
                }
            }
            try (Socket s = socket) {
                // Sends the same chunk pair a child would read on stdin, and expects the same CSV
                // framing back.
                assertTrue(exchange(s.getInputStream(), s.getOutputStream(),
                        search("", "connection=pg", "query=select id, name from cmd_people where id = ?", "params=2"),
                        s::shutdownOutput)
                        .endsWith("id,__mv_id,name,__mv_name\r\n2,,bob,\r\n"));
            }
        } finally {
            // Runs in finally so the server does not outlive the test when an assertion fails.
            server.destroy();
        }
    }
}
