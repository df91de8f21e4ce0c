/*
 * Turns a Splunk Entity, which is a map of its properties, into an instance of the target class
 * using Jackson. The entity's title is added under "name" before conversion.
 */
package com.splunk.dbx.model.repository;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.splunk.Entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class JsonMapperEntityResolver<T> implements Function<Entity, T> {

    /**
     * Unknown entity keys are ignored instead of failing the conversion, so classes need only
     * declare the properties they use.
     */
    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false)
            .configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);


    private static final ObjectMapper mapper = DEFAULT_MAPPER;
    private final Class<T> domainClass;

    public JsonMapperEntityResolver(Class<T> domainClass) {
        this.domainClass = domainClass;
    }

    @Override
    public T apply(Entity entity) {
        // Copies into a new map so that adding "name" leaves the entity itself untouched.
        Map<String, Object> entries = new HashMap<>(entity);
        // Any existing "name" property is overwritten by the title.
        entries.put("name", entity.getTitle());
        return mapper.convertValue(entries, domainClass);
    }
}
