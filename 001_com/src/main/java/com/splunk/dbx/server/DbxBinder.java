/*
 * Builds the server's HK2 dependency graph: configure() registers configuration values, objects
 * built on the spot from the Splunk Service, service and mapper implementations, per-request
 * repository factories, application-wide repositories, task loaders, executors and secrets-manager
 * strategies. Several objects are created once inside configure and shared between bindings. The
 * HTTP client feeds the HEC service, the single-thread executor drives both SyncJob and the
 * AsyncUpdater, and the InputConf repository is bound and also handed to that updater. Because
 * configure reads the app version and the connection types from splunkd and rescans the driver
 * folder, the Service passed in must already be reachable when the binder is installed.
 */
package com.splunk.dbx.server;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.splunk.Entity;
import com.splunk.Service;
import com.splunk.dbx.connector.ConnectorFactory;
import com.splunk.dbx.connector.ConnectorFactoryConfiguration;
import com.splunk.dbx.crypto.KeyStoreCertificateManager;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.conf.AlertActionConf;
import com.splunk.dbx.model.conf.AppDotConf;
import com.splunk.dbx.model.conf.CommandConf;
import com.splunk.dbx.model.conf.ConnectionConf;
import com.splunk.dbx.model.conf.ConnectionTypeConf;
import com.splunk.dbx.model.conf.CurrentContext;
import com.splunk.dbx.model.conf.IdentityConf;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.conf.InputModularInputConf;
import com.splunk.dbx.model.conf.InputTemplateConf;
import com.splunk.dbx.model.conf.JdbcAddonsConf;
import com.splunk.dbx.model.conf.LookupConf;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.conf.OutputModularInputConf;
import com.splunk.dbx.model.conf.SearchHeadClusterCaptainInfo;
import com.splunk.dbx.model.conf.SearchHeadClusterConf;
import com.splunk.dbx.model.conf.ServerInfo;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.DbInputCheckpointKvStoreRepository;
import com.splunk.dbx.model.repository.DefaultConfigurationRepository;
import com.splunk.dbx.model.repository.EntityBuilder;
import com.splunk.dbx.model.repository.IdentityRepository;
import com.splunk.dbx.model.repository.JsonMapperEntityResolver;
import com.splunk.dbx.model.repository.SecretKvStoreRepository;
import com.splunk.dbx.model.repository.SingleStanzaRepository;
import com.splunk.dbx.model.repository.SingleStanzaRepositoryImpl;
import com.splunk.dbx.server.annotation.ApplicationScoped;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.factories.AlertActionConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.CommandConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.ConnectionConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.ConnectionTypeConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.CurrentContextRepositoryFactory;
import com.splunk.dbx.server.api.factories.DbInputConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.DbOutputConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.IdentityConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.InputConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.InputTemplateConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.JdbcAddonsConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.LookupConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.OutputConfRepositoryFactory;
import com.splunk.dbx.server.api.factories.ServiceFactory;
import com.splunk.dbx.server.api.mapper.CertificateMapper;
import com.splunk.dbx.server.api.mapper.ConnectionMapper;
import com.splunk.dbx.server.api.mapper.ConnectionMapperImpl;
import com.splunk.dbx.server.api.mapper.ConnectionTypeMapper;
import com.splunk.dbx.server.api.mapper.ConnectionTypeMapperImpl;
import com.splunk.dbx.server.api.mapper.DbInputCheckpointMapper;
import com.splunk.dbx.server.api.mapper.DbInputCheckpointMapperImpl;
import com.splunk.dbx.server.api.mapper.DbInputToModularInputMapper;
import com.splunk.dbx.server.api.mapper.DbInputToModularInputMapperImpl;
import com.splunk.dbx.server.api.mapper.DbOutputToModularInputMapper;
import com.splunk.dbx.server.api.mapper.DbOutputToModularInputMapperImpl;
import com.splunk.dbx.server.api.mapper.HttpEventCollectorMapper;
import com.splunk.dbx.server.api.mapper.HttpEventCollectorMapperImpl;
import com.splunk.dbx.server.api.mapper.IdentityMapper;
import com.splunk.dbx.server.api.mapper.IdentityMapperImpl;
import com.splunk.dbx.server.api.mapper.InputMapper;
import com.splunk.dbx.server.api.mapper.InputMapperImpl;
import com.splunk.dbx.server.api.mapper.InputTemplateMapper;
import com.splunk.dbx.server.api.mapper.InputTemplateMapperImpl;
import com.splunk.dbx.server.api.mapper.JdbcAddonsMapper;
import com.splunk.dbx.server.api.mapper.JdbcAddonsMapperImpl;
import com.splunk.dbx.server.api.mapper.LookupMapper;
import com.splunk.dbx.server.api.mapper.LookupMapperImpl;
import com.splunk.dbx.server.api.mapper.OutputMapper;
import com.splunk.dbx.server.api.mapper.OutputMapperImpl;
import com.splunk.dbx.server.api.service.base.UserService;
import com.splunk.dbx.server.api.service.base.impl.UserServiceImpl;
import com.splunk.dbx.server.api.service.conf.ConnectionService;
import com.splunk.dbx.server.api.service.conf.ConnectionTypeService;
import com.splunk.dbx.server.api.service.conf.IdentityService;
import com.splunk.dbx.server.api.service.conf.InputService;
import com.splunk.dbx.server.api.service.conf.InputTemplateService;
import com.splunk.dbx.server.api.service.conf.JdbcAddonsService;
import com.splunk.dbx.server.api.service.conf.KeystoreService;
import com.splunk.dbx.server.api.service.conf.LookupService;
import com.splunk.dbx.server.api.service.conf.OutputService;
import com.splunk.dbx.server.api.service.conf.SecurityService;
import com.splunk.dbx.server.api.service.conf.impl.CertificateService;
import com.splunk.dbx.server.api.service.conf.impl.ConnectionServiceImpl;
import com.splunk.dbx.server.api.service.conf.impl.ConnectionTypeServiceImpl;
import com.splunk.dbx.server.api.service.conf.impl.HttpEventCollectorConfService;
import com.splunk.dbx.server.api.service.conf.impl.IdentityServiceImpl;
import com.splunk.dbx.server.api.service.conf.impl.InputServiceImpl;
import com.splunk.dbx.server.api.service.conf.impl.InputTemplateServiceImpl;
import com.splunk.dbx.server.api.service.conf.impl.JdbcAddonsServiceImpl;
import com.splunk.dbx.server.api.service.conf.impl.KeystoreServiceImpl;
import com.splunk.dbx.server.api.service.conf.impl.LookupServiceImpl;
import com.splunk.dbx.server.api.service.conf.impl.SecurityServiceImpl;
import com.splunk.dbx.server.api.service.conf.impl.outputservice.OutputServiceImpl;
import com.splunk.dbx.server.api.service.database.ConnectionCleaner;
import com.splunk.dbx.server.api.service.database.DatabaseMetadataService;
import com.splunk.dbx.server.api.service.database.DriverInfoService;
import com.splunk.dbx.server.api.service.database.InvalidDatabaseConnectionStatusHandler;
import com.splunk.dbx.server.api.service.database.impl.DatabaseMetadataServiceImpl;
import com.splunk.dbx.server.api.service.database.impl.DefaultInvalidDatabaseConnectionStatusHandler;
import com.splunk.dbx.server.api.service.database.impl.DriverInfoServiceImpl;
import com.splunk.dbx.server.api.service.database.impl.OutboundPortInvalidDatabaseConnectionStatusHandler;
import com.splunk.dbx.server.api.service.event.DeadEventHandler;
import com.splunk.dbx.server.dbinput.recordwriter.HttpEventCollectorFactory;
import com.splunk.dbx.server.dbinput.recordwriter.HttpEventCollectorService;
import com.splunk.dbx.server.dbinput.task.DbInputCheckpointFileManager;
import com.splunk.dbx.server.dbinput.task.DbInputCheckpointManager;
import com.splunk.dbx.server.dbinput.task.DbInputTask;
import com.splunk.dbx.server.dbinput.task.DbInputTaskLoader;
import com.splunk.dbx.server.dboutput.task.DbOutputTask;
import com.splunk.dbx.server.dboutput.task.DbOutputTaskLoader;
import com.splunk.dbx.server.httpclient.RetrofitClient;
import com.splunk.dbx.server.migration.AsyncUpdater;
import com.splunk.dbx.server.migration.InputConfMigrator;
import com.splunk.dbx.server.migration.Migrator;
import com.splunk.dbx.server.migration.startup.CheckpointToKvStoreMigrator;
import com.splunk.dbx.server.secretsmanager.SecretsManagerIdentityService;
import com.splunk.dbx.server.secretsmanager.SecretsManagerIdentityServiceImpl;
import com.splunk.dbx.server.secretsmanager.SecretsManagerStrategy;
import com.splunk.dbx.server.secretsmanager.SecretsManagerStrategyProvider;
import com.splunk.dbx.server.secretsmanager.cyberark.CyberArkSecretsManagerStrategy;
import com.splunk.dbx.server.secretsmanager.hashicorp.HashiCorpSecretsManagerStrategy;
import com.splunk.dbx.server.secretsmanager.hashicorp.engines.HashiCorpDatabasesSecretsEngineStrategy;
import com.splunk.dbx.server.secretsmanager.hashicorp.engines.HashiCorpKeyValueV1SecretsEngineStrategy;
import com.splunk.dbx.server.secretsmanager.hashicorp.engines.HashiCorpKeyValueV2SecretsEngineStrategy;
import com.splunk.dbx.server.secretsmanager.hashicorp.engines.HashiCorpSecretsEngineStrategy;
import com.splunk.dbx.server.secretsmanager.hashicorp.engines.HashiCorpSecretsEngineStrategyProvider;
import com.splunk.dbx.server.secretsmanager.jobs.SecretsManagerIdentitySynchronizerJob;
import com.splunk.dbx.server.secretsmanager.jobs.SecretsManagerIdentitySynchronizerTask;
import com.splunk.dbx.server.task.SyncJob;
import com.splunk.dbx.server.task.TaskLoader;
import com.splunk.dbx.server.task.TaskType;
import com.splunk.dbx.service.driver.DriverService;
import com.splunk.dbx.service.driver.DriverServiceImpl;
import com.splunk.dbx.service.rulebook.CosineSimilarityChecker;
import com.splunk.dbx.service.rulebook.RulebookLeverageServiceImpl;
import com.splunk.dbx.splunkclient.Namespace;
import com.splunk.dbx.splunkclient.SplunkSSLSocketFactory;
import com.splunk.dbx.utils.SecurityFilesGenerator;
import com.splunk.dbx.utils.Try;

import io.dropwizard.client.HttpClientBuilder;
import io.dropwizard.lifecycle.Managed;
import io.dropwizard.setup.Environment;
import io.dropwizard.util.Duration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import lombok.RequiredArgsConstructor;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.glassfish.hk2.api.PerLookup;
import org.glassfish.hk2.api.TypeLiteral;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates one constructor taking the seven final fields in declaration order, so callers
 * must pass them in exactly that order.
 */
@RequiredArgsConstructor
public class DbxBinder extends AbstractBinder {
    private static final Logger logger = LoggerFactory.getLogger(DbxBinder.class);

    /**
     * Bound as itself near the end of configure and also passed straight into SyncJob.
     */
    private final TaskServer taskServer;
    /**
     * Used for calls at binding time (app version, connection types) and given to every repository
     * built here; also bound under the name "modularInputService".
     */
    private final Service splunkService;
    /**
     * Bound as the unqualified Path contract, so any plain Path injection point receives this
     * directory.
     */
    private final Path checkpointDirectory;
    /**
     * Read only once, to build the KeyStoreCertificateManager.
     */
    private final String keyStorePassword;
    /**
     * Source of the named intervals, the thread pool sizes, the drivers folder and the HTTP client
     * settings.
     */
    private final TaskServerConfiguration configuration;
    private final Environment environment;
    /**
     * Picks the HEC service variant and the invalid-connection handler, and is also bound under
     * its own name for injection.
     */
    private final boolean runningOnNoahWithCloudConf;

    /**
     * Order matters here: the HTTP client must exist before the HEC service that reuses it, and
     * the executor and driver service must exist before SyncJob, which receives both. The
     * InputConf repository must exist before the AsyncUpdater that wraps it. An exception from any
     * eager call aborts the whole binding.
     */
    @Override
    protected void configure() {
        // Named instance bindings: only injection points qualified with @Named of the same string
        // receive these values, so renaming a string here silently breaks those lookups.
        bind(configuration.getUpdateInterval()).named("updateInterval");
        bind(configuration.getConnectorFactoryConfiguration().getDataSourcesCleanUpInterval())
                .named("dataSourcesCleanUpInterval");
        bind(configuration.getScheduledJobExecutionTimeoutMs()).named("scheduledJobExecutionTimeout");

        // A single client instance backs both the HttpClient contract and the HEC service, so they
        // share one connection pool and one socket registry.
        CloseableHttpClient httpClient = createHttpClient(configuration, environment);
        bind(httpClient).to(HttpClient.class);

        // This fixed instance is reachable only by the name; an unnamed request-qualified Service
        // comes from ServiceFactory instead.
        bind(splunkService).to(Service.class).named("modularInputService");
        // The URL the Service builds from an empty path, bound as a named string.
        bind(splunkService.getUrl("")).named("splunkdUrl");
        // Makes a REST call during configure; see getAppVersion.
        bind(getAppVersion(splunkService)).named("appVersion");
        bind(checkpointDirectory).to(Path.class);
        // A fresh random UUID is generated each time configure runs, so the server id changes on
        // every start.
        bind(UUID.randomUUID().toString()).named("serverId");
        // Built from the client created above and the cloud flag.
        bind(createHecService(httpClient, runningOnNoahWithCloudConf)).to(HttpEventCollectorService.class);
        // Shares Dropwizard's ObjectMapper, so injected code serializes with the same modules and
        // settings as the REST layer.
        bind(environment.getObjectMapper()).to(ObjectMapper.class);

        // bind all services
        bind(DatabaseMetadataServiceImpl.class).to(DatabaseMetadataService.class);
        // Class bindings without an explicit scope default to PerLookup in HK2, so each injection
        // gets a new instance.
        bind(IdentityServiceImpl.class).to(IdentityService.class);
        bind(ConnectionServiceImpl.class).to(ConnectionService.class);
        bind(ConnectionTypeServiceImpl.class).to(ConnectionTypeService.class);
        bind(InputServiceImpl.class).to(InputService.class);
        bind(InputTemplateServiceImpl.class).to(InputTemplateService.class);
        bind(OutputServiceImpl.class).to(OutputService.class);
        bind(LookupServiceImpl.class).to(LookupService.class);
        bind(DriverInfoServiceImpl.class).to(DriverInfoService.class);
        bind(UserServiceImpl.class).to(UserService.class);
        bind(JdbcAddonsServiceImpl.class).to(JdbcAddonsService.class);
        // Bound to its own class as the contract, since there is no separate interface.
        bind(HttpEventCollectorConfService.class).to(HttpEventCollectorConfService.class);
        bind(SecurityServiceImpl.class).to(SecurityService.class);
        // One daemon thread that is shared by SyncJob, the AsyncUpdater and the
        // "singleThreadExecutor" binding, so all their scheduled work runs one task at a time.
        ScheduledExecutorService executor = createSingleThreadExecutor();
        // Runs at binding time: it reads the connection-type configuration and scans the drivers
        // folder before any service can be injected.
        DriverService driverService = loadJdbcDrivers(configuration.getDriversFolder());
        // One instance is registered under both SyncJob and Managed, so it is among the Managed
        // contracts next to ConnectionCleaner and the synchronizer job.
        bind(new SyncJob(executor, splunkService, taskServer, driverService)).to(SyncJob.class).to(Managed.class);
        // A single prebuilt instance whose files generator holds the shared Splunk Service.
        bind(new KeystoreServiceImpl(new SecurityFilesGenerator(splunkService))).to(KeystoreService.class);

        // Mapper implementations use HK2's default PerLookup scope, like the service classes
        // above.
        bind(IdentityMapperImpl.class).to(IdentityMapper.class);
        bind(InputMapperImpl.class).to(InputMapper.class);
        bind(OutputMapperImpl.class).to(OutputMapper.class);
        bind(LookupMapperImpl.class).to(LookupMapper.class);
        bind(InputTemplateMapperImpl.class).to(InputTemplateMapper.class);
        bind(ConnectionMapperImpl.class).to(ConnectionMapper.class);
        bind(ConnectionTypeMapperImpl.class).to(ConnectionTypeMapper.class);
        bind(DbInputCheckpointMapperImpl.class).to(DbInputCheckpointMapper.class);
        bind(DbInputToModularInputMapperImpl.class).to(DbInputToModularInputMapper.class);
        bind(DbOutputToModularInputMapperImpl.class).to(DbOutputToModularInputMapper.class);
        bind(JdbcAddonsMapperImpl.class).to(JdbcAddonsMapper.class);
        bind(HttpEventCollectorMapperImpl.class).to(HttpEventCollectorMapper.class);

        // metric collection
        bind(environment.metrics()).to(MetricRegistry.class).named("healthMetricRegistry");

        // Every factory binding below uses the same pattern. Qualified by RequestScoped and in
        // PerLookup, it runs the factory again on each injection; proxy(false) hands out the real
        // object rather than a proxy. Unqualified Service injections do not match this binding.
        bindFactory(ServiceFactory.class)
                .to(Service.class)
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        // Per-request identity repository; the application-wide one is the named
        // "identityConfigurationRepository" binding further down.
        bindFactory(IdentityConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<IdentityConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        bindFactory(ConnectionTypeConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<ConnectionTypeConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        // Per-request InputConf repository; the ApplicationScoped-qualified InputConf binding
        // below is a different, single instance.
        bindFactory(InputConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<InputConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        // The modular-input view of inputs has its own repository type and factory, separate from
        // InputConf.
        bindFactory(DbInputConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<InputModularInputConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        bindFactory(DbOutputConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<OutputModularInputConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        // Per-request OutputConf repository; an ApplicationScoped counterpart is bound below.
        bindFactory(OutputConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<OutputConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        bindFactory(LookupConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<LookupConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        bindFactory(InputTemplateConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<InputTemplateConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        // Per-request connection repository; the named "connectionConfigurationRepository" binding
        // below is the single shared one.
        bindFactory(ConnectionConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<ConnectionConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        bindFactory(CurrentContextRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<CurrentContext>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        bindFactory(CommandConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<CommandConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        bindFactory(AlertActionConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<AlertActionConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        bindFactory(JdbcAddonsConfRepositoryFactory.class)
                .to(new TypeLiteral<ConfigurationRepository<JdbcAddonsConf>>() {
                })
                .proxy(false)
                .proxyForSameScope(true)
                .qualifiedBy(RequestScoped.INSTANCE)
                .in(PerLookup.class);

        // Kept in a local because this same instance is both bound here and wrapped by the
        // AsyncUpdater, so both see one repository.
        DefaultConfigurationRepository<InputConf> inputConfRepository =
                new DefaultConfigurationRepository<>(InputConf.class, splunkService);
        bind(inputConfRepository)
                .to(new TypeLiteral<ConfigurationRepository<InputConf>>() {
                })
                .qualifiedBy(ApplicationScoped.INSTANCE);

        // Application-wide OutputConf repository, built once over the shared Service.
        bind(new DefaultConfigurationRepository(OutputConf.class, splunkService))
                .to(new TypeLiteral<ConfigurationRepository<OutputConf>>() {
                })
                .qualifiedBy(ApplicationScoped.INSTANCE);

        // Search head cluster, server info and captain info are only exposed as single
        // ApplicationScoped repositories, with no per-request factory.
        bind(new DefaultConfigurationRepository<>(SearchHeadClusterConf.class, splunkService))
                .to(new TypeLiteral<ConfigurationRepository<SearchHeadClusterConf>>() {
                })
                .qualifiedBy(ApplicationScoped.INSTANCE);

        bind(new DefaultConfigurationRepository<>(ServerInfo.class, splunkService))
                .to(new TypeLiteral<ConfigurationRepository<ServerInfo>>() {
                })
                .qualifiedBy(ApplicationScoped.INSTANCE);

        bind(new DefaultConfigurationRepository<>(SearchHeadClusterCaptainInfo.class, splunkService))
                .to(new TypeLiteral<ConfigurationRepository<SearchHeadClusterCaptainInfo>>() {
                })
                .qualifiedBy(ApplicationScoped.INSTANCE);

        // A single instance over the shared Service, bound to its interface.
        bind(new SingleStanzaRepositoryImpl(splunkService)).to(SingleStanzaRepository.class);

        // The updater runs on the shared single-thread executor at the configured update interval,
        // working against the InputConf repository created above.
        bind(new AsyncUpdater<>(executor, inputConfRepository, configuration.getUpdateInterval())).to(new TypeLiteral<AsyncUpdater<InputConf>>() {
        });
        // One InputConfMigrator singleton answers both Migrator<InputConf> and raw Migrator
        // lookups.
        bind(InputConfMigrator.class).to(new TypeLiteral<Migrator<InputConf>>() {
        }).to(Migrator.class).in(Singleton.class);

        // HK2 creates each of these singletons on first lookup and reuses it afterwards, resolving
        // its constructor dependencies from the bindings in this method.
        bindAsContract(ConnectorFactory.class).in(Singleton.class);
        bindAsContract(CertificateMapper.class).in(Singleton.class);
        bindAsContract(CertificateService.class).in(Singleton.class);

        // The key store password is paired with a KV-store-backed secret repository on the shared
        // Service.
        KeyStoreCertificateManager certificateManager = new KeyStoreCertificateManager(
                keyStorePassword, new SecretKvStoreRepository(splunkService));
        bind(certificateManager).to(KeyStoreCertificateManager.class);
        // Exposes the connector settings object itself, the same one that supplied the clean-up
        // interval bound at the top.
        bind(configuration.getConnectorFactoryConfiguration()).to(ConnectorFactoryConfiguration.class);

        // Both task loaders are also bound to raw TaskLoader, so only the name, taken from the
        // TaskType constant ("input" or "output"), tells them apart at a raw lookup.
        bind(DbInputTaskLoader.class).to(new TypeLiteral<TaskLoader<DbInputTask>>() {
        })
                .to(TaskLoader.class)
                .in(Singleton.class)
                .named(TaskType.input.name());
        bind(DbOutputTaskLoader.class).to(new TypeLiteral<TaskLoader<DbOutputTask>>() {
        })
                .to(TaskLoader.class)
                .in(Singleton.class)
                .named(TaskType.output.name());

        // Bound as a named primitive so other components can branch on the same flag without
        // taking it in their constructors.
        bind(runningOnNoahWithCloudConf).to(boolean.class).named("runningOnNoahWithCloudConf");
        // The default invalid-connection handler is always built from a rulebook service that uses
        // a cosine similarity checker.
        CosineSimilarityChecker similarityChecker = new CosineSimilarityChecker();
        RulebookLeverageServiceImpl rulebookService = new RulebookLeverageServiceImpl(similarityChecker);
        InvalidDatabaseConnectionStatusHandler defaultInvalidDatabaseConnectionStatusHandler = new DefaultInvalidDatabaseConnectionStatusHandler(rulebookService);
        // Exactly one handler is bound. When the flag is true, the outbound-port handler receives
        // the default one in its constructor and is bound in its place; otherwise the default is
        // bound directly.
        if (runningOnNoahWithCloudConf) {
            InvalidDatabaseConnectionStatusHandler outboundPortInvalidDatabaseConnectionStatusHandler = new OutboundPortInvalidDatabaseConnectionStatusHandler(defaultInvalidDatabaseConnectionStatusHandler);
            bind(outboundPortInvalidDatabaseConnectionStatusHandler)
                    .to(InvalidDatabaseConnectionStatusHandler.class);
        } else {
            bind(defaultInvalidDatabaseConnectionStatusHandler)
                    .to(InvalidDatabaseConnectionStatusHandler.class);
        }

        // See createEventBus; one bus instance is shared by every injection point.
        bind(createEventBus()).to(EventBus.class);

        // Checkpoint KV store repository, both checkpoint managers and the startup migrator are
        // lazy singletons, so they share one instance of each other where they inject one another.
        bindAsContract(DbInputCheckpointKvStoreRepository.class).in(Singleton.class);
        bindAsContract(DbInputCheckpointManager.class).in(Singleton.class);
        bindAsContract(DbInputCheckpointFileManager.class).in(Singleton.class);
        bindAsContract(CheckpointToKvStoreMigrator.class).in(Singleton.class);

        // The same executor given to SyncJob and the AsyncUpdater, exposed under both executor
        // contracts by name.
        bind(executor)
                .to(ScheduledExecutorService.class)
                .to(ExecutorService.class)
                .named("singleThreadExecutor");
        // A separate bounded pool for scheduled jobs; see createScheduledJobExecutor for how it
        // grows and rejects work.
        bind(createScheduledJobExecutor(configuration))
                .to(ExecutorService.class)
                .named("scheduledJobExecutor");
        // Registered as Managed only, so it is reached through the Managed contract rather than by
        // its own class.
        bind(ConnectionCleaner.class).to(Managed.class).in(Singleton.class);

        bind(taskServer).to(TaskServer.class);
        bind(driverService).to(DriverService.class);

        // These named repositories are single instances over the shared Service, unlike the
        // per-request ones from the factories above; injection points must carry the matching
        // @Named to get them.
        bind(new IdentityRepository(splunkService)).to(new TypeLiteral<ConfigurationRepository<IdentityConf>>() {
        })
                .named("identityConfigurationRepository");
        bind(new DefaultConfigurationRepository<>(ConnectionConf.class, splunkService))
                .to(new TypeLiteral<ConfigurationRepository<ConnectionConf>>() {
                })
                .named("connectionConfigurationRepository");
        // Secrets-manager identity service, synchronizer task and job are singletons; the job is
        // also a Managed contract.
        bind(SecretsManagerIdentityServiceImpl.class).to(SecretsManagerIdentityService.class).in(Singleton.class);
        bindAsContract(SecretsManagerIdentitySynchronizerTask.class).in(Singleton.class);
        bind(SecretsManagerIdentitySynchronizerJob.class).to(SecretsManagerIdentitySynchronizerJob.class).to(Managed.class).in(Singleton.class);

        bindAsContract(RetrofitClient.class).to(RetrofitClient.class).in(Singleton.class);
        bindAsContract(SecretsManagerStrategyProvider.class).to(SecretsManagerStrategyProvider.class).in(Singleton.class);
        // Two implementations share the SecretsManagerStrategy contract; in HK2 a consumer can
        // obtain every one through an IterableProvider, while a single-valued injection receives
        // only one.
        bind(CyberArkSecretsManagerStrategy.class).to(SecretsManagerStrategy.class).in(Singleton.class);
        bind(HashiCorpSecretsManagerStrategy.class).to(SecretsManagerStrategy.class).in(Singleton.class);
        bindAsContract(HashiCorpSecretsEngineStrategyProvider.class).to(HashiCorpSecretsEngineStrategyProvider.class).in(Singleton.class);
        // Three implementations share the HashiCorpSecretsEngineStrategy contract, the same
        // many-to-one pattern as the strategies above.
        bind(HashiCorpKeyValueV1SecretsEngineStrategy.class).to(HashiCorpSecretsEngineStrategy.class).in(Singleton.class);
        bind(HashiCorpKeyValueV2SecretsEngineStrategy.class).to(HashiCorpSecretsEngineStrategy.class).in(Singleton.class);
        bind(HashiCorpDatabasesSecretsEngineStrategy.class).to(HashiCorpSecretsEngineStrategy.class).in(Singleton.class);
    }

    /**
     * Core size is the configured minimum idle size and maximum is the configured max.
     * ThreadPoolExecutor adds threads beyond core only once the bounded queue is full, and
     * AbortPolicy throws RejectedExecutionException after that. With core 2, max 10 and queue 100:
     * tasks 1-2 start threads, 3-102 wait in the queue, 103-110 start extra threads, and task 111
     * is rejected while all are busy. Threads above core end after five idle minutes.
     */
    private ThreadPoolExecutor createScheduledJobExecutor(TaskServerConfiguration configuration) {
        return new ThreadPoolExecutor(
                configuration.getScheduledJobExecutorMinIdlePoolSize(),
                configuration.getScheduledJobExecutorMaxPoolSize(),
                Duration.minutes(5).toMilliseconds(),
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(configuration.getScheduledJobExecutorJobQueueSize()),
                new ThreadFactoryBuilder().setNameFormat("Scheduled-Job-Executor-%d").build(),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }


    /**
     * The factory receives the shared client and the flag, so the variant of HEC service it
     * returns depends on that flag.
     */
    private HttpEventCollectorService createHecService(CloseableHttpClient httpClient, boolean runningOnNoahWithCloudConf) {
        return new HttpEventCollectorFactory(httpClient).create(splunkService, runningOnNoahWithCloudConf);
    }


    /**
     * Builds an entity for the path declared by AppDotConf's ApiPath annotation, in the namespace
     * with user "nobody" and app "splunk_app_db_connect". It maps the response through the JSON
     * resolver into AppDotConf and returns its version. This is a live call at binding time.
     */
    private String getAppVersion(Service service) {
        Namespace namespace = new Namespace("nobody", "splunk_app_db_connect");
        EntityBuilder entityBuilder = new EntityBuilder(service)
                .with(namespace)
                .with(AppDotConf.class.getAnnotation(ApiPath.class));
        Entity entity = entityBuilder.buildEntity();
        AppDotConf appDotConf = new JsonMapperEntityResolver<>(AppDotConf.class).apply(entity);
        return appDotConf.getVersion();
    }

    /**
     * A single Guava EventBus; the registered DeadEventHandler receives the DeadEvent Guava posts
     * for any event that has no subscriber.
     */
    private EventBus createEventBus() {
        EventBus eventBus = new EventBus();
        eventBus.register(new DeadEventHandler());
        return eventBus;
    }

    /**
     * The thread is a daemon, so pending scheduled tasks do not keep the JVM alive, and it is
     * named "Single-Thread-Executor-0" from the builder's counter.
     */
    private ScheduledExecutorService createSingleThreadExecutor() {
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().
                setNameFormat("Single-Thread-Executor-%s")
                .setDaemon(true)
                .build());
    }

    /**
     * Reads every connection-type stanza, takes the right-hand list from Try.split and collects
     * each stanza's JDBC driver class. distinct() drops repeats, so three connection types sharing
     * one driver class give a single entry. The driver service is rescanned before it is returned,
     * so the bound instance has already scanned the drivers folder.
     */
    private DriverService loadJdbcDrivers(String driversFolder) {

        logger.info("action=start_loading_jdbc_drivers driversFolder={}", driversFolder);

        // load drivers from app configuration
        ConfigurationRepository<ConnectionTypeConf> connectionTypeConfRepository = new DefaultConfigurationRepository<>(ConnectionTypeConf.class, splunkService);

        List<String> driverList = Try.split(connectionTypeConfRepository.all())
                .getRight()
                .stream()
                .map(ConnectionTypeConf::getJdbcDriverClass)
                .distinct()
                .collect(Collectors.toList());

        DriverService driverService = new DriverServiceImpl(Paths.get(driversFolder), driverList);
        driverService.rescan();
        return driverService;
    }

    /**
     * Dropwizard's builder applies the configured HTTP client settings along with the custom
     * socket registry; "http-client" is the name the builder registers the client under in the
     * environment.
     */
    private CloseableHttpClient createHttpClient(TaskServerConfiguration configuration, Environment environment) {
        logger.debug("action=creating_http_client");
        return new HttpClientBuilder(environment)
                .using(configuration.getHttpClientConfiguration())
                .using(getHttpConfigRegistryNoVerifying())
                .build("http-client");
    }

    /**
     * The connection manager picks a socket factory by the request URL's scheme: "http" uses plain
     * sockets and "https" uses the Splunk SSL socket factory paired with the hostname verifier
     * from SecurityManager. Any other scheme has no registered factory.
     */
    private Registry<ConnectionSocketFactory> getHttpConfigRegistryNoVerifying() {
        // Use custom connection factory to skip hostname verification
        SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(
                SplunkSSLSocketFactory.createInstance(),
                com.splunk.dbx.utils.SecurityManager.getTrustingHostnameVerifier());
        return RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslConnectionSocketFactory)
                .build();
    }
}
