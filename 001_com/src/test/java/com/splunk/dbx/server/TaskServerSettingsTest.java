package com.splunk.dbx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.dropwizard.jetty.HttpConnectorFactory;
import io.dropwizard.server.DefaultServerFactory;
import io.dropwizard.setup.Bootstrap;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class TaskServerSettingsTest {

    @Test
    void shippedSettingsServeTheApiOnLoopbackWithDriversUnderSplunkHome() throws Exception {
        System.setProperty("SPLUNK_HOME", "/opt/host");
        TaskServer taskServer = new TaskServer(null, null, null);
        Bootstrap<TaskServerConfiguration> bootstrap = new Bootstrap<>(taskServer);
        taskServer.initialize(bootstrap);
        String file = Paths.get(getClass().getResource("/dbx_task_server.yml").toURI()).toString();

        TaskServerConfiguration configuration = bootstrap.getConfigurationFactoryFactory()
                .create(TaskServerConfiguration.class, bootstrap.getValidatorFactory().getValidator(),
                        bootstrap.getObjectMapper(), "dw")
                .build(bootstrap.getConfigurationSourceProvider(), file);

        DefaultServerFactory server = (DefaultServerFactory) configuration.getServerFactory();
        assertEquals("/api", server.getJerseyRootPath().orElse(null));
        assertEquals("127.0.0.1", ((HttpConnectorFactory) server.getApplicationConnectors().get(0)).getBindHost());
        assertEquals("/opt/host/etc/apps/splunk_app_db_connect/drivers", configuration.getDriversFolder());
    }
}
