/*
 * One task server and two secret sources are started once and shared by both tests. The JSON files
 * written in start seed VaultStandIn and CyberArkStandIn. The first test later rewrites these
 * files to change secrets, then polls the password stored for each identity until a sync picks up
 * the change. hashiCorp and cyberArk build the identity request bodies, and storedPassword reads
 * back what the server saved under the shared home.
 */
package com.splunk.dbx.server.secretsmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.dbx.server.TaskServerHarness;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cyberark.CyberArkStandIn;
import standin.vault.VaultStandIn;

/**
 * Identities of the secrets-manager types created through the REST API against the Vault and CyberArk stand-ins.
 */
class SecretsManagerIdentitiesTest {

    @TempDir
    static Path home;
    @TempDir
    static Path secrets;

    static Path vaultFile;
    static Path cyberArkFile;
    static VaultStandIn vault;
    static CyberArkStandIn cyberArk;
    static TaskServerHarness server;

    @BeforeAll
    static void start() throws Exception {
        // Approle "role-1" logs in with "secret-1". A password sits in a KV v1 engine at "secret",
        // a KV v2 engine at "kv", and a database role "pg-role". Each of these ends in "-a" so
        // that one replace can move all three to "-b".
        vaultFile = Files.writeString(secrets.resolve("vault.json"), "{\"auth\": {\"approle\": {\"role-1\": \"secret-1\"}},"
                + " \"kv\": {\"secret\": {\"pg\": {\"password\": \"kv1-a\"}}}, \"kv-v2\": {\"kv\": {\"pg\": {\"password\": \"kv2-a\"}}},"
                + " \"database\": {\"database\": {\"pg-role\": {\"username\": \"postgres\", \"password\": \"db-a\"}}}}");
        // Application "dbx" may read safe "safe", whose account "pg" holds password "ca-a".
        cyberArkFile = Files.writeString(secrets.resolve("cyberark.json"), "{\"applications\": {\"dbx\": [\"safe\"]},"
                + " \"safes\": {\"safe\": {\"pg\": {\"username\": \"postgres\", \"password\": \"ca-a\"}}}}");
        vault = VaultStandIn.start(0, vaultFile);
        cyberArk = CyberArkStandIn.start(0, cyberArkFile);
        server = TaskServerHarness.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        vault.close();
        cyberArk.close();
    }

    @Test
    void eachTypeGetsItsPasswordAndFollowsTheSecretAtTheNextSync() throws Exception {
        // ca first, while the one sync thread is idle, so that its first sync runs before the secrets change
        assertEquals(200, server.send("POST", "/identities", cyberArk("ca", 3600)).statusCode());
        // kv1, kv2 and db sync at frequency 1 while ca uses 3600, so only the first three are
        // expected to follow a secret change before ca's next sync.
        assertEquals(200, createHashiCorp("kv1", 1, "\"KEY_VALUE_V1\", \"hashiCorpSecretsEnginePath\": \"secret\","
                + " \"hashiCorpSecretPath\": \"pg\", \"hashiCorpKeyName\": \"password\"").statusCode());
        assertEquals(200, createHashiCorp("kv2", 1, "\"KEY_VALUE_V2\", \"hashiCorpSecretsEnginePath\": \"kv\","
                + " \"hashiCorpSecretPath\": \"pg\", \"hashiCorpKeyName\": \"password\"").statusCode());
        assertEquals(200, createHashiCorp("db", 1, "\"DATABASES\", \"hashiCorpSecretsEnginePath\": \"database\","
                + " \"hashiCorpRoleName\": \"pg-role\"").statusCode());
        // Creation fetches the secret at once, so each stored password already matches its "-a"
        // value right after the 200.
        assertEquals("kv1-a", storedPassword("kv1"));
        assertEquals("kv2-a", storedPassword("kv2"));
        assertEquals("db-a", storedPassword("db"));
        assertEquals("ca-a", storedPassword("ca"));

        // Replacing -a" touches only kv1-a, kv2-a and db-a; "role-1" and "secret-1" do not end
        // that way, so the login credentials stay valid.
        Files.writeString(vaultFile, Files.readString(vaultFile).replace("-a\"", "-b\""));
        Files.writeString(cyberArkFile, Files.readString(cyberArkFile).replace("ca-a", "ca-b"));
        awaitStoredPassword("kv1", "kv1-b");
        awaitStoredPassword("kv2", "kv2-b");
        awaitStoredPassword("db", "db-b");
        // ca keeps "ca-a" because its 3600 frequency has not come round yet.
        assertEquals("ca-a", storedPassword("ca"));

        // the update takes the new secret and schedules the identity at its new frequency
        assertEquals(200, server.send("PUT", "/identities/ca", cyberArk("ca", 1)).statusCode());
        // The PUT itself is expected to fetch "ca-b" straight away, before any sync.
        assertEquals("ca-b", storedPassword("ca"));
        Files.writeString(cyberArkFile, Files.readString(cyberArkFile).replace("ca-b", "ca-c"));
        awaitStoredPassword("ca", "ca-c");
    }

    @Test
    void refusedCredentialsAndMissingSecretsAreReportedAndNothingIsStored() throws Exception {
        // Swapping "secret-1" for "nope" in the body breaks the approle login, and the error text
        // must reach the response body.
        HttpResponse<String> refused = server.send("POST", "/identities", hashiCorp("wrong", 60, "\"DATABASES\","
                + " \"hashiCorpSecretsEnginePath\": \"database\", \"hashiCorpRoleName\": \"pg-role\"").replace("secret-1", "nope"));
        assertTrue(refused.statusCode() >= 400 && refused.body().contains("refused the role id or secret id"), refused.body());
        // kv/pg holds only "password", so asking for key "user" must fail.
        HttpResponse<String> noKey = createHashiCorp("nokey", 60, "\"KEY_VALUE_V2\", \"hashiCorpSecretsEnginePath\": \"kv\","
                + " \"hashiCorpSecretPath\": \"pg\", \"hashiCorpKeyName\": \"user\"");
        assertTrue(noKey.statusCode() >= 400 && noKey.body().contains("key name was not found"), noKey.body());
        // Only the object field contains "pg" in quotes, so this replace asks for account "other",
        // which the safe lacks.
        HttpResponse<String> noAccount = server.send("POST", "/identities", cyberArk("noaccount", 60).replace("\"pg\"", "\"other\""));
        assertTrue(noAccount.statusCode() >= 400 && noAccount.body().contains("account was not found"), noAccount.body());
        // 404 for "wrong" shows the refused create left no identity behind.
        assertEquals(404, server.send("GET", "/identities/wrong", null).statusCode());
    }

    private static HttpResponse<String> createHashiCorp(String name, int syncFrequency, String engine) throws Exception {
        return server.send("POST", "/identities", hashiCorp(name, syncFrequency, engine));
    }

    private static String hashiCorp(String name, int syncFrequency, String engine) {
        // engine is spliced in as raw JSON after hashiCorpSecretsEngine, so callers pass a quoted
        // engine name followed by the further engine fields.
        return "{\"name\": \"" + name + "\", \"identityType\": \"hashicorp\", \"username\": \"postgres\", \"protocolType\": \"http\","
                + " \"url\": \"127.0.0.1\", \"port\": " + vault.port() + ", \"hashiCorpAuthMethodPath\": \"approle\","
                + " \"hashiCorpRoleId\": \"role-1\", \"hashiCorpSecretId\": \"secret-1\", \"syncFrequency\": " + syncFrequency
                + ", \"hashiCorpSecretsEngine\": " + engine + "}";
    }

    private static String cyberArk(String name, int syncFrequency) {
        // Points at the CyberArk port and asks, as application "dbx", for object "pg" in safe
        // "safe".
        return "{\"name\": \"" + name + "\", \"identityType\": \"cyberark\", \"username\": \"postgres\", \"protocolType\": \"http\","
                + " \"url\": \"127.0.0.1\", \"port\": " + cyberArk.port() + ", \"appId\": \"dbx\", \"safe\": \"safe\", \"object\": \"pg\","
                + " \"syncFrequency\": " + syncFrequency + "}";
    }

    private static String storedPassword(String name) throws Exception {
        return server.storedPassword(home, name);
    }

    private static void awaitStoredPassword(String name, String expected) throws Exception {
        // Polls up to 100 times, 100 ms apart (about 10 seconds), then asserts once more so a
        // timeout fails showing both values.
        for (int i = 0; i < 100 && !expected.equals(storedPassword(name)); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, storedPassword(name));
    }
}
