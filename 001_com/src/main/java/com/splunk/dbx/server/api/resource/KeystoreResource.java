/*
 * Updates the keystore password over REST and then asks the task server to stop. The password is
 * saved synchronously through KeystoreService. The stop request is submitted to an injected
 * executor, so the PUT returns 204 without waiting for the stop to finish.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.server.TaskServer;
import com.splunk.dbx.server.api.model.Keystore;
import com.splunk.dbx.server.api.service.conf.KeystoreService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/keystore")
@Produces(MediaType.APPLICATION_JSON)
@SecurityScheme(type = SecuritySchemeType.APIKEY, paramName = "Authorization", bearerFormat = "Splunk")
@ApiResponses({@ApiResponse(responseCode = "401", description = "A valid session key is required")})
public class KeystoreResource {

    public static final Logger logger = LoggerFactory.getLogger(KeystoreResource.class);
    // Runs the task server stop request off the request thread.
    private final ExecutorService executorService;
    private final TaskServer taskServer;
    private final KeystoreService keystoreService;

    @Inject
    public KeystoreResource(@Named("singleThreadExecutor") ExecutorService executorService, TaskServer taskServer, KeystoreService keystoreService) {
        this.executorService = executorService;
        this.taskServer = taskServer;
        this.keystoreService = keystoreService;
    }

    @PUT
    @Operation(description = "update keystore password")
    @ApiResponse(responseCode = "204")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateKeystorePassword(@io.swagger.v3.oas.annotations.Parameter(description = "password", required = true) @Valid Keystore keystore) {
        // The password is written before the stop is queued, so if the update throws, the
        // exception leaves the method and no stop is submitted.
        keystoreService.updatePassword(keystore.getPassword());
        executorService.submit(() -> {
            try {
                // Failures from stop are only logged under
                // action=task_server_stop_process_interrupted. The caller has already received its
                // response and never sees them.
                taskServer.stop(0);
            } catch (Exception e) {
                logger.error("action=task_server_stop_process_interrupted", e);
            }
        });
    }
}
