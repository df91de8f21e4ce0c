/*
 * Serves /taskserver: a DELETE asks the task server to stop, and a GET reports JVM uptime, memory
 * and Java runtime properties. Stopping is handed to the injected single-thread executor, so the
 * response returns at once with WAIT_STOPPING while taskServer.stop runs in the background. Both
 * replies carry the injected server id.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.server.TaskServer;
import com.splunk.dbx.server.api.model.ServerStatus;

import io.swagger.v3.oas.annotations.Operation;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(value = "/taskserver")
@Produces(MediaType.APPLICATION_JSON)
public class TaskServerResource {

    private static final Logger logger = LoggerFactory.getLogger(TaskServerResource.class);

    /**
     * Runs the stop request so the HTTP call is not held open while the server waits for scheduled
     * jobs to finish.
     */
    private final ExecutorService executorService;
    private final TaskServer taskServer;
    private final String serverId;

    @Inject
    public TaskServerResource(
        @Named("singleThreadExecutor") ExecutorService executorService,
        TaskServer taskServer,
        @Named("serverId") String serverId) {
        this.executorService = executorService;
        this.taskServer = taskServer;
        this.serverId = serverId;
    }

    @DELETE
    @Operation(description = "stop the task server",
        summary = "Task server will stop after waiting all scheduled jobs to finish. "
            + "No new jobs will be scheduled.")
    public ServerStatus stopServer() {
        executorService.submit(() -> {
            try {
                taskServer.stop(0);
            } catch (Exception e) {
                // The caller has already been told WAIT_STOPPING, so a failure here can only be
                // logged.
                logger.error("action=task_server_stop_process_interrupted", e);
            }
        });

        return new ServerStatus().serverId(serverId)
            .status(ServerStatus.Status.WAIT_STOPPING)
            .message("task server is waiting to stop");
    }

    @GET
    @Operation(description = "Get server status")
    public ServerStatus getServerStatus() {
        final RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
        final String pname = mx.getName();
        // Uptime is in milliseconds since the JVM started.
        final long uptime = mx.getUptime();
        final Runtime runtime = Runtime.getRuntime();

        // Memory figures are in bytes: total is the heap currently reserved, max is the ceiling it
        // may grow to, and free is the unused part of total. For example, total 512 MiB with free
        // 200 MiB means about 312 MiB in use.
        final long mTotal = runtime.totalMemory();
        final long mMax = runtime.maxMemory();
        final long mFree = runtime.freeMemory();

        // Any of these properties may be null; HashMap accepts null values, so such keys are still
        // sent, with null.
        final String javaVendor = System.getProperty("java.vendor");
        final String javaVersion = System.getProperty("java.version");
        final String javaSpecificationVersion = System.getProperty("java.vm.specification.version");
        final String javaSpecificationVendor = System.getProperty("java.specification.vendor");
        final String javaVMName = System.getProperty("java.vm.name");

        // Every value is stored as a string so the info map keeps one uniform value type.
        Map<String, String> info = new HashMap<>();
        info.put("Uptime", String.valueOf(uptime));
        info.put("TotalMemory", String.valueOf(mTotal));
        info.put("MaxMemory", String.valueOf(mMax));
        info.put("FreeMemory", String.valueOf(mFree));
        info.put("ProcessName", pname);
        info.put("javaVendor", javaVendor);
        info.put("javaVersion", javaVersion);
        info.put("javaSpecificationVersion", javaSpecificationVersion);
        info.put("javaVMName", javaVMName);
        info.put("javaSpecificationVendor", javaSpecificationVendor);

        return new ServerStatus().serverId(serverId)
            .status(ServerStatus.Status.RUNNING)
            .message("task server is running")
            .info(info);
    }
}
