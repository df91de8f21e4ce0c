/*
 * Builds a collector configuration for the stack from two sources. The HEC endpoint comes from the
 * cloud_conf entity, read in the "-"/"100-whisper-searchhead" namespace. The token comes from an
 * HTTP input named db-connect-hec-elb-input, read across all namespaces and created in the app's
 * nobody namespace when absent. Each step returns Optional: a missing entity (HTTP 404), a blank
 * endpoint or a blank token leaves the result empty, while other HTTP errors propagate. The
 * resulting conf has only its uris, a single https URL, and its single token set.
 */
package com.splunk.dbx.server.dbinput.recordwriter;

import com.splunk.Entity;
import com.splunk.EntityCollection;
import com.splunk.HttpException;
import com.splunk.Service;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.conf.CloudDeploymentConf;
import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.model.conf.HttpEventCollectorConf;
import com.splunk.dbx.model.conf.HttpInputConf;
import com.splunk.dbx.model.repository.EntityBuilder;
import com.splunk.dbx.model.repository.JsonMapperEntityResolver;
import com.splunk.dbx.splunkclient.Namespace;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StackHecConfigurationService {

    private static final Logger LOG = LoggerFactory.getLogger(StackHecConfigurationService.class);

    private static final Namespace NOBODY_DBX_NAMESPACE = new Namespace("nobody", "splunk_app_db_connect");
    private static final Namespace ALL_ALL_NAMESPACE = new Namespace("-", "-");
    private static final Namespace ALL_100_WHISPER_SEARCHHEAD_NAMESPACE = new Namespace("-", "100-whisper-searchhead");
    private static final String HEC_ENTITY_PREFIX = "http://";
    private static final String HEC_URI_PREFIX = "https://";

    private final Service service;

    public StackHecConfigurationService(Service service) {
        this.service = service;
    }

    /**
     * Get ELB endpoint from cloud_conf.conf and dbx hec input token from splunk to create HttpEventCollectorConf custom
     * to dbx in the stack, for use on noah
     */
    public Optional<HttpEventCollectorConf> getStackHecConfiguration() {
        // The chain stops at the first empty step, so the HTTP input is read or created only after
        // a non-blank endpoint has been found.
        return readConf(CloudDeploymentConf.class, ALL_100_WHISPER_SEARCHHEAD_NAMESPACE, "cloud_conf")
                .map(new JsonMapperEntityResolver<>(CloudDeploymentConf.class))
                .map(CloudDeploymentConf::getHecEndpoint)
                .filter(StringUtils::isNotBlank)
                .flatMap(this::getHecTokenAndBuildDbxHecConf);
    }

    private Optional<HttpEventCollectorConf> getHecTokenAndBuildDbxHecConf(String hecEndpoint) {
        return getOrCreateDbxHttpInputConf()
                .map(HttpInputConf::getToken)
                .filter(StringUtils::isNotBlank)
                .map(token -> buildDbxHecConf(hecEndpoint, token));
    }

    /**
     * The varargs go to buildEntity: cloud_conf passes none, while the HTTP input passes its name.
     */
    private <T extends DotConfBase> Optional<Entity> readConf(Class<T> confClass, Namespace namespace, String confName, String... args) {
        LOG.info("action=read_{}", confName);
        Entity entity = new EntityBuilder(service)
                .with(confClass.getAnnotation(ApiPath.class))
                .with(namespace)
                .buildEntity(args);
        LOG.debug("action=read_conf_{} reading entity path={}", confName, entity.getPath());
        return loadEntity(entity);
    }

    private Optional<HttpInputConf> getOrCreateDbxHttpInputConf() {
        // Only a 404 on the read leads to creation; other HTTP errors from loadEntity are rethrown
        // first.
        Entity entity = readConf(HttpInputConf.class, ALL_ALL_NAMESPACE, "http_input_conf", "db-connect-hec-elb-input").orElseGet(this::createDbxHttpInputConf);
        // ofNullable covers a null from the collection lookup after creation.
        return Optional.ofNullable(entity).map(new JsonMapperEntityResolver<>(HttpInputConf.class));
    }

    private Entity createDbxHttpInputConf() {
        LOG.info("action=create_http_input_conf");
        EntityCollection<Entity> collection = new EntityBuilder(service)
                .with(HttpInputConf.class.getAnnotation(ApiPath.class))
                .with(NOBODY_DBX_NAMESPACE)
                .buildCollection();
        LOG.debug("action=create_http_input_conf creating conf with name={} in entity collection path={}", "db-connect-hec-elb-input", collection.getPath());
        collection.create("db-connect-hec-elb-input");
        return collection.get(HEC_ENTITY_PREFIX + "db-connect-hec-elb-input");
    }

    private HttpEventCollectorConf buildDbxHecConf(String hecEndpoint, String hecToken) {
        HttpEventCollectorConf dbxHecConf = new HttpEventCollectorConf();
        dbxHecConf.setUris(List.of(HEC_URI_PREFIX + hecEndpoint));
        dbxHecConf.setTokens(List.of(hecToken));
        return dbxHecConf;
    }

    private Optional<Entity> loadEntity(Entity entity) {
        if (entity == null) {
            LOG.error("action=load_entity entity is null");
            return Optional.empty();
        }
        try {
            LOG.debug("action=load_entity loading entity path={}", entity.getPath());
            // A 404 from refresh is how an absent entity is detected; it is logged and becomes an
            // empty result.
            entity.refresh();
            LOG.debug("action=load_entity successfully loaded entity path={}", entity.getPath());
            return Optional.of(entity);
        } catch (HttpException e) {
            if (e.getStatus() == 404) {
                LOG.error("action=load_entity entity not found path={}", entity.getPath());
                return Optional.empty();
            } else {
                throw e;
            }
        }
    }
}
