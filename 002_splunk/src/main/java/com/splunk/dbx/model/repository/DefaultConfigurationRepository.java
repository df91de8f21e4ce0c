/*
 * Reads, creates, updates and deletes REST configuration entities for one domain class, converting
 * between entities and objects with a shared Jackson mapper. The endpoint comes from the class's
 * ApiPath annotation, which the constructor requires. Reads build entities through an
 * EntityBuilder, convert them with JsonMapperEntityResolver, then run
 * ConfResolutionContext.transform to fill in dependencies. Writes serialize the conf to a map,
 * drop the eai:acl attribute and post the ACL separately to the entity's /acl endpoint. Update
 * reads the current ACL first and may move the stanza to another app before writing.
 */
package com.splunk.dbx.model.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.Entity;
import com.splunk.EntityCollection;
import com.splunk.EntityMetadata;
import com.splunk.HttpException;
import com.splunk.Service;
import com.splunk.dbx.exception.ConfReadException;
import com.splunk.dbx.model.annotation.ApiPath;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.model.conf.SharingScope;
import com.splunk.dbx.splunkclient.Namespace;
import com.splunk.dbx.utils.Try;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConfigurationRepository<T extends DotConfBase> implements ConfigurationRepository<T> {

    private static final Logger logger = LoggerFactory.getLogger(DefaultConfigurationRepository.class);

    private static final String EAI_ACL_ATTRIBUTE = "eai:acl";

    private static final String NAME_ATTRIBUTE = "name";

    /**
     * Namespace used by create and update when the conf carries no ACL.
     */
    private static final Namespace DEFAULT_WRITING_NAMESPACE = new Namespace("nobody", "splunk_app_db_connect");

    /**
     * Unknown entity attributes are ignored rather than failing conversion, and single values are
     * not unwrapped from arrays.
     */
    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

    private final Class<T> domainClass;
    protected Service service;

    private final ApiPath apiPath;
    private static final ObjectMapper mapper = DEFAULT_MAPPER;
    /**
     * Turns a fetched Entity into a T. Both all and get use it before dependency resolution.
     */
    private final Function<Entity, T> resolver;

    /**
     * Throws NullPointerException for a null class or service, or when the class has no ApiPath
     * annotation.
     */
    public DefaultConfigurationRepository(Class<T> domainClass, Service service) {
        Objects.requireNonNull(domainClass);
        Objects.requireNonNull(service);
        this.service = service;
        this.apiPath = domainClass.getAnnotation(ApiPath.class);
        Objects.requireNonNull(apiPath);
        this.domainClass = domainClass;
        this.resolver = new JsonMapperEntityResolver<>(this.domainClass);
    }

    @Override
    public List<Try<T>> all(ResolutionOptions options) {
        CachingEntityBuilder cachingEntityBuilder = new CachingEntityBuilder(service);
        cachingEntityBuilder.with(apiPath);
        EntityCollection<Entity> entityCollection = cachingEntityBuilder.buildCollection();
        return entityCollection.values().stream()
                .map(entity -> Try.of(() -> resolver.apply(entity))
                        .recover(error -> createPartialConf(entity)))
                .map(tryOfConfs -> tryOfConfs.flatMap(
                        conf -> resolveDependencies(conf, cachingEntityBuilder, options)
                ))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<T> get(String title, ResolutionOptions options) throws ConfReadException {
        try {
            EntityBuilder entityBuilder = createEntityBuilder();
            T parseObject = resolver.apply(entityBuilder.buildEntity(title));
            ConfResolutionContext<T> context = new ConfResolutionContext<>(entityBuilder, options, parseObject);
            return Optional.of(context.transform());
        } catch (HttpException e) {
            if (e.getStatus() == 404) {
                return Optional.empty();
            }
            logger.error("action=failed_to_get_the_conf reason={}", e.getMessage(), e);
            throw new ConfReadException(title);
        }
    }

    @Override
    public T create(T newConf) {
        Namespace namespace = DEFAULT_WRITING_NAMESPACE;
        ACL acl = newConf.getAcl();

        if (acl != null) {
            namespace = createNamespace(acl);
        }
        EntityCollection<Entity> collection = createEntityBuilder().with(namespace).buildCollection();
        Map<String, Object> args = mapper.convertValue(newConf, new TypeReference<Map<String, Object>>(){});
        // The ACL is not a stanza attribute. It is posted after creation by setAcl.
        args.remove(EAI_ACL_ATTRIBUTE);
        logger.debug("action=saving_new_conf path={} title={} args={}", collection.getPath(), newConf.getTitle(), args);
        Entity entity = collection.create(newConf.getTitle(), args);
        setAcl(entity, acl);

        T confCreated = mapper.convertValue(entity, domainClass);
        confCreated.setTitle(newConf.getTitle());
        if (acl != null) {
            confCreated.setAcl(acl);
        }
        return confCreated;
    }

    @Override
    public T update(T conf) {
        String title = conf.getTitle();
        EntityBuilder entityBuilder = createEntityBuilder();
        Entity originalEntity = entityBuilder.buildEntity(title);
        ACL originalAcl = mapper.convertValue(originalEntity.get(EAI_ACL_ATTRIBUTE), ACL.class);
        if (originalAcl == null) {
            logger.error("action=unable_to_update_entity_no_metadata entityPath={}", originalEntity.getPath());
            throw new RuntimeException("Unable to update entity because there is no metadata set");
        }

        Namespace namespace = DEFAULT_WRITING_NAMESPACE;
        ACL acl = conf.getAcl();
        if (acl != null) {
            // the update is performed in the namespace the stanza lives in after a possible move
            namespace = moveToDifferentAppIfNecessary(title, originalAcl, acl);
        }

        Entity entityToUpdate = entityBuilder.with(namespace).buildEntity(title);
        Map<String, Object> args = mapper.convertValue(conf, new TypeReference<Map<String, Object>>(){});
        args.remove(EAI_ACL_ATTRIBUTE);
        // name is removed along with the ACL so it is not posted as a stanza attribute.
        args.remove(NAME_ATTRIBUTE);
        logger.debug("action=updating_entity path={} args={}", entityToUpdate.getPath(), args);
        entityToUpdate.update(args);
        // This posts only when a new ACL is given and differs from the stored one. A null conf ACL
        // leaves permissions untouched.
        if (isAclModified(originalAcl, acl)) {
            setAcl(entityToUpdate, acl);
        }
        return conf;
    }

    @Override
    public void delete(String title) {
        EntityBuilder entityBuilder = createEntityBuilder();
        Entity entity = entityBuilder.buildEntity(title);
        EntityMetadata metadata = entity.getMetadata();
        if (metadata == null) {
            logger.error("action=unable_to_delete_entity_no_metadata entityPath={}", entity.getPath());
            throw new RuntimeException("Unable to delete entity because there is no metadata set");
        }
        Entity entityToRemove = entityBuilder.with(new Namespace(metadata.getOwner(), metadata.getApp())).buildEntity(title);
        logger.debug("action=removing_entity entityPath={}", entityToRemove.getPath());
        entityToRemove.remove();
    }

    private EntityBuilder createEntityBuilder() {
        return new EntityBuilder(service).with(apiPath);
    }

    /**
     * The caller must pass a non-null oldAcl. A null newAcl counts as unchanged. Sharing, app,
     * owner and perms are each compared with equals, so any single difference returns true.
     */
    private boolean isAclModified(ACL oldAcl, ACL newAcl) {
        return newAcl != null && (!oldAcl.getSharing().equals(newAcl.getSharing())
                || !oldAcl.getApp().equals(newAcl.getApp())
                || !oldAcl.getOwner().equals(newAcl.getOwner())
                || !oldAcl.getPerms().equals(newAcl.getPerms()));
    }

    /**
     * The old ACL must name an app, otherwise this throws IllegalStateException. The target app
     * defaults to the source app and sharing defaults to app. When the apps match, nothing is
     * posted and the namespace uses the new owner or the service owner. Example: from "a" to "b"
     * with app sharing and no owner in either ACL gives owner "nobody". It posts /move with app=b
     * and user=nobody, and returns the namespace (nobody, b, app).
     */
    private Namespace moveToDifferentAppIfNecessary(String title, ACL oldAcl, ACL newAcl) {
        String from = oldAcl.getApp().orElseThrow(() -> new IllegalStateException("Application is not specified in ACL"));
        String to = newAcl.getApp().orElse(from);
        SharingScope sharingScope = newAcl.getSharing().orElse(SharingScope.app);
        Namespace namespace = new Namespace(newAcl.getOwner().orElse(service.getOwner()), to, sharingScope.name());

        if (!from.equals(to)) {
            String owner = newAcl.getOwner().orElse(oldAcl.getOwner().orElse("nobody"));
            logger.debug("action=moving_entity stanza={}, owner={}, sharing={}, from={}, to={}", title, owner, sharingScope, from, to);
            String user = "nobody";
            // The move request carries the owner as user only for user-level sharing. Otherwise it
            // uses "nobody".
            if (sharingScope == SharingScope.user) {
                user = owner;
            }
            Map<String, Object> args = new HashMap<>();
            args.put("app", to);
            args.put("user", user);
            Entity entityToMove = createEntityBuilder().with(new Namespace(owner, from, sharingScope.name())).buildEntity(title);
            entityToMove.getService().post(entityToMove.getPath() + "/move", args);
            namespace = new Namespace(owner, to, sharingScope.name());
        }
        return namespace;
    }

    /**
     * A null ACL sends no request.
     */
    private void setAcl(Entity entity, ACL acl) {
        if (acl != null) {
            Service aService = entity.getService();
            Map<String, Object> body = createAclRequestArgs(acl);
            String path = entity.getPath() + "/acl";
            logger.debug("action=setting_acl path={} acl={}", path, body);
            aService.post(path, body);
        } else {
            logger.debug("action=ignore_acl_update acl is null");
        }
    }

    /**
     * Owner falls back to the service owner and sharing to app. Non-empty read/write lists are
     * joined with commas, e.g. ["admin","power"] becomes "admin,power". Empty lists are left out
     * of the body entirely. LinkedHashMap keeps the keys in insertion order.
     */
    private Map<String, Object> createAclRequestArgs(ACL acl) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("owner", acl.getOwner().orElse(service.getOwner()));
        body.put("sharing", acl.getSharing().orElse(SharingScope.app));
        List<String> read = acl.getPerms().getRead();
        if (!read.isEmpty()) {
            body.put("perms.read", String.join(",", read));
        } else {
            logger.debug("action=ignore_read_acl_perms read permissions are empty");
        }
        List<String> write = acl.getPerms().getWrite();
        if (!write.isEmpty()) {
            body.put("perms.write", String.join(",", write));
        } else {
            logger.debug("action=ignore_write_acl_perms write permissions are empty");
        }
        return body;
    }

    /**
     * Requires a public no-arg constructor and a writable name property on the domain class.
     * Reflection failures surface as RuntimeException.
     */
    private T createPartialConf(Entity entity) {
        try {
            T instance = domainClass.getDeclaredConstructor().newInstance();
            BeanUtils.setProperty(instance, NAME_ATTRIBUTE, entity.getTitle());
            return instance;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unset ACL parts default to the service owner, the same app name as the default writing
     * namespace, and app sharing.
     */
    private Namespace createNamespace(ACL acl) {
        return new Namespace(
                acl.getOwner().orElse(service.getOwner()),
                acl.getApp().orElse("splunk_app_db_connect"),
                acl.getSharing().orElse(SharingScope.app).name()
        );
    }

    /**
     * Any failure during transform yields the unresolved conf as a success instead of a failure.
     */
    private Try<T> resolveDependencies(T conf, EntityBuilder entityBuilder, ResolutionOptions options) {
        return Try.of(() -> new ConfResolutionContext<>(entityBuilder, options, conf).transform())
                .recover(error -> conf);
    }
}
