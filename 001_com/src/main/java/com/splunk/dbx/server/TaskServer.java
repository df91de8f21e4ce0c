/*
 * Dropwizard application that starts the DB Connect task server. initialize makes configuration
 * placeholders resolve from JVM system properties. run then works in a fixed sequence: it logs the
 * environment and HTTP client settings, and installs the validator, exception mappers, trace-id
 * filter and health checks. Next it registers a Jersey lifecycle listener that starts and stops
 * every HK2 Managed service, and starts HTTP metrics reporting. It then logs the deployment type
 * and initializes the KV store checkpoint collection. Finally it registers DbxBinder with the
 * Splunk service, checkpoint path and keystore password, and exposes the API resources with an
 * OpenAPI description. stop ends the whole JVM.
 */
package com.splunk.dbx.server;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.splunk.Service;
import com.splunk.dbx.logging.TraceIdFilter;
import com.splunk.dbx.model.conf.SearchHeadClusterConf;
import com.splunk.dbx.model.repository.DefaultConfigurationRepository;
import com.splunk.dbx.server.api.filter.ResponseHeaderFilter;
import com.splunk.dbx.server.api.mapper.DBXViolationExceptionMapper;
import com.splunk.dbx.server.dbinput.task.DbInputCheckpointInitializer;
import com.splunk.dbx.server.health.HealthMetricsReporter;
import com.splunk.dbx.server.health.MemoryHealthCheck;
import com.splunk.dbx.server.health.impl.HealthMetricsLogReporter;
import com.splunk.dbx.utils.StaticFilePaths;

import io.dropwizard.Application;
import io.dropwizard.client.HttpClientConfiguration;
import io.dropwizard.configuration.SubstitutingSourceProvider;
import io.dropwizard.jersey.errors.EarlyEofExceptionMapper;
import io.dropwizard.jersey.errors.LoggingExceptionMapper;
import io.dropwizard.jersey.jackson.JsonProcessingExceptionMapper;
import io.dropwizard.jersey.validation.Validators;
import io.dropwizard.lifecycle.Managed;
import io.dropwizard.server.DefaultServerFactory;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.ws.rs.ApplicationPath;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookupFactory;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.server.spi.AbstractContainerLifecycleListener;
import org.glassfish.jersey.server.spi.Container;
import org.hibernate.validator.messageinterpolation.ResourceBundleMessageInterpolator;
import org.hibernate.validator.resourceloading.AggregateResourceBundleLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationPath("api")
public class TaskServer extends Application<TaskServerConfiguration> {

    private static final Logger logger = LoggerFactory.getLogger(TaskServer.class);
    /**
     * Used for server info, the search head cluster conf lookup and KV store setup, and handed to
     * DbxBinder along with the two fields below.
     */
    private final Service splunkService;
    private final Path checkpointDirectory;
    private final String keyStorePassword;

    public TaskServer(final Service service, final Path checkpointDirectory, final String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
        this.checkpointDirectory = checkpointDirectory;
        this.splunkService = service;
    }

    @Override
    public String getName() {
        return "dbx_task_server";
    }

    /**
     * The Managed services are looked up only when the Jersey container starts, so the services
     * bound later by initializeBindings are found even though the listener is registered earlier.
     */
    @Override
    public void run(final TaskServerConfiguration configuration, final Environment environment) {
        logger.info("action=starting_dbx_task_server");

        logEnvironment();
        logConfiguration(configuration);

        configureEnvironment(configuration, environment);
        registerManagedObjects(environment);
        collectHttpMetrics(environment.metrics(), configuration.getMetricsCollectIntervalInSeconds());

        logDeploymentInfo();
        initializeKvStoreCollections();
        initializeBindings(configuration, environment);
        setUpApi(environment);
    }

    @Override
    public void initialize(final Bootstrap<TaskServerConfiguration> bootstrap) {
        // A placeholder such as ${some.property} in the configuration source is replaced with
        // System.getProperty("some.property") before the YAML is parsed.
        final StringSubstitutor substitutor = new StringSubstitutor(
                StringLookupFactory.INSTANCE.systemPropertyStringLookup());

        bootstrap.setConfigurationSourceProvider(
                new SubstitutingSourceProvider(bootstrap.getConfigurationSourceProvider(), substitutor)
        );
    }

    /**
     * Runtime.exit does not return; shutdown hooks run and the process ends with exitCode.
     */
    public void stop(final int exitCode) {
        logger.info("action=stop_server, exitcode={}", exitCode);
        Runtime.getRuntime().exit(exitCode);
    }

    private void initializeBindings(final TaskServerConfiguration configuration, final Environment environment) {
        // The cloud.conf check is evaluated again here, separately from the one in
        // logDeploymentInfo.
        environment.jersey().getResourceConfig().register(
                new DbxBinder(this, splunkService, checkpointDirectory, keyStorePassword, configuration,
                        environment, isRunningOnNoahWithCloudConf()));
    }

    /**
     * The reporter receives the application's metric registry, so Dropwizard's HTTP metrics are
     * reported at the configured interval, for example every 60 seconds by default.
     */
    private void collectHttpMetrics(final MetricRegistry metrics, final long httpMetricsCollectIntervalInSeconds) {
        logger.info("action=collect_http_metrics interval_in_seconds={}", httpMetricsCollectIntervalInSeconds);
        final HealthMetricsReporter healthMetricsReporter = new HealthMetricsLogReporter();
        healthMetricsReporter.collectMetrics(metrics, httpMetricsCollectIntervalInSeconds);
    }

    private void logEnvironment() {
        logger.debug("Environment variables:");
        // Every variable name and value is written at debug level.
        System.getenv().forEach((k, v) -> logger.debug("{}:{}", k, v));
        logger.debug("Server locale: {}", Locale.getDefault());
    }

    private void logConfiguration(final TaskServerConfiguration configuration) {
        final HttpClientConfiguration httpClientConfiguration = configuration.getHttpClientConfiguration();

        final String lineSeparator = System.lineSeparator();
        // Arguments alternate separator and value, 17 in all, matching the 17 placeholders one to
        // one so each setting prints on its own line.
        logger.debug("<< HTTP Client Configuration {}Timeout: {}{}Connection Timeout: {}{}Max" +
                        " Connections: {}{}Max Connections Per" +
                        " Route: {}{}Time To Live: {}{}Keep Alive: {}{}Retries: {}{}Cookies Enabled: {}{}>>",
                lineSeparator,
                httpClientConfiguration.getTimeout(),
                lineSeparator,
                httpClientConfiguration.getConnectionTimeout(),
                lineSeparator,
                httpClientConfiguration.getMaxConnections(),
                lineSeparator,
                httpClientConfiguration.getMaxConnectionsPerRoute(),
                lineSeparator,
                httpClientConfiguration.getTimeToLive(),
                lineSeparator,
                httpClientConfiguration.getKeepAlive(),
                lineSeparator,
                httpClientConfiguration.getRetries(),
                lineSeparator,
                httpClientConfiguration.isCookiesEnabled(),
                lineSeparator);
    }

    private boolean isRunningOnSearchHeadCluster() {
        // Only the "enterprise" product type queries the cluster conf; any other type counts as
        // non-clustered.
        if (splunkService.getInfo().get("product_type").equals("enterprise")) {
            final Optional<SearchHeadClusterConf> conf = new DefaultConfigurationRepository<>(
                    SearchHeadClusterConf.class, splunkService).get(null);

            // An empty result throws, which aborts run and so server startup.
            return conf.orElseThrow(() -> new RuntimeException("Unable to fetch search head conf")).isClusterEnabled();
        }

        return false;
    }

    private boolean isRunningOnNoahWithCloudConf() {
        // Pure file-existence check; nothing in the file is read.
        return Files.exists(StaticFilePaths.getCloudConfPath());
    }

    private void setUpApi(final Environment environment) {
        logger.info("action=setting_up_api_resources");

        final Info info = new Info()
                .title("DBX API")
                .version("1.0.0")
                .description("API specification for Splunk DB Connect Java Server");

        final OpenAPI openApi = new OpenAPI();
        openApi.info(info);

        // Only classes under com.splunk.dbx.server.api are scanned for the OpenAPI description,
        // which is pretty-printed.
        final SwaggerConfiguration oasConfig = new SwaggerConfiguration()
                .openAPI(openApi)
                .prettyPrint(true)
                .resourcePackages(Stream.of("com.splunk.dbx.server.api").collect(Collectors.toSet()));

        // Applied to original requests on every path; isMatchAfter=true places it after filters
        // mapped earlier.
        environment.servlets()
                .addFilter("Server Header Response Filter", new ResponseHeaderFilter())
                .addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/*");

        // Resources and exception mappers are discovered by package scanning rather than
        // registered one by one.
        environment.jersey().packages("com.splunk.dbx.server.api.resource", "com.splunk.dbx.server.api.mapper");
        environment.jersey().register(new OpenApiResource().openApiConfiguration(oasConfig));
    }

    private Map<String, HealthCheck> getHealthChecks() {
        // Immutable map with the single "memory" check; its key is the name registered with
        // Dropwizard.
        return Map.of("memory", new MemoryHealthCheck());
    }

    private void initializeKvStoreCollections() {
        new DbInputCheckpointInitializer(splunkService).initialize();
    }

    private void logDeploymentInfo() {
        final boolean isRunningOnSearchHeadCluster = isRunningOnSearchHeadCluster();
        // Only logs the cluster state; this method changes no scheduler setting itself.
        if (isRunningOnSearchHeadCluster) {
            logger.warn("DBX is installed on a search head cluster environment, scheduler will be disabled");
        } else {
            logger.debug("DBX is installed on a non-clustered environment, scheduler is enabled");
        }

        final boolean runningOnNoahWithCloudConf = isRunningOnNoahWithCloudConf();
        if (runningOnNoahWithCloudConf) {
            logger.debug("DBX running on Noah (cloud.conf found)");
        }
    }

    private void configureEnvironment(final TaskServerConfiguration configuration, final Environment environment) {
        // Validation messages are interpolated from the "messages" and "ValidationMessages"
        // bundles together.
        final AggregateResourceBundleLocator bundleLocator =
                new AggregateResourceBundleLocator(Arrays.asList("messages", "ValidationMessages"));
        // Try-with-resources closes the factory once the validator is built; only the validator is
        // kept.
        try (ValidatorFactory validatorFactory = Validators.newValidatorFactory()) {
            final Validator validator =
                    validatorFactory.usingContext()
                            .messageInterpolator(new ResourceBundleMessageInterpolator(bundleLocator))
                            .getValidator();
            environment.setValidator(validator);
        }
        ((DefaultServerFactory) configuration.getServerFactory()).setRegisterDefaultExceptionMappers(false);
        environment.jersey().register(new DBXViolationExceptionMapper());
        // LoggingExceptionMapper is abstract, so the empty body creates a concrete subclass; it
        // handles any Throwable that no more specific mapper catches.
        environment.jersey().register(new LoggingExceptionMapper<Throwable>() {
        });
        environment.jersey().register(new JsonProcessingExceptionMapper());
        environment.jersey().register(new EarlyEofExceptionMapper());
        // Registering the filter instance is not enough to run it everywhere; the @TraceId binding
        // limits it to annotated endpoints.
        environment.jersey().register(new TraceIdFilter());

        for (final Map.Entry<String, HealthCheck> healthCheck : getHealthChecks().entrySet()) {
            environment.healthChecks().register(healthCheck.getKey(), healthCheck.getValue());
        }
    }

    private void registerManagedObjects(final Environment environment) {
        logger.info("action=register_managed_objects");

        environment.jersey().register(new AbstractContainerLifecycleListener() {
            @Override
            public void onStartup(final Container container) {
                logger.debug("action=starting_managed_objects");
                final List<Managed> allServices = getManagedObjects(container);
                // Names are class names, so two Managed instances of the same class start only
                // once: the first found is started and the second is skipped with a warning.
                final Set<String> allNames = new HashSet<>();

                try {
                    for (final Managed service : allServices) {
                        final String name = service.getClass().getName();
                        if (allNames.contains(name)) {
                            logger.warn("action=managed_objects_duplicated object={}", name);
                            continue;
                        }

                        allNames.add(name);
                        service.start();
                    }
                } catch (final Exception e) {
                    logger.error("action=starting_managed_objects_error", e);
                    onFatalError(e);
                }
            }

            @Override
            public void onShutdown(final Container container) {
                logger.debug("action=stopping_managed_objects");
                final List<Managed> allServices = getManagedObjects(container);
                try {
                    // Stop runs on every service found, in lookup order, including duplicates
                    // skipped at startup; the first failure aborts the rest and is rethrown
                    // unchecked.
                    for (final Managed service : allServices) {
                        service.stop();
                    }
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Each call asks HK2 anew for all Managed services, so startup and shutdown each take their
     * own lookup.
     */
    private List<Managed> getManagedObjects(final Container container) {
        final ServiceLocator serviceLocator = container.getApplicationHandler()
                .getInjectionManager().getInstance(ServiceLocator.class);
        return serviceLocator.getAllServices(Managed.class, new Annotation[0]);
    }
}
