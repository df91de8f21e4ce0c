package com.splunk.dbx.model.repository;

import com.splunk.dbx.model.conf.DotConfBase;
import com.splunk.dbx.utils.Try;

import java.util.List;
import java.util.Optional;

/**
 * This configuration repository describes requirements for basic configuration repository.
 * Every repository used for object persisting must implement such methods to provide
 * a consistent object CRUD interface.
 *
 * @param <T> the configuration type
 */

public interface ConfigurationRepository<T extends DotConfBase> {
    List<Try<T>> all(ResolutionOptions resolutionOptions);

    /**
     * The option-less overloads pass ResolutionOptions.NONE, so implementations supply only the
     * two-argument forms.
     */
    default List<Try<T>> all() {
        return all(ResolutionOptions.NONE);
    }

    /**
     * Empty when no entry matches the name.
     */
    Optional<T> get(String name, ResolutionOptions resolutionOptions);

    default Optional<T> get(String title) {
        return get(title, ResolutionOptions.NONE);
    }

    T create(T conf);

    T update(T conf);

    void delete(String title);
}
