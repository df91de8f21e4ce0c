/*
 * Assembles full REST endpoint paths for entities and collections from ApiPath parts plus an
 * optional namespace. Every with* call mutates this instance and returns it, so settings persist
 * across later builds on the same builder. buildEntity substitutes URL-encoded arguments into
 * MessageFormat placeholders in the path.
 */
package com.splunk.dbx.model.repository;

import com.google.common.base.Strings;
import com.splunk.Args;
import com.splunk.DbxEntityCollection;
import com.splunk.Entity;
import com.splunk.EntityCollection;
import com.splunk.Service;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.splunkclient.Namespace;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class EntityBuilder {

    /** A reference to the Service that the entity belongs to. */
    protected Service service;

    protected String path;
    protected String baseUrl;
    protected String entityId;

    private Namespace namespace;

    public EntityBuilder(Service service) {
        this.service = service;
    }


    /**
     * Stored as given. A null namespace is passed straight to fullpath.
     */
    public EntityBuilder with(Namespace namespace) {
        this.namespace = namespace;
        return this;
    }

    /**
     * Copies all three annotation values, replacing any earlier ones.
     */
    public EntityBuilder with(ApiPath apiPath) {
        withBaseUrl(apiPath.baseUrl());
        withPath(apiPath.value());
        withId(apiPath.entityId());
        return this;
    }

    public EntityBuilder withPath(String path) {
        this.path = path;
        return this;
    }

    public EntityBuilder withBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public EntityBuilder withId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public EntityCollection<Entity> buildCollection() {
        // Builds the collection endpoint with an empty entity id and no request args.
        return buildCollection(buildApiEndpoint(baseUrl, path, ""), null);
    }

    public EntityCollection<Entity> buildCollection(String path, Args args) {
        return new DbxEntityCollection(service, path, Entity.class, args);
    }

    /**
     * The varargs fill the path's placeholders in order, e.g. the stanza title for {0}.
     */
    public Entity buildEntity(String... args) {
        return new Entity(service, buildApiEndpoint(baseUrl, path, entityId, args));
    }

    /**
     * When path is empty, the endpoint becomes baseUrl plus entityId, with a slash inserted if
     * needed. Example: baseUrl "conf/x", entityId "{0}" and arg "my db" give "conf/x/{0}", then
     * "conf/x/my+db". Null or empty args are dropped, which shifts later args onto earlier
     * placeholders.
     */
    protected String buildApiEndpoint(String baseUrl, String path, String entityId, String... args) {
        if (args == null) {
            args = new String[0];
        }

        // All three parts must be non-null, since trim is called on each.
        path = path.trim();
        baseUrl = baseUrl.trim();
        entityId = entityId.trim();

        if (Strings.isNullOrEmpty(path)) {
            Validate.isTrue(!Strings.isNullOrEmpty(baseUrl), "Invalid usage: Path has been specified without a base url");
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            path = baseUrl + entityId;
        }
        List<String> encodedArgs = new ArrayList<>();
        try {
            for (String arg : args) {
                if (!Strings.isNullOrEmpty(arg)) {
                    encodedArgs.add(URLEncoder.encode(arg, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // MessageFormat treats single quotes in the path as quoting, so a literal quote would not
        // survive.
        String relativePath = MessageFormat.format(path, encodedArgs.toArray(new Object[0]));
        return service.fullpath(relativePath, namespace);
    }

}
