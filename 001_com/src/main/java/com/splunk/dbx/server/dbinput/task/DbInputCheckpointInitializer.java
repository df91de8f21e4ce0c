/*
 * Makes sure the KV Store collection dbx_db_input exists in the splunk_app_db_connect namespace
 * owned by nobody, creating it with a typed field schema when it is absent. An existing collection
 * is left as it is, schema included.
 */
package com.splunk.dbx.server.dbinput.task;

import com.splunk.Entity;
import com.splunk.EntityCollection;
import com.splunk.Service;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.conf.KvStoreCollection;
import com.splunk.dbx.model.repository.EntityBuilder;
import com.splunk.dbx.splunkclient.Namespace;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbInputCheckpointInitializer {
    private static final Logger LOG = LoggerFactory.getLogger(DbInputCheckpointInitializer.class);

    public static final String STRING = "string";
    public static final String NUMBER = "number";
    private final Service service;

    public DbInputCheckpointInitializer(Service service) {
        this.service = service;
    }

    public void initialize() {
        LOG.info("initializing db input kv store collection");

        EntityCollection<Entity> collection = getEntityCollection();
        Entity dbxDbInput = null;
        // Any lookup exception is treated as a missing collection, so any failed lookup leads to a
        // create attempt.
        try {
            dbxDbInput = collection.get("dbx_db_input");
        } catch (Exception e) {
            LOG.info("dbx_db_input KV Store not found", e);
        }
        if (dbxDbInput == null) {
            LOG.info("dbx_db_input KV Store not found, creating");
            Entity entity = collection.create("dbx_db_input");
            // Keys of the form field.<name> declare the collection's field types. columnType is
            // the only numeric field, and timestamp is stored as a string.
            HashMap<String, Object> fields = new HashMap<>();
            fields.put("field.inputName", STRING);
            fields.put("field.value", STRING);
            fields.put("field.appVersion", STRING);
            fields.put("field.columnType", NUMBER);
            fields.put("field.timestamp", STRING);
            entity.update(fields);
        } else {
            LOG.info("dbx_db_input KV Store found, store={}", dbxDbInput);
        }
    }

    private EntityCollection<Entity> getEntityCollection() {
        Namespace dbxNamespace = new Namespace("nobody", "splunk_app_db_connect");
        return new EntityBuilder(service)
                .with(KvStoreCollection.class.getAnnotation(ApiPath.class))
                .with(dbxNamespace)
                .buildCollection();
    }

}
