/*
 * Builds an HttpEventCollectorService by trying three sources in turn. The first is the collector
 * settings resolved from the app's own conf entity. The second, when runningOnNoahWithCloudConf is
 * true, is the stack configuration from StackHecConfigurationService. The last is a single local
 * endpoint assembled from the global HEC input, the app's named HTTP input token and the input
 * limits. The public create must run first because it stores appVersion, which every
 * configureCollectors call reads. One EntityBuilder is shared by the helpers, and each helper sets
 * its own ApiPath on it before building, so call order decides which entity is read. Inputs found
 * disabled are enabled as a side effect.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import com.splunk.Entity;
import com.splunk.EntityCollection;
import com.splunk.HttpException;
import com.splunk.Service;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.conf.AppDotConf;
import com.splunk.dbx.model.conf.HecInputConf;
import com.splunk.dbx.model.conf.HttpEventCollectorConf;
import com.splunk.dbx.model.conf.HttpInputConf;
import com.splunk.dbx.model.conf.HttpInputLimitsConf;
import com.splunk.dbx.model.repository.EntityBuilder;
import com.splunk.dbx.model.repository.JsonMapperEntityResolver;
import com.splunk.dbx.splunkclient.Namespace;

import java.util.List;
import java.util.Optional;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpEventCollectorFactory {

    static final String HEC_PREFIX = "http://";
    private static final Logger LOG = LoggerFactory.getLogger(HttpEventCollectorFactory.class);
    private static final String HEC_URL_TEMPLATE = "%s://%s:%d";
    private final CloseableHttpClient httpClient;
    /**
     * Replaced by createFromDbxSettings; on the local path the private create then overwrites its
     * uris, tokens and max content length, and the returned service holds this same object.
     */
    private HttpEventCollectorConf config = new HttpEventCollectorConf();
    private String appVersion;

    public HttpEventCollectorFactory(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public HttpEventCollectorService create(Service service, boolean runningOnNoahWithCloudConf) {
        EntityBuilder entityBuilder = new EntityBuilder(service);
        Namespace dbxNamespace = new Namespace("nobody", "splunk_app_db_connect");
        entityBuilder.with(dbxNamespace);
        // Must precede all three branches, since each passes appVersion to configureCollectors.
        appVersion = getAppVersion(service);
        // An empty collector list from the app's settings means no HEC is set up there, so setup
        // falls through to the stack or local branch.
        Optional<HttpEventCollectorService> hecService = createFromDbxSettings(entityBuilder);
        if (hecService.isPresent()) {
            return hecService.get();
        }
        if (runningOnNoahWithCloudConf) {
            return createFromStackHecConfiguration(service);
        }
        LOG.info("Setup local HEC");
        // Local fallback: the Service's host, with the port and scheme of the global HEC input and
        // the token of the app's own HTTP input, which is created if absent.
        return create(entityBuilder, service.getHost(), "db-connect-http-input");
    }

    Optional<HttpEventCollectorService> createFromDbxSettings(EntityBuilder entityBuilder) {
        config = getHttpEventCollectorConf(entityBuilder);
        List<HttpEventCollector> collectors =
                HttpEventCollectorConfigurer.configureCollectors(config, httpClient, appVersion);
        if (collectors.isEmpty()) {
            return Optional.empty();
        }
        // Setup DBX HEC configuration
        LOG.info("Setup HEC from dbx_settings.conf");
        return Optional.of(new HttpEventCollectorService(config, new RoundRobinLoadBalancer(collectors)));
    }

    private HttpEventCollectorService createFromStackHecConfiguration(Service service) {
        LOG.info("action=get_stack_hec_config");
        Optional<HttpEventCollectorConf> optStackHecConf;
        try {
            StackHecConfigurationService settingsService = new StackHecConfigurationService(service);
            optStackHecConf = settingsService.getStackHecConfiguration();
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked, matching the public create,
            // which declares no checked exceptions.
            throw new RuntimeException(e);
        }
        // Empty means the cloud endpoint or the input token was missing or blank; there is no
        // further fallback, so setup fails here.
        HttpEventCollectorConf stackHecConf =
                optStackHecConf.orElseThrow(
                        () -> {
                            LOG.error("action=failed_to_get_hec_config_from_stack");
                            return new RuntimeException("Failed to get HEC ELB config from the stack");
                        });
        LOG.info("Setup stack HEC");
        try {
            // The list is not checked for emptiness; an empty list yields a service whose uploads
            // throw IOException.
            List<HttpEventCollector> collectors = HttpEventCollectorConfigurer.configureCollectors(stackHecConf, httpClient, appVersion);
            return new HttpEventCollectorService(stackHecConf, new RoundRobinLoadBalancer(collectors));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    HttpEventCollectorService create(EntityBuilder entityBuilder, String host, String dbxHecName) {
        try {
            // get global setting
            HecInputConf hecInputConf = enableGlobalHec(entityBuilder);
            String scheme = hecInputConf.isSslEnabled() ? "https" : "http";
            int port = hecInputConf.getPort();
            // get Db Connect setting
            HttpInputConf inputConf = enableDbxHec(entityBuilder, dbxHecName);
            HttpInputLimitsConf limitsConf = getHttpInputLimitsConf(entityBuilder);
            return create(scheme, host, port, inputConf.getToken(), limitsConf.getMaxContentLength());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private String getAppVersion(Service service) {
        Namespace namespace = new Namespace("nobody", "splunk_app_db_connect");
        EntityBuilder entityBuilder = new EntityBuilder(service)
                .with(namespace)
                .with(AppDotConf.class.getAnnotation(ApiPath.class));

        Entity entity = entityBuilder.buildEntity();
        return new JsonMapperEntityResolver<>(AppDotConf.class)
                .apply(entity).getVersion();
    }

    private HttpEventCollectorConf getHttpEventCollectorConf(EntityBuilder entityBuilder) {
        Entity hecConf = entityBuilder
                .with(HttpEventCollectorConf.class.getAnnotation(ApiPath.class))
                .buildEntity();

        return new JsonMapperEntityResolver<>(HttpEventCollectorConf.class)
                .apply(hecConf);
    }

    private HttpInputLimitsConf getHttpInputLimitsConf(EntityBuilder entityBuilder) {
        Entity httpLimitEntity = entityBuilder
                .with(HttpInputLimitsConf.class.getAnnotation(ApiPath.class))
                .buildEntity();

        return new JsonMapperEntityResolver<>(HttpInputLimitsConf.class)
                .apply(httpLimitEntity);
    }

    private HttpInputConf enableDbxHec(EntityBuilder entityBuilder, String dbxHecName) {
        Entity dbxHecEntity = loadDbxHecToken(entityBuilder, dbxHecName).orElseGet(() -> {
            EntityCollection<Entity> collection = entityBuilder.buildCollection();
            collection.create(dbxHecName);
            return collection.get(HEC_PREFIX + dbxHecName);
        });
        HttpInputConf inputConf = new JsonMapperEntityResolver<>(HttpInputConf.class)
                .apply(dbxHecEntity);
        // The conf was read before enabling, so the returned object still reports disabled; the
        // caller uses only its token.
        if (inputConf.isDisabled()) {
            dbxHecEntity.enable();
            LOG.info("action=dbx_hec_activation dbx hec input was disabled, it has been enabled");
        }
        return inputConf;
    }

    private HecInputConf enableGlobalHec(EntityBuilder entityBuilder) {
        // The result of with is not kept; the following buildEntity on the same builder is what
        // reads the global HEC entity.
        entityBuilder.with(HecInputConf.class.getAnnotation(ApiPath.class));
        Entity globalHecEntity = entityBuilder.buildEntity();
        HecInputConf hecInputConf = new JsonMapperEntityResolver<>(HecInputConf.class).apply(globalHecEntity);
        if (hecInputConf.isDisabled()) {
            globalHecEntity.enable();
            LOG.info("action=hec_enabled_global");
        }
        return hecInputConf;
    }

    private Optional<Entity> loadDbxHecToken(EntityBuilder entityBuilder, String dbxHecInput) {
        Entity entity = entityBuilder.with(HttpInputConf.class.getAnnotation(ApiPath.class))
                .buildEntity(dbxHecInput);
        try {
            // A 404 from validate means the input does not exist yet and becomes an empty result;
            // other HTTP errors propagate.
            entity.validate();
            return Optional.of(entity);
        } catch (HttpException e) {
            if (e.getStatus() == 404) {
                return Optional.empty();
            } else {
                throw e;
            }
        }
    }

    private HttpEventCollectorService create(String scheme, String host, int port, String token, long maxContentLength) {
        String hecUri = String.format(HEC_URL_TEMPLATE, scheme, host, port);
        // Only these three fields are overwritten, so any other settings read by
        // createFromDbxSettings are kept.
        config.setUris(List.of(hecUri));
        config.setTokens(List.of(token));
        config.setMaxContentLength(maxContentLength);
        LOG.debug("action=create_hec_service endpoint_url={} maxContentLength={}", hecUri, maxContentLength);
        List<HttpEventCollector> collectors =
                HttpEventCollectorConfigurer.configureCollectors(config, httpClient, appVersion);
        return new HttpEventCollectorService(config, new RoundRobinLoadBalancer(collectors));
    }

}
