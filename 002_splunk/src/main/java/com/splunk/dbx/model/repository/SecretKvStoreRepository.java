/*
 * Stores and reads Secret records as JSON at the Secret class's ApiPath, in the
 * nobody/splunk_app_db_connect namespace. getSecrets GETs the collection and parses the body as a
 * JSON list. saveSecret POSTs the secret to the collection. When the service answers 409 Conflict,
 * it falls back to updateSecret, which POSTs the same JSON to the record's own path keyed by
 * getKey().
 */
package com.splunk.dbx.model.repository;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.Entity;
import com.splunk.EntityCollection;
import com.splunk.HttpException;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.Service;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.conf.Secret;
import com.splunk.dbx.splunkclient.Namespace;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecretKvStoreRepository {


    /**
     * Both reads and writes go through this owner/app namespace.
     */
    private static final Namespace DEFAULT_WRITING_NAMESPACE = new Namespace("nobody", "splunk_app_db_connect");

    private static final Logger logger = LoggerFactory.getLogger(SecretKvStoreRepository.class);


    private final Service service;

    /**
     * Null properties are left out of the JSON body, and unknown properties in responses are
     * ignored.
     */
    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Read once here and used by updateSecret. The other methods read the same annotation again.
     */
    private final ApiPath apiPath;

    @Inject
    public SecretKvStoreRepository(Service service) {
        this.service = service;
        this.apiPath = Secret.class.getAnnotation(ApiPath.class);
    }

    public List<Secret> getSecrets() throws IOException {
        EntityCollection<Entity> collection = new EntityBuilder(service).with(Secret.class.getAnnotation(ApiPath.class))
                .with(DEFAULT_WRITING_NAMESPACE).buildCollection();
        ResponseMessage responseMessage = service.get(collection.getPath());
        // A TypeReference keeps the List<Secret> element type, so items are built as Secret rather
        // than maps.
        return DEFAULT_MAPPER.readValue(responseMessage.getContent(), new TypeReference<List<Secret>>() {
        });
    }

    public void saveSecret(Secret secret) throws JsonProcessingException {
        EntityCollection<Entity> collection = new EntityBuilder(service).with(Secret.class.getAnnotation(ApiPath.class))
                .with(DEFAULT_WRITING_NAMESPACE).buildCollection();
        String path = collection.getPath();
        String confValue = DEFAULT_MAPPER.writeValueAsString(secret);
        RequestMessage request = new RequestMessage("POST");
        // The body is JSON, so the content type is set to match.
        request.getHeader().put("Content-Type", "application/json");
        request.setContent(confValue);
        try {
            ResponseMessage response = service.send(path, request);
            logger.debug("response = {}", response);
        } catch (HttpException ex) {
            // A 409 means a record with this key already exists, so the secret is written to that
            // record instead. Any other HTTP status is wrapped in a RuntimeException.
            if (ex.getStatus() == 409) {
                updateSecret(secret);
            } else {
                throw new RuntimeException(ex);
            }
        }
    }

    private void updateSecret(Secret secret) throws JsonProcessingException {
        logger.debug("updating checkpoint={}", secret.getKey());
        // Builds the path of the existing record from the secret's key.
        Entity originalEntity = new EntityBuilder(service).with(apiPath).with(DEFAULT_WRITING_NAMESPACE)
                .buildEntity(secret.getKey());
        String path = originalEntity.getPath();
        String confValue = DEFAULT_MAPPER.writeValueAsString(secret);
        RequestMessage request = new RequestMessage("POST");
        request.getHeader().put("Content-Type", "application/json");
        request.setContent(confValue);
        // Unlike saveSecret, this call has no conflict handling, so any HttpException reaches the
        // caller.
        ResponseMessage response = service.send(path, request);
        logger.debug("response = {}", response);
    }
}
