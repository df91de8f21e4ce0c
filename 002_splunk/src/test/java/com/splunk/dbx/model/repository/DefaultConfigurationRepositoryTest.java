/*
 * Takes one connection through create, get, update and delete against a host started on an empty
 * temporary home, checking what get returns after each step. The steps depend on their order:
 * update and delete act on the stanza create made, and the final get must give an empty Optional.
 */
package com.splunk.dbx.model.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.Service;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.SharingScope;
import com.splunk.dbx.splunkclient.SplunkServiceBuilder;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.HostStandIn;

class DefaultConfigurationRepositoryTest {

    @TempDir
    Path splunkHome;

    @Test
    void createsReadsUpdatesAndDeletesAConnectionOnTheHost() throws Exception {
        try (HostStandIn host = HostStandIn.start(splunkHome, 0, "session-key")) {
            Service service = new SplunkServiceBuilder().withServerUrl(new URL("http://127.0.0.1:" + host.port()))
                    .withSessionKey("session-key").build();
            DefaultConfigurationRepository<ConnectionConf> repository = new DefaultConfigurationRepository<>(ConnectionConf.class, service);
            ConnectionConf conf = new ConnectionConf();
            conf.setName("pg local");
            conf.setConnectionType("postgres");
            conf.setHost("127.0.0.1");
            conf.setDefaultDatabase("test");
            // Global sharing with two read roles; the read back must keep both roles in the same
            // order.
            ACL acl = new ACL();
            acl.setSharing(SharingScope.global);
            acl.getPerms().setRead(List.of("admin", "power"));
            conf.setAcl(acl);
            repository.create(conf);

            ConnectionConf read = repository.get("pg local").orElseThrow();
            assertEquals("127.0.0.1", read.getHost());
            assertEquals(List.of("admin", "power"), read.getAcl().getPerms().getRead());

            // The same object is changed and passed to update, so only the database differs from
            // what create sent.
            conf.setDefaultDatabase("postgres");
            repository.update(conf);
            assertEquals("postgres", repository.get("pg local").orElseThrow().getDefaultDatabase());

            repository.delete("pg local");
            assertTrue(repository.get("pg local").isEmpty());
        }
    }
}
