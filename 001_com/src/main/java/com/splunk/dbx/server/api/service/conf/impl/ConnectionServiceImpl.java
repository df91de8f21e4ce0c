/*
 * Manages connection configurations. It maps between the API Connection model and the stored
 * ConnectionConf, and keeps each SSL connection's certificate in a keystore under the connection's
 * name. Create paths first require that the named identity exists. Update runs identity,
 * connection-type, referencing-object and SSL-permission checks before validating and persisting.
 * Delete refuses while any input, output or lookup names the connection. Update and delete post
 * events on the EventBus after the repository write. Kerberos health is reported by inspecting
 * connection properties and the krb5.conf paths passed to the search commands and the alert
 * action.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import com.google.common.base.Objects;
import com.google.common.eventbus.EventBus;
import com.splunk.dbx.crypto.KeyStoreCertificateManager;
import com.splunk.dbx.exception.NotAuthorizedException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.message.MessageEnum;
import com.splunk.dbx.model.conf.AlertActionConf;
import com.splunk.dbx.model.conf.CommandConf;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.CurrentContext;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.mapper.ConnectionMapper;
import com.splunk.dbx.server.api.model.Connection;
import com.splunk.dbx.server.api.model.HealthStatus;
import com.splunk.dbx.server.api.service.conf.ConnectionService;
import com.splunk.dbx.server.api.service.conf.ConnectionTypeService;
import com.splunk.dbx.server.api.service.conf.InputService;
import com.splunk.dbx.server.api.service.conf.LookupService;
import com.splunk.dbx.server.api.service.conf.OutputService;
import com.splunk.dbx.server.api.service.event.DeleteConnectionEvent;
import com.splunk.dbx.server.api.service.event.UpdateConnectionEvent;
import com.splunk.dbx.server.exception.ConfInUseException;
import com.splunk.dbx.utils.Try;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.Validate;
import org.mapstruct.ap.internal.util.Strings;

@Slf4j
public class ConnectionServiceImpl implements ConnectionService {
    /**
     * Capability a caller needs in the current context to change SSL-related fields through
     * update.
     */
    private static final String DB_CONNECTION_EDIT_CONNECTION_SSL = "db_connect_edit_connection_ssl";
    /**
     * Matches a whole argument containing the krb5.conf system property; group 1 captures the path
     * up to the next whitespace. For example, "-Xmx1g -Djava.security.krb5.conf=/a/k.conf" yields
     * /a/k.conf.
     */
    private static final Pattern krb5ConfPattern = Pattern.compile(".*-Djava\\.security\\.krb5\\.conf=(\\S+).*");

    /**
     * Store of connection configurations; every read and write of connections in this class goes
     * through it.
     */
    @RequestScoped
    @Inject
    private ConfigurationRepository<ConnectionConf> repository;
    /**
     * Used to confirm that a connection's identity exists and, on update, that it is enabled.
     */
    @RequestScoped
    @Inject
    private ConfigurationRepository<IdentityConf> identityRepository;
    /**
     * Read with an empty name in checkSSLSettings to get the caller's capabilities.
     */
    @RequestScoped
    @Inject
    private ConfigurationRepository<CurrentContext> currentContextRepository;
    /**
     * Looked up by command name to read the JVM arguments of dbxquery, dbxoutput and dbxlookup.
     */
    @RequestScoped
    @Inject
    private ConfigurationRepository<CommandConf> commandRepository;
    /**
     * Looked up as alert_output for the alert action's arguments.
     */
    @RequestScoped
    @Inject
    private ConfigurationRepository<AlertActionConf> alertActionRepository;

    @Inject
    private ConnectionMapper mapper;
    /**
     * The input, output and lookup services are listed to find objects that reference a connection
     * before delete or disable.
     */
    @Inject
    private InputService inputService;
    @Inject
    private OutputService outputService;
    @Inject
    private LookupService lookupService;
    @Inject
    private ConnectionTypeService connectionTypeService;
    /**
     * Receives DeleteConnectionEvent and UpdateConnectionEvent only after the repository has
     * changed.
     */
    @Inject
    private EventBus eventBus;
    /**
     * Keystore access for SSL certificates, stored and removed under the connection name.
     */
    @Inject
    private KeyStoreCertificateManager certificateManager;

    /**
     * Entity type label passed to NotFoundException.
     */
    public static final String CONNECTION = "connection";

    @Override
    public List<Connection> list() {
        log.debug("action=get_dbx_connections");

        // Try.split separates failed loads from successful ones, and only the successes are
        // mapped. Failures are dropped here; getConfErrors reports failures from its own read with
        // ResolutionOptions.ALL.
        return Try.split(repository.all())
                .getRight()
                .stream()
                .map(mapper::connectionConfToConnection)
                .collect(Collectors.toList());
    }

    @Override
    public Connection get(String name) throws NotFoundException {
        log.debug("action=get_dbx_connection_by_name name={}", name);

        ConnectionConf connection = fetch(name);
        return mapper.connectionConfToConnection(connection);
    }

    /**
     * Shared lookup that turns a missing connection into NotFoundException naming the connection;
     * used by get, delete and checkSSLSettings.
     */
    private ConnectionConf fetch(String name) throws NotFoundException {
        return repository.get(name).orElseThrow(() -> new NotFoundException(name, CONNECTION));
    }

    @Override
    public Connection create(Connection connection) {
        log.debug("action=create_dbx_connection connection={}", connection);

        // A missing identity fails with HTTP 424 before the keystore is touched.
        validateIdentity(connection);
        // The certificate is added only when SSL is on and a non-empty certificate is supplied. A
        // keystore or parse failure aborts the create, so no configuration is stored.
        if (connection.isJdbcUseSSL() && !Strings.isEmpty(connection.getCertificate())) {
            try {
                certificateManager.addCertificateToKeyStore(connection.getName(), connection.getCertificate());
            } catch (KeyStoreException e) {
                log.error("action=create_connection name={} message=failed to add certificate to keystore", connection.getName());
                throw new WebApplicationException("Problem occurred while adding certificate to keystore");
            } catch (CertificateException e) {
                throw new WebApplicationException("Problem occurred while parsing certificate");
            }
        }

        // The returned object is mapped from what repository.create returns, not from the caller's
        // input.
        return mapper.connectionConfToConnection(repository.create(mapper.connectionToConnectionConf(connection)));
    }


    @Override
    public Connection createIgnoringCertificateProblems(Connection connection) {
        log.debug("action=create_dbx_connection_anyway connection={}", connection);

        validateIdentity(connection);
        if (connection.isJdbcUseSSL() && !Strings.isEmpty(connection.getCertificate())) {
            try {
                certificateManager.addCertificateToKeyStore(connection.getName(), connection.getCertificate());

            } catch (KeyStoreException | CertificateException e) {
                log.error("action=create_connection name={} message=failed to add certificate to keystore", connection.getName());
            }
        }

        return mapper.connectionConfToConnection(repository.create(mapper.connectionToConnectionConf(connection)));
    }

    @Override
    public void delete(String name) throws NotFoundException {
        log.debug("action=delete_dbx_connection name={}", name);

        // The existence check and the reference check both run before any keystore change, so a
        // connection that is in use keeps its certificate.
        ConnectionConf conf = fetch(name);
        if (isConnectionReferencedByOthers(name)) {
            throw new ConfInUseException(name);
        }

        // The certificate is removed before the repository entry. A keystore failure stops the
        // delete, leaving the configuration in place and posting no event.
        if (conf.isJdbcUseSSL()) {
            try {
                certificateManager.deleteCertificateFromKeyStore(conf.getName());
            } catch (KeyStoreException e) {
                log.error("action=delete_connection name={} message=failed to delete certificate to keystore", conf.getName());
                throw new RuntimeException(e);
            }
        }

        repository.delete(name);
        // Posted only after the repository delete succeeds; listeners get the configuration as it
        // was before deletion.
        eventBus.post(new DeleteConnectionEvent(conf));
    }

    @Override
    public Connection update(String name, Connection connection) throws NotFoundException {
        // Each dependency check throws NotAuthorizedException on failure, so nothing is written.
        checkIdentityDependency(connection);
        checkConnectionTypeDependency(connection);
        checkReferencedObjectDependency(connection);
        checkSSLSettings(connection);

        Validate.notNull(name, "Name must not be null");
        Validate.notNull(connection, "Connection must not be null");
        // Name and body must agree. For example, update("a", a connection named "b") throws
        // IllegalArgumentException, while a null name or connection throws NullPointerException
        // from Validate.notNull.
        Validate.isTrue(name.equals(connection.getName()), "Name argument must be equal to connection's name");
        log.debug("action=update_dbx_connection name={} connection={}", name, connection);

        ConnectionConf conf = mapper.connectionToConnectionConf(connection);
        // When SSL is on and a certificate is supplied, the old entry is deleted and the new one
        // added under the same name. Without a certificate, the keystore entry is left as it is.
        if (conf.isJdbcUseSSL() && !Strings.isEmpty(connection.getCertificate())) {
            try {
                certificateManager.deleteCertificateFromKeyStore(conf.getName());
                certificateManager.addCertificateToKeyStore(conf.getName(), conf.getCertificate());
            } catch (KeyStoreException e) {
                log.error("action=create_connection name={} message=failed to update certificate to keystore", conf.getName());
                throw new WebApplicationException("Problem occurred while adding certificate to keystore");
            } catch (CertificateException e) {
                throw new WebApplicationException("Problem occurred while parsing certificate");
            }
        }

        repository.update(conf);
        eventBus.post(new UpdateConnectionEvent(conf));

        // Returns the caller's object rather than a re-read from the repository, unlike create.
        return connection;
    }

    @Override
    public List<Exception> getConfErrors() {
        return Try.split(all()).getLeft();
    }

    public List<Try<ConnectionConf>> all() {
        return repository.all(ResolutionOptions.ALL);
    }

    @Override
    public List<Connection> getActiveConnectionsByIdentity(String identityName) {
        // Built on list(), so connections that failed to load are never returned. Disabled
        // connections are dropped, and identity names are compared exactly, case-sensitively.
        return list().stream()
                .filter(connection -> !connection.getDisabled())
                .filter(connection -> connection.getIdentityName().equals(identityName))
                .collect(Collectors.toList());
    }

    /**
     * Callers with the SSL capability may change anything; others are rejected when
     * isSSLRelatedFieldsUpdated reports a change. If the current context is absent, the update is
     * refused as not authorized. The old configuration is fetched by the incoming connection's
     * name, so a missing connection raises NotFoundException here.
     */
    void checkSSLSettings(Connection connection) throws NotFoundException {
        CurrentContext currentContext = currentContextRepository.get("")
                .orElseThrow(() -> new NotAuthorizedException().withDetails("cannot get the capabilities of current context"));
        if (!currentContext.getCapabilities().contains(DB_CONNECTION_EDIT_CONNECTION_SSL)) {
            ConnectionConf oldConnectionConf = fetch(connection.getName());
            if (isSSLRelatedFieldsUpdated(connection, oldConnectionConf)) {
                throw new NotAuthorizedException().withDetails(String.format(
                        "%s capability is required to edit connection %s, contact your administrator for help",
                        DB_CONNECTION_EDIT_CONNECTION_SSL,
                        connection.getName()));
            }
        }
    }

    private boolean isSSLRelatedFieldsUpdated(Connection connection, ConnectionConf oldConnectionConf) {
        // True when the incoming connection has SSL off, even if the stored one already had it
        // off. It is also true when the stored connection uses a customized URL and the JDBC URL
        // differs, compared null-safely. Example: with a stored customized URL X, an incoming URL
        // X with SSL on passes, while URL Y fails.
        return !connection.isJdbcUseSSL() || (oldConnectionConf.isCustomizedUrl() && !Objects.equal(connection.getJdbcUrl(), oldConnectionConf.getJdbcUrl()));
    }

    void checkReferencedObjectDependency(Connection connection) {
        // Only disabling is checked: an incoming disabled flag plus any enabled referencing input,
        // output or lookup refuses the update. BooleanUtils.isTrue treats a null flag as not
        // disabled.
        if (BooleanUtils.isTrue(connection.getDisabled()) && isConnectionReferencedByEnabledObjects(connection)) {
            throw new NotAuthorizedException().withDetails(String.format("Connection %s is still used and cannot be disabled", connection.getName()));
        }
    }

    void checkConnectionTypeDependency(Connection connection) {
        try {
            // The lookup result is discarded; only its NotFoundException matters, which becomes a
            // NotAuthorizedException so update fails before any write.
            connectionTypeService.get(connection.getConnectionType());
        } catch (NotFoundException e) {
            throw new NotAuthorizedException().withDetails(String.format("Connection Type %s is not found", connection.getConnectionType()));
        }
    }

    void checkIdentityDependency(Connection connection) {
        try {
            // The NotFoundException thrown here is caught just below and rewritten as "Identity
            // ... is not found", so a missing identity and a disabled one both end in
            // NotAuthorizedException.
            IdentityConf identityConf = identityRepository.get(connection.getIdentityName()).orElseThrow(() -> new NotFoundException(connection.getName(), CONNECTION));
            // Enabling is blocked only when the incoming disabled flag is explicitly false, since
            // BooleanUtils.isFalse returns false for null.
            if (BooleanUtils.isFalse(connection.getDisabled()) && identityConf.isDisabled()) {
                throw new NotAuthorizedException().withDetails(String.format("Identity %s has been disabled and connection cannot be enabled", identityConf.getTitle()));
            }
        } catch (NotFoundException e) {
            throw new NotAuthorizedException().withDetails(String.format("Identity %s is not found", connection.getIdentityName()));
        }
    }

    private boolean isConnectionReferencedByOthers(String connectionName) {
        // Any referencing input, output or lookup blocks delete, whether enabled or not. The ||
        // short-circuits, so the later services are not listed once an earlier one matches.
        return inputService.list().stream().anyMatch(dbxInput -> dbxInput.getConnectionName().equals(connectionName)) ||
                outputService.list().stream().anyMatch(dbxOutput -> dbxOutput.getConnectionName().equals(connectionName)) ||
                lookupService.list().stream().anyMatch(dbxLookup -> dbxLookup.getConnectionName().equals(connectionName));
    }

    private boolean isConnectionReferencedByEnabledObjects(Connection connection) {
        // Like the check above, but disabled inputs, outputs and lookups are ignored. A connection
        // referenced only by disabled objects can therefore be disabled.
        return inputService.list().stream().filter(dbxInput -> !dbxInput.isDisabled()).anyMatch(dbxInput -> dbxInput.getConnectionName().equals(connection.getName())) ||
                outputService.list().stream().filter(dbxOutput -> !dbxOutput.isDisabled()).anyMatch(dbxOutput -> dbxOutput.getConnectionName().equals(connection.getName())) ||
                lookupService.list().stream().filter(dbxLookup -> !dbxLookup.isDisabled()).anyMatch(dbxLookup -> dbxLookup.getConnectionName().equals(connection.getName()));
    }

    @Override
    public HealthStatus getKerberosConnectionHealth() {
        HealthStatus healthStatus = new HealthStatus();
        // Starts at OK and only ever moves to ERROR, adding one detail per problem found.
        healthStatus.status(HealthStatus.Status.OK);

        List<ConnectionConf> connectionConfs = Try.split(all()).getRight();
        boolean hasKerberosConnection = false;
        for (ConnectionConf connectionConf : connectionConfs) {
            if ("generic_mssql_kerberos".equals(connectionConf.getConnectionType())) {
                log.debug("action=check_kerberos_connection_health connection: {}", connectionConf.getName());
                hasKerberosConnection = true;
                Properties connectionProperties = connectionConf.getConnectionProperties();
                // integratedSecurity is compared ignoring case, but authenticationScheme must
                // match exactly. For example, TRUE passes, while JavaKerberos fails.
                boolean hasIntegratedSecurity = connectionProperties.containsKey("integratedSecurity") && "true".equalsIgnoreCase(connectionProperties.getProperty("integratedSecurity"));
                boolean hasAuthenticationScheme = connectionProperties.containsKey("authenticationScheme") && "javaKerberos".equals(connectionProperties.getProperty("authenticationScheme"));
                if (hasIntegratedSecurity && hasAuthenticationScheme) {
                    continue;
                }
                log.warn("action=check_kerberos_connection_health_failed");
                healthStatus.status(HealthStatus.Status.ERROR);
                healthStatus.addDetail(MessageEnum.KERBEROS_CONNECTION_INVALID_ERROR.getLocalizedMessage(Map.of("connection", connectionConf.getName())));
            }
        }

        // File checks run only if at least one generic_mssql_kerberos connection loaded
        // successfully.
        if (hasKerberosConnection) {
            // Collects distinct krb5.conf paths: the server JVM's own setting (defaulting to
            // /etc/krb5.conf), plus one per command and one for the alert action. The set removes
            // duplicates, so a shared path is checked and reported once.
            Set<String> krb5Paths = new HashSet<>();
            krb5Paths.add(System.getProperty("java.security.krb5.conf", "/etc/krb5.conf"));

            checkCommandConfArguments(healthStatus, krb5Paths, "dbxquery");
            checkCommandConfArguments(healthStatus, krb5Paths, "dbxoutput");
            checkCommandConfArguments(healthStatus, krb5Paths, "dbxlookup");
            checkAlertActionConfArguments(healthStatus, krb5Paths);

            // Existence is checked on this host's filesystem, and each missing path adds its own
            // detail.
            for (String krb5Conf : krb5Paths) {
                if (Files.notExists(Paths.get(krb5Conf))) {
                    log.warn("action=fail_to_found_krb5_file path: {}", krb5Conf);
                    healthStatus.status(HealthStatus.Status.ERROR);
                    healthStatus.addDetail(MessageEnum.KERBEROS_CONFIG_FILE_NOT_FOUND_ERROR.getLocalizedMessage(Map.of("path", krb5Conf)));
                }
            }
        }
        return healthStatus;
    }

    void checkAlertActionConfArguments(HealthStatus healthStatus, Set<String> krb5Paths) {
        Optional<AlertActionConf> alertActionConfOptional = alertActionRepository.get("alert_output");

        // A missing alert_output entry is itself an ERROR detail; otherwise its arguments
        // contribute a krb5 path.
        if (alertActionConfOptional.isEmpty()) {
            healthStatus.status(HealthStatus.Status.ERROR);
            healthStatus.addDetail(new NotFoundException("alert_action"));
        } else {
            checkKrb5FilePathInArgument(alertActionConfOptional.get().getArguments(), krb5Paths);
        }
    }

    void checkCommandConfArguments(HealthStatus healthStatus, Set<String> krb5Paths, String commandName) {
        Optional<CommandConf> commandConfOptional = commandRepository.get(commandName);
        // A missing command entry is an ERROR detail naming the command; otherwise its arguments
        // contribute a krb5 path.
        if (commandConfOptional.isEmpty()) {
            healthStatus.status(HealthStatus.Status.ERROR);
            healthStatus.addDetail(new NotFoundException(commandName, "command"));
        } else {
            checkKrb5FilePathInArgument(commandConfOptional.get().getArguments(), krb5Paths);
        }
    }

    /**
     * Takes the first matching argument; if none matches, /etc/krb5.conf is added, so each call
     * contributes exactly one path. For example, [-Xmx1g, -Djava.security.krb5.conf=/a/k.conf]
     * adds /a/k.conf, while [-Xmx1g] adds /etc/krb5.conf.
     */
    void checkKrb5FilePathInArgument(List<String> arguments, Set<String> krb5Paths) {
        boolean isFound = false;
        for (String argument : arguments) {
            Matcher matcher = krb5ConfPattern.matcher(argument);
            if (matcher.matches()) {
                krb5Paths.add(matcher.group(1));
                isFound = true;
                break;
            }
        }

        if (!isFound) {
            krb5Paths.add("/etc/krb5.conf");
        }
    }

    private void validateIdentity(Connection connection) {
        // Checks existence only, not whether the identity is disabled, unlike
        // checkIdentityDependency. The failure uses HTTP status 424, Failed Dependency.
        if (!identityRepository.get(connection.getIdentityName()).isPresent()) {
            throw new WebApplicationException(String.format("There is no identity with name: %s", connection.getIdentityName()), 424);
        }
    }
}
