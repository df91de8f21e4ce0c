/*
 * Exposes database connections as a JSON REST API under /connections. It covers create, read,
 * update, delete and list for stored connections, status probes, browsing of catalog, schema,
 * table and column metadata, query result metadata, and fetching a server certificate. No handler
 * does any work beyond unpacking path, query or body values and making one delegating call.
 * Stored-connection CRUD goes to ConnectionService, and status and metadata go to
 * DatabaseMetadataService. The certificate route combines CertificateService with
 * CertificateMapper. The services arrive once through the injected constructor and sit in final
 * fields, so the only per-request state is the audit context set around the named status check.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.connector.resultset.ColumnMetadata;
import com.splunk.dbx.exception.EntityLockedException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.exception.UnresolvedDependencyException;
import com.splunk.dbx.logging.TraceId;
import com.splunk.dbx.server.api.mapper.CertificateMapper;
import com.splunk.dbx.server.api.model.CertificateDto;
import com.splunk.dbx.server.api.model.Connection;
import com.splunk.dbx.server.api.model.ConnectionStatus;
import com.splunk.dbx.server.api.model.QueryMetadataRequest;
import com.splunk.dbx.server.api.model.QueryMetadataResponse;
import com.splunk.dbx.server.api.service.conf.ConnectionService;
import com.splunk.dbx.server.api.service.conf.impl.CertificateService;
import com.splunk.dbx.server.api.service.database.DatabaseMetadataService;
import com.splunk.dbx.server.validation.groups.CreateChecks;

import io.dropwizard.validation.Validated;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.inject.Inject;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Database connection API.
 */
@Path("/connections")
@Produces(MediaType.APPLICATION_JSON)
@SecurityScheme(type = SecuritySchemeType.APIKEY, paramName = "Authorization", bearerFormat = "Splunk")
@ApiResponses({@ApiResponse(responseCode = "401", description = "A valid session key is required")})
@TraceId
public class ConnectionResource {

    // Collaborators set once by the constructor and never reassigned. Configuration CRUD uses
    // connectionService, live probing and metadata use databaseMetadataService, and the
    // certificate route pairs certificateService with certificateMapper.
    private final ConnectionService connectionService;
    private final DatabaseMetadataService databaseMetadataService;
    private final CertificateService certificateService;
    private final CertificateMapper certificateMapper;

    @Inject
    public ConnectionResource(ConnectionService connectionService,
                              DatabaseMetadataService databaseMetadataService,
                              CertificateService certificateService,
                              CertificateMapper certificateMapper) {
        this.connectionService = connectionService;
        this.databaseMetadataService = databaseMetadataService;
        this.certificateService = certificateService;
        this.certificateMapper = certificateMapper;
    }

    // Checks the status of a saved connection, addressed by name. Before the lookup, initMDC is
    // called with the "validation" tag and the connection name. The finally block calls clearMDC
    // whether the lookup returns or throws, so that audit context is not left behind after this
    // request.
    @GET
    @Path("/{name}/status")
    @Operation(description = "Check the status of a database connection")
    public ConnectionStatus getConnectionStatus(@Parameter(description = "Name of the connection")
                                                @PathParam("name") String connectionName) throws NotFoundException {
        AuditLogger.initMDC("validation", connectionName, null);
        try {
            return databaseMetadataService.getConnectionStatus(connectionName);
        } finally {
            AuditLogger.clearMDC();
        }
    }

    // Tests a connection described entirely in the request body, without needing a saved entity.
    // Unlike the name-based variant, it sets no audit context. The body carries no @Valid, so no
    // bean validation runs before the service call.
    @POST
    @Path("/status")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
            description = "Check the status of a temporary database connection",
            summary = "The connection to test must be sent in the request body")
    public ConnectionStatus getConnectionStatusOfEntity(@Parameter(description = "Connection entity")
                                                        Connection connection) {
        return databaseMetadataService.getConnectionStatus(connection);
    }

    // Returns the stored connection for the path name. A lookup miss can surface as the declared
    // NotFoundException from connectionService.get.
    @GET
    @Path("/{name}")
    @Operation(description = "Get a database connection")
    public Connection getConnectionByName(@Parameter(description = "Name of the connection", required = true)
                                          @PathParam("name") String name) throws NotFoundException {
        return connectionService.get(name);
    }

    // The body is validated against both the Default group and CreateChecks before this method
    // runs. Constraints that belong only to CreateChecks are therefore enforced on creation, but
    // not on the update route.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(method = "201", description = "Create a database connection")
    public Connection createConnection(@Parameter(description = "Connection body", required = true)
                                       @Valid @Validated({Default.class, CreateChecks.class})
                                       Connection connection) throws UnresolvedDependencyException {
        return connectionService.create(connection);
    }

    // The path name selects the connection to change. The body is validated with the Default group
    // only, so CreateChecks constraints are not applied on update.
    @PUT
    @Path("/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(description = "Modify a database connection")
    public Connection updateConnection(@Parameter(description = "Name of the connection to update", required = true)
                                       @PathParam("name") String name,
                                       @Parameter(description = "Connection body", required = true)
                                       @Valid Connection connection)
            throws NotFoundException, EntityLockedException {
        return connectionService.update(name, connection);
    }

    // Applies the same two validation groups as createConnection, but delegates to
    // createIgnoringCertificateProblems and declares no checked exceptions. Because it is a
    // literal sub-path, it does not clash with the POST on the collection root.
    @POST
    @Path("/save_ignoring_cert_issues")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(method = "201", description = "Create a database connection while ignoring issues with certificate")
    public Connection createConnectionIgnoringCertificateIssues(@Parameter(description = "Connection body", required = true)
                                                                @Valid @Validated({Default.class, CreateChecks.class})
                                                                Connection connection) {
        return connectionService.createIgnoringCertificateProblems(connection);
    }

    // Returns nothing, so the response has no body. The 204 annotation records that in the
    // generated API description.
    @DELETE
    @Path("/{name}")
    @Operation(description = "Delete a database connection")
    @ApiResponse(responseCode = "204")
    public void deleteConnectionByName(@Parameter(description = "Name of the connection", required = true)
                                       @PathParam("name") String name) throws NotFoundException, EntityLockedException {
        connectionService.delete(name);
    }

    // The metadata endpoints narrow step by step: catalogs per connection, schemas per catalog,
    // tables per catalog and schema, columns per table. A query parameter missing from the URL
    // arrives as null, because required = true only documents it and no @DefaultValue is set. Such
    // nulls reach the service unchanged.
    @GET
    @Path("/{name}/metadata/catalogs")
    @Operation(description = "Get database catalogs")
    public List<String> exploreConnectionCatalogs(@Parameter(description = "Name of the connection", required = true)
                                                  @PathParam("name") String name) {
        return databaseMetadataService.getCatalogMetadata(name);
    }

    @GET
    @Path("/{name}/metadata/schemas")
    @Operation(description = "Get database schemas")
    public List<String> exploreConnectionSchemas(@Parameter(description = "Name of the connection", required = true)
                                                 @PathParam("name") String name,
                                                 @Parameter(description = "Name of the catalog", required = true)
                                                 @QueryParam("catalog") String catalog) {
        return databaseMetadataService.getSchemaMetadata(name, catalog);
    }

    @GET
    @Path("/{name}/metadata/tables")
    @Operation(description = "Get database tables")
    public List<String> exploreConnectionTables(@Parameter(description = "Name of the connection", required = true)
                                                @PathParam("name") String name,
                                                @Parameter(description = "Name of the catalog", required = true)
                                                @QueryParam("catalog") String catalog,
                                                @Parameter(description = "Name of the schema", required = true)
                                                @QueryParam("schema") String schema) {
        return databaseMetadataService.getTableMetadata(name, catalog, schema);
    }

    @GET
    @Path("/{name}/metadata/columns")
    @Operation(description = "Get database tables")
    public List<ColumnMetadata> exploreConnectionColumns(@Parameter(description = "Name of the connection", required = true)
                                                         @PathParam("name") String name,
                                                         @Parameter(description = "Name of the catalog", required = true)
                                                         @QueryParam("catalog") String catalog,
                                                         @Parameter(description = "Name of the schema", required = true)
                                                         @QueryParam("schema") String schema,
                                                         @Parameter(description = "Name of the table", required = true)
                                                         @QueryParam("table") String table) {
        // The only metadata endpoint here that returns ColumnMetadata objects rather than plain
        // string names.
        return databaseMetadataService.getColumnMetadata(name, catalog, schema, table);
    }

    // Plain GET on the collection root, returning every connection the service lists.
    @GET
    @Operation(description = "Get connection entities")
    public List<Connection> getConnectionList() {
        return connectionService.list();
    }

    // Uses POST because the query text travels in the request body. The request's query and
    // checkpoint value are unpacked and passed, together with the connection name, as three
    // separate arguments.
    @POST
    @Path("/{name}/querymetadata")
    @Operation(description = "Get metadata of a query")
    public List<QueryMetadataResponse> getQueryMetadata(@Parameter(description = "Name of the connection", required = true)
                                                        @PathParam("name") String name,
                                                        @Parameter(description = "The query", required = true)
                                                        QueryMetadataRequest queryMetadataRequest) throws NotFoundException {
        return databaseMetadataService
                .getQueryMetadata(name,
                        queryMetadataRequest.getQuery(),
                        queryMetadataRequest.getCheckpointValue());
    }

    @GET
    @Path("/certificate/{host}/{port}")
    @Operation(description = "Acquire certificate for the provided host:port pair")
    public CertificateDto getDbCertificate(
        @Parameter(description = "Provided host") @PathParam("host") String host,
        @Parameter(description = "Provided port") @PathParam("port") String port) {
        // Host and port are taken as raw path strings, with the port left unparsed at this layer,
        // and passed straight to the certificate service.
        X509Certificate x509Certificate = certificateService.getCertificate(host, port);
        // The mapper turns the X509Certificate into a string, which is wrapped in a CertificateDto
        // so the response is a JSON object rather than bare text.
        return new CertificateDto(certificateMapper.x509CertificateToString(x509Certificate));
    }

}
