/*
 * Exposes REST endpoints under /outputs for listing, fetching, creating, updating and deleting
 * database output definitions, each delegated to OutputService. It also exposes a run endpoint
 * that executes one output asynchronously. The run endpoint suspends the HTTP response and arms a
 * timeout. It then asks SearchHeadClusterCaptainService whether this node may execute, passing
 * cluster configuration, server info and captain info read from the injected repositories. If
 * allowed, the job runs on the scheduled-job executor and resumes the response with its JobReport
 * or its exception; otherwise the response is resumed with 303.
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
import com.splunk.dbx.server.api.model.DbxOutput;
import com.splunk.dbx.server.api.service.conf.OutputService;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import io.dropwizard.validation.Validated;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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

@Path(value = "/outputs")
@Produces(MediaType.APPLICATION_JSON)
@SecurityScheme(
    type = SecuritySchemeType.APIKEY,
    paramName = "Authorization",
    bearerFormat = "Splunk"
)
@ApiResponses({
    @ApiResponse(responseCode = "401", description = "A valid session key is required")
})
@TraceId
public class OutputResource {

    public static final Logger logger = LoggerFactory.getLogger(OutputResource.class);

    private final OutputService outputService;
    // Runs triggered outputs off the request thread; the timeout below bounds how long the
    // suspended run response waits for them.
    private final ExecutorService scheduledJobExecutor;
    private final long scheduledJobExecutionTimeout;
    // When true, the captain service skips every cluster check and lets this node run outputs.
    private final boolean runningOnNoahWithCloudConf;
    private final ConfigurationRepository<SearchHeadClusterConf> searchHeadClusterConfRepository;
    private final ConfigurationRepository<ServerInfo> serverInfoRepository;
    private final ConfigurationRepository<SearchHeadClusterCaptainInfo> captainInfoRepository;

    @Inject
    public OutputResource(OutputService outputService,
                          @Named("scheduledJobExecutor") ExecutorService scheduledJobExecutor,
                          @Named("scheduledJobExecutionTimeout") long scheduledJobExecutionTimeout,
                          @Named("runningOnNoahWithCloudConf") boolean runningOnNoahWithCloudConf,
                          ConfigurationRepository<SearchHeadClusterConf> searchHeadClusterConfRepository,
                          ConfigurationRepository<ServerInfo> serverInfoRepository,
                          ConfigurationRepository<SearchHeadClusterCaptainInfo> captainInfoRepository) {
        this.outputService = outputService;
        this.scheduledJobExecutor = scheduledJobExecutor;
        this.scheduledJobExecutionTimeout = scheduledJobExecutionTimeout;
        this.runningOnNoahWithCloudConf = runningOnNoahWithCloudConf;
        this.searchHeadClusterConfRepository = searchHeadClusterConfRepository;
        this.serverInfoRepository = serverInfoRepository;
        this.captainInfoRepository = captainInfoRepository;
    }

    @GET
    @Operation(description = "Get database output list")
    public List<DbxOutput> getOutputList() {
        return outputService.list();
    }

    @GET
    @Path(value = "/{name}")
    @Operation(description = "Get a database output by name")
    public DbxOutput getOutputByName(@Parameter(description = "Name of the output", required = true)
                                     @PathParam(value = "name") String name)
        throws NotFoundException {

        return outputService.get(name);
    }

    // Validation runs both the Default and CreateChecks groups, whereas updateOutput validates
    // only the Default group, so CreateChecks constraints apply to creation alone.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Create a database output")
    public DbxOutput createOutput(@Parameter(description = "Content body", required = true)
                                  @Valid @Validated({Default.class, CreateChecks.class})
                                  DbxOutput output)
        throws UnresolvedDependencyException {
        return outputService.create(output);
    }

    // Returns nothing, so JAX-RS answers 204 No Content on success; a missing name or a locked
    // entity surfaces as the declared exceptions.
    @DELETE
    @Path(value = "/{name}")
    @Operation(
        description = "Delete a database output"
    )
    @ApiResponse(responseCode = "204", description = "Delete a database output")
    public void deleteOutputByName(
        @Parameter(description = "Name of the output", required = true)
        @PathParam(value = "name") String name)
        throws NotFoundException, EntityLockedException {

        outputService.delete(name);
    }

    @PUT
    @Path(value = "/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Modify a database output")
    public DbxOutput updateOutput(
        @Parameter(description = "Name of the output to update", required = true)
        @PathParam(value = "name") String name,
        @Parameter(description = "Output body", required = true) @Valid DbxOutput output)
        throws NotFoundException, EntityLockedException {
        return outputService.update(name, output);
    }

    @POST
    @Path(value = "/{name}/run")
    @Operation(description = "Run DB Output")
    public void runOutput(
        @Parameter(description = "Name of the output", required = true)
        @PathParam(value = "name") String name,
        @Suspended final AsyncResponse asyncResponse) {
        // If nothing has resumed the response before the timeout expires, the client receives 503
        // with a timeout message instead of the report.
        asyncResponse.setTimeoutHandler(asyncResponse1 -> asyncResponse1
            .resume(Response.status(Response.Status.SERVICE_UNAVAILABLE)
                .entity("Running DB Output timed out").build()));
        // The timeout is in milliseconds (scheduledJobExecutionTimeoutMs).
        asyncResponse.setTimeout(scheduledJobExecutionTimeout, TimeUnit.MILLISECONDS);
        // Absent configurations become null below; the captain service reads a null cluster conf
        // as not clustered and a null server info as permission to run.
        Optional<SearchHeadClusterConf> shcConfOptional = searchHeadClusterConfRepository.get(null);
        Optional<ServerInfo> serverInfoOptional = serverInfoRepository.get(null);
        // The key is "OUTPUT" followed by the output name; while a captain lookup for that key is
        // still in progress, a second request for the same output gets false and so the 303 below.
        // In a cluster the lookup retries up to 20 times, two seconds apart, so this request
        // thread can block about 40 seconds when no captain answers.
        if (SearchHeadClusterCaptainService.getInstance()
            .isExecutionEnabledOnCurrentNode("OUTPUT" + name, asyncResponse, shcConfOptional.orElse(null),
                runningOnNoahWithCloudConf, serverInfoOptional.orElse(null), captainInfoRepository)) {
            // The job runs on the executor so the request thread returns; the task is wrapped in
            // MdcTaskDecorator before submission.
            scheduledJobExecutor.submit(new MdcTaskDecorator(() -> {
                JobReport report;
                try {
                    report = outputService.runTask(name);
                } catch (Exception e) {
                    // A failing run resumes the response with the exception itself, leaving its
                    // mapping to JAX-RS exception handling, and returns so the report resume below
                    // is skipped.
                    asyncResponse.resume(e);
                    return;
                }
                asyncResponse.resume(report);
            }));
        } else {
            // Reached when another node is captain, or when the same output is already being
            // checked.
            asyncResponse.resume(Response.status(Response.Status.SEE_OTHER)
                .entity("Ignoring output request as other node is the captain").build());
        }
    }
}
