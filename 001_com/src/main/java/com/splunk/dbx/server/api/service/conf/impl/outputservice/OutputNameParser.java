/*
 * Resolves a saved search's output name through a chain of wrapped parsers, each sharing the
 * innermost parser's saved-search entity; the plain base parser yields null.
 */
package com.splunk.dbx.server.api.service.conf.impl.outputservice;

import com.splunk.Entity;

/**
 * OutputNameParser provides the output name of a savedsearch.
 */
public class OutputNameParser {
    private Entity savedSearch;
    OutputNameParser decorated;

    OutputNameParser(Entity savedSearch) {
        this.savedSearch = savedSearch;
    }

    public String getOutputName() {
        return null;
    }

    Entity getSavedSearch() {
        return savedSearch;
    }

    /**
     * The wrapped parser's non-null name wins; only otherwise is this wrapper's own key read, and
     * a missing key gives null.
     */
    String getOutputNameImpl(String outputKeyName) {
        if (decorated.getOutputName() != null) {
            return decorated.getOutputName();
        }

        Object o = decorated.getSavedSearch().get(outputKeyName);
        if (o != null) {
            return o.toString();
        }

        return null;
    }
}
