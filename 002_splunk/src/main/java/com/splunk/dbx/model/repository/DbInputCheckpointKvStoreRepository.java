/*
 * Reads and writes database input checkpoints in a Splunk KV store collection through the REST
 * API. Each operation builds its endpoint with EntityBuilder from the ApiPath annotation on
 * DbInputCheckpoint and a fixed namespace. It then sends a raw request and maps the JSON body with
 * a shared ObjectMapper. Null keys or checkpoints are refused with IllegalArgumentException before
 * any request, and other failures are logged and rethrown as ConfReadException or
 * ConfWriteException.
 */
package com.splunk.dbx.model.repository;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.Entity;
import com.splunk.EntityCollection;
import com.splunk.HttpException;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.Service;
import com.splunk.dbx.exception.ConfReadException;
import com.splunk.dbx.exception.ConfWriteException;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.conf.DbInputCheckpoint;
import com.splunk.dbx.splunkclient.Namespace;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbInputCheckpointKvStoreRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(DbInputCheckpointKvStoreRepository.class);
    /**
     * Every operation uses this single owner and app namespace, so the path for a given key does
     * not depend on the caller.
     */
    private static final Namespace DEFAULT_WRITING_NAMESPACE = new Namespace("nobody", "splunk_app_db_connect");
    /**
     * Ignoring unknown properties lets a stored document carry fields that DbInputCheckpoint
     * lacks. NON_NULL leaves unset fields out of the posted JSON.
     */
    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final ApiPath apiPath;
    private final Service service;

    @Inject
    public DbInputCheckpointKvStoreRepository(Service service) {
        this.service = service;
        // The collection path comes from the @ApiPath on DbInputCheckpoint and is read once per
        // repository.
        this.apiPath = DbInputCheckpoint.class.getAnnotation(ApiPath.class);
    }

    public Optional<DbInputCheckpoint> get(String checkpointKey) throws ConfReadException {
        // Checked before the try block so the IllegalArgumentException reaches the caller as is,
        // rather than being wrapped in ConfReadException.
        if (checkpointKey == null) {
            LOGGER.error("failed to find checkpoint, checkpointKey null");
            throw new IllegalArgumentException("Failed to find checkpoint, no checkpoint key provided");
        }

        LOGGER.debug("finding checkpoint for checkpointKey={}", checkpointKey);
        try {
            Entity entity = new EntityBuilder(service)
                    .with(apiPath)
                    .with(DEFAULT_WRITING_NAMESPACE)
                    .buildEntity(checkpointKey);
            LOGGER.debug("GET path={}", entity.getPath());

            ResponseMessage responseMessage = service.get(entity.getPath());
            DbInputCheckpoint checkpoint = DEFAULT_MAPPER.readValue(responseMessage.getContent(), DbInputCheckpoint.class);
            LOGGER.info("found checkpoint={}", checkpoint);

            return Optional.of(checkpoint);
        } catch (HttpException e) {
            if (e.getStatus() == 404) {
                return Optional.empty();
            }
            LOGGER.error("failed to find checkpoint for checkpointKey={}", checkpointKey, e);
            throw new ConfReadException(checkpointKey);
        } catch (Exception e) {
            LOGGER.error("failed to find checkpoint for checkpointKey={}", checkpointKey, e);
            throw new ConfReadException(checkpointKey);
        }
    }

    public String create(DbInputCheckpoint newConf) throws ConfWriteException {
        if (newConf == null) {
            LOGGER.error("failed to create checkpoint, checkpoint null");
            throw new IllegalArgumentException("Failed to create checkpoint, no checkpoint provided");
        }

        LOGGER.debug("creating checkpoint={}", newConf);
        try {
            // The POST goes to the collection path, not to an entity path, so the store adds a new
            // record and assigns its key.
            EntityCollection<Entity> collection = new EntityBuilder(service)
                    .with(apiPath)
                    .with(DEFAULT_WRITING_NAMESPACE)
                    .buildCollection();

            String path = collection.getPath();
            String confValue = DEFAULT_MAPPER.writeValueAsString(newConf);
            RequestMessage request = new RequestMessage("POST");
            request.getHeader().put("Content-Type", "application/json");
            request.setContent(confValue);

            LOGGER.debug("POST path={} content={}", path, request.getContent());
            ResponseMessage response = service.send(path, request);

            // The response body is a JSON object whose _key field holds the assigned key. That key
            // is what get, update and delete take.
            Map<String, Object> responseContentMap = DEFAULT_MAPPER.readValue(response.getContent(), Map.class);
            LOGGER.debug("received response={}", responseContentMap);

            String key = (String) responseContentMap.get("_key");
            LOGGER.info("created checkpoint with key={}", key);

            return key;
        } catch (Exception e) {
            LOGGER.error("failed to create checkpoint={}", newConf, e);
            // No key is attached to this exception, because none exists before creation succeeds.
            throw new ConfWriteException("");
        }
    }

    public String update(DbInputCheckpoint conf) throws ConfWriteException {
        // The checkpoint must carry the key of an existing record, because the update is addressed
        // to that record's path.
        if (conf.getKey() == null) {
            LOGGER.error("failed to update checkpoint, checkpointKey null");
            throw new IllegalArgumentException("Failed to update checkpoint, no checkpoint key provided");
        }

        LOGGER.debug("updating checkpoint={}", conf);
        try {
            Entity originalEntity = new EntityBuilder(service)
                    .with(apiPath)
                    .with(DEFAULT_WRITING_NAMESPACE)
                    .buildEntity(conf.getKey());
            // Unlike create, the POST goes to the record's own path, so the record under
            // conf.getKey() is written instead of a new one being added.
            String path = originalEntity.getPath();

            String confValue = DEFAULT_MAPPER.writeValueAsString(conf);
            RequestMessage request = new RequestMessage("POST");
            request.getHeader().put("Content-Type", "application/json");
            request.setContent(confValue);

            LOGGER.debug("POST path={} content={}", path, request.getContent());
            ResponseMessage response = service.send(path, request);

            Map<String, Object> responseContentMap = DEFAULT_MAPPER.readValue(response.getContent(), Map.class);
            LOGGER.debug("received response={}", responseContentMap);

            // The returned key is read from the response rather than reused from conf.
            String key = (String) responseContentMap.get("_key");
            LOGGER.info("updated checkpoint with key={}", key);

            return key;
        } catch (Exception e) {
            LOGGER.error("failed to update checkpoint={}", conf, e);
            throw new ConfWriteException(conf.getKey());
        }
    }

    public void delete(String checkpointKey) throws ConfWriteException {
        if (checkpointKey == null) {
            LOGGER.error("failed to delete checkpoint, checkpointKey null");
            throw new IllegalArgumentException("Failed to delete checkpoint, no checkpoint key provided");
        }

        LOGGER.debug("deleting checkpoint for checkpointKey={}", checkpointKey);
        try {
            Entity entity = new EntityBuilder(service)
                    .with(apiPath)
                    .with(DEFAULT_WRITING_NAMESPACE)
                    .buildEntity(checkpointKey);
            LOGGER.debug("DELETE path={}", entity.getPath());

            // Unlike get, no status is special-cased here, so any HttpException, 404 included,
            // becomes ConfWriteException.
            service.delete(entity.getPath());
            LOGGER.info("deleted checkpoint for checkpointKey={}", checkpointKey);
        } catch (Exception e) {
            LOGGER.error("failed to delete checkpoint for checkpointKey={}", checkpointKey, e);
            throw new ConfWriteException(checkpointKey);
        }
    }
}
