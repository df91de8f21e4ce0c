/*
 * Exposes database inputs over REST under /inputs. It can list, read, create, modify and delete
 * input definitions, save and load their checkpoints, and run an input on demand. Every CRUD and
 * checkpoint call goes straight to InputService, and its not-found, locked and
 * unresolved-dependency exceptions propagate to the JAX-RS layer. The run endpoint is the only
 * asynchronous one. It asks the search head cluster captain service whether this node may execute,
 * then runs the task on the scheduled-job executor and completes the suspended response with a
 * report, an exception, a timeout status or a redirect status.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.exception.EntityLockedException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.logging.MdcTaskDecorator;
import com.splunk.dbx.logging.TraceId;
import com.splunk.dbx.model.conf.SearchHeadClusterCaptainInfo;
import com.splunk.dbx.model.conf.SearchHeadClusterConf;
import com.splunk.dbx.model.conf.ServerInfo;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.server.api.model.DbxInput;
import com.splunk.dbx.server.api.service.conf.InputService;
import com.splunk.dbx.server.task.Checkpoint;
import com.splunk.dbx.server.task.DefaultCheckpoint;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import io.dropwizard.validation.Validated;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.validation.Valid;
import javax.validation.groups.Default;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.easybatch.core.job.JobReport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/inputs")
@Produces(MediaType.APPLICATION_JSON)
@SecurityScheme(type = SecuritySchemeType.APIKEY, paramName = "Authorization", bearerFormat = "Splunk")
@ApiResponses({@ApiResponse(responseCode = "401", description = "A valid session key is required")})
@TraceId
public class InputResource {

    public static final Logger logger = LoggerFactory.getLogger(InputResource.class);

    private final InputService inputService;
    private final ExecutorService scheduledJobExecutor;
    // Upper bound in milliseconds for how long runInput keeps the client's response suspended
    // before the timeout handler answers 503.
    private final long scheduledJobExecutionTimeout;
    // Flag passed unchanged to the captain check in runInput.
    private final boolean runningOnNoahWithCloudConf;
    // These three repositories supply the cluster configuration, server details and captain info
    // that the captain check in runInput uses to decide whether this node may run an input.
    private final ConfigurationRepository<SearchHeadClusterConf> searchHeadClusterConfRepository;
    private final ConfigurationRepository<ServerInfo> serverInfoRepository;
    private final ConfigurationRepository<SearchHeadClusterCaptainInfo> captainInfoRepository;

    @Inject
    public InputResource(InputService inputService,
                         @Named("scheduledJobExecutor") ExecutorService scheduledJobExecutor,
                         @Named("scheduledJobExecutionTimeout") long scheduledJobExecutionTimeout,
                         @Named("runningOnNoahWithCloudConf") boolean runningOnNoahWithCloudConf,
                         ConfigurationRepository<SearchHeadClusterConf> searchHeadClusterConfRepository,
                         ConfigurationRepository<ServerInfo> serverInfoRepository,
                         ConfigurationRepository<SearchHeadClusterCaptainInfo> captainInfoRepository) {
        this.inputService = inputService;
        this.scheduledJobExecutor = scheduledJobExecutor;
        this.scheduledJobExecutionTimeout = scheduledJobExecutionTimeout;
        this.runningOnNoahWithCloudConf = runningOnNoahWithCloudConf;
        this.searchHeadClusterConfRepository = searchHeadClusterConfRepository;
        this.serverInfoRepository = serverInfoRepository;
        this.captainInfoRepository = captainInfoRepository;
    }

    @GET
    @Operation(description = "Get database input list")
    public List<DbxInput> getInputList() {
        return inputService.list();
    }

    @PUT
    @Path("/{name}/checkpoint")
    @Operation(description = "Save checkpoint value for a given input", tags = {"Checkpoint"})
    public Checkpoint saveCheckpoint(@PathParam("name") String inputName,
                                     DefaultCheckpoint checkpoint) throws NotFoundException {
        // Tabs, carriage returns and line feeds in the path name become underscores before the
        // call, so "sales\ninput" reaches the service as "sales_input". The checkpoint body is
        // passed through as received.
        return inputService.saveCheckpoint(inputName.replaceAll("[\n\r\t]", "_"), checkpoint);
    }

    @GET
    @Path("/{name}/checkpoint")
    @Operation(description = "Load checkpoint value for a given database input", tags = {"Checkpoint"})
    public Checkpoint loadCheckpoint(@PathParam("name") String inputName) throws NotFoundException {
        // Uses the same character replacement as saveCheckpoint, so both endpoints resolve an
        // identical path name to the same input.
        return inputService.loadCheckpoint(inputName.replaceAll("[\n\r\t]", "_"));
    }

    @DELETE
    @Path("/{name}")
    @Operation(description = "Delete a database input")
    @ApiResponse(responseCode = "204")
    public void deleteInputByName(@io.swagger.v3.oas.annotations.Parameter(description = "Name of the input", required = true) @PathParam("name") String name) throws NotFoundException, EntityLockedException {
        // NotFoundException or EntityLockedException from the service propagate. On success
        // nothing is returned, which is documented as 204.
        inputService.delete(name);
    }

    @PUT
    @Path("/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Modify a database input")
    public DbxInput updateInput(@io.swagger.v3.oas.annotations.Parameter(description = "Name of the input to update", required = true) @PathParam("name") String name,
                                @io.swagger.v3.oas.annotations.Parameter(description = "Input body", required = true) @Valid DbxInput input) throws NotFoundException, EntityLockedException {
        // The path name selects the input to modify and is passed as received, without the
        // character replacement the checkpoint endpoints apply. @Valid checks the body with the
        // default group only.
        return inputService.update(name, input);
    }

    @GET
    @Path("/{name}")
    @Operation(description = "Get a database input")
    public DbxInput getInput(@io.swagger.v3.oas.annotations.Parameter(description = "Name of the input", required = true) @PathParam("name") String name) throws NotFoundException {
        return inputService.get(name);
    }

    @POST
    @Operation(description = "Create a database input")
    public DbxInput createInput(@io.swagger.v3.oas.annotations.Parameter(description = "Input body", required = true) @Valid @Validated({Default.class, CreateChecks.class}) DbxInput input) throws UnresolvedDependencyException {
        // The body must pass both the Default group and CreateChecks, so constraints reserved for
        // creation apply here but not in updateInput.
        return inputService.create(input);
    }

    @POST
    @Path("/{name}/run")
    @Operation(description = "Run DB Input")
    public void runInput(@io.swagger.v3.oas.annotations.Parameter(description = "Name of the input", required = true) @PathParam("name") String name, @Suspended final AsyncResponse asyncResponse) {
        // The handler is set before the timeout starts, so a run that exceeds
        // scheduledJobExecutionTimeout answers 503 with a text message. The handler only resumes
        // the response and does not cancel the submitted job.
        asyncResponse.setTimeoutHandler(r -> r.resume(Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("Running DB Input timed out").build()));
        // The timeout is counted in milliseconds (scheduledJobExecutionTimeoutMs).
        asyncResponse.setTimeout(scheduledJobExecutionTimeout, TimeUnit.MILLISECONDS);
        // Both repositories are queried with a null key. An absent value is passed to the captain
        // check as null through orElse(null).
        Optional<SearchHeadClusterConf> shcConfOptional = searchHeadClusterConfRepository.get(null);
        Optional<ServerInfo> serverInfoOptional = serverInfoRepository.get(null);

        // The check is keyed by "INPUT" followed by the name, so input "sales" uses "INPUTsales".
        // It also receives the suspended response itself.
        if (SearchHeadClusterCaptainService.getInstance().isExecutionEnabledOnCurrentNode("INPUT" + name, asyncResponse, shcConfOptional.orElse(null), runningOnNoahWithCloudConf, serverInfoOptional.orElse(null), captainInfoRepository)) {
            // The job is submitted wrapped in MdcTaskDecorator, so the request thread returns at
            // once and the response stays suspended until one of the resume calls.
            scheduledJobExecutor.submit(new MdcTaskDecorator(() -> {
                final JobReport report;
                try {
                    report = inputService.runTask(name);
                } catch (Exception e) {
                    // Any exception from runTask is handed to resume so the JAX-RS exception
                    // mapping builds the error response. The return skips the success resume.
                    asyncResponse.resume(e);
                    return;
                }
                // If the timeout handler already answered, this resume does not take effect and
                // returns false.
                asyncResponse.resume(report);
            }));
        } else {
            // When this node may not execute, the client gets 303 See Other with a message, and no
            // job is submitted.
            asyncResponse.resume(Response.status(Response.Status.SEE_OTHER).entity("Ignoring input request as other node is the captain").build());
        }
    }
}
