package com.splunk.dbx.server;

import com.splunk.dbx.server.api.model.ErrorMessage;

import java.util.Arrays;
import java.util.List;

/**
 * Body of every error response of the REST API.
 */
public class DbxError {

    private final List<ErrorMessage> errors;

    public DbxError(ErrorMessage... errors) {
        this.errors = Arrays.asList(errors);
    }

    public List<ErrorMessage> getErrors() {
        return errors;
    }
}
