/*
 * Reads and updates a conf through the Splunk service at the ApiPath of its class. getConf builds
 * the entity without an explicit namespace and maps it with JsonMapperEntityResolver. updateConf
 * targets the nobody/splunk_app_db_connect namespace and sends the conf's non-null properties as
 * update arguments.
 */
package com.splunk.dbx.model.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.Entity;
import com.splunk.Service;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.splunkclient.Namespace;

import java.util.Map;

public class SingleStanzaRepositoryImpl implements SingleStanzaRepository {

    /**
     * Applied only when updating. Reads use the entity builder's default namespace.
     */
    private static final Namespace DEFAULT_WRITING_NAMESPACE = new Namespace("nobody", "splunk_app_db_connect");

    private final Service splunkService;

    /**
     * This mapper does not exclude nulls when converting, so null properties stay in the map and
     * are removed in updateConf.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

    public SingleStanzaRepositoryImpl(Service splunkService) {
        this.splunkService = splunkService;
    }


    @Override
    public <T extends DotConfBase> T getConf(Class<T> confClass) {
        Entity confEntity = buildConfEntity(confClass);
        return resolveConf(confEntity, confClass);
    }

    @Override
    public void updateConf(DotConfBase conf, Class<? extends DotConfBase> confClass) {
        Entity confEntity = buildConfEntityWithNamespace(confClass);
        // Each non-null serialized property of conf becomes one update argument under its Jackson name.
        Map<String, Object> args = mapper.convertValue(conf, new TypeReference<Map<String, Object>>() {
        });
        // Removes null entries so they are not sent. For example, {a=1, b=null} leaves only a=1 as
        // an update argument.
        args.values().removeIf(v -> v == null);
        confEntity.update(args);
    }

    private <T extends DotConfBase> Entity buildConfEntity(Class<T> confClass){
        return new EntityBuilder(splunkService).with(getConfApiPath(confClass)).buildEntity();
    }

    private <T extends DotConfBase> Entity buildConfEntityWithNamespace(Class<T> confClass){
        return new EntityBuilder(splunkService).with(getConfApiPath(confClass))
                .with(DEFAULT_WRITING_NAMESPACE).buildEntity();
    }

    private ApiPath getConfApiPath(Class<? extends DotConfBase> confClass) {
        // Returns null when the class has no ApiPath annotation.
        return confClass.getAnnotation(ApiPath.class);
    }

    private <T extends DotConfBase> T resolveConf(Entity confEntity, Class<T> confClass) {
        return new JsonMapperEntityResolver<>(confClass).apply(confEntity);
    }

}
