/*
 * Reads and replaces the HTTP Event Collector settings under /http-event-collector through
 * HttpEventCollectorConfService. It builds each Response explicitly to choose the status code.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.logging.TraceId;
import com.splunk.dbx.server.api.model.HttpEventCollectorDto;
import com.splunk.dbx.server.api.service.conf.impl.HttpEventCollectorConfService;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/http-event-collector")
@Produces(MediaType.APPLICATION_JSON)
@TraceId
public class HttpEventCollectorResource {

    private final HttpEventCollectorConfService hecConfService;

    @Inject
    public HttpEventCollectorResource(HttpEventCollectorConfService hecConfService) {
        this.hecConfService = hecConfService;
    }

    @GET
    public Response getHec() {
        HttpEventCollectorDto hecDto = hecConfService.getConf();
        // Wraps the configuration DTO in an explicit 200 response.
        return Response.status(Response.Status.OK).entity(hecDto).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateHec(@Valid HttpEventCollectorDto hecDto) {
        // The body has already been bean-validated by the time updateConf runs.
        hecConfService.updateConf(hecDto);
        // On success the reply is 204 with no entity, so a client has to GET again to see the
        // stored settings.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

}
