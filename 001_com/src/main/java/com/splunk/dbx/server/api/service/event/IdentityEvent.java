/*
 * Abstract base for the identity events, holding one identity configuration that is set once at
 * construction; subclasses differ only by type.
 */
package com.splunk.dbx.server.api.service.event;

import com.splunk.dbx.model.conf.IdentityConf;

public abstract class IdentityEvent {
    private final IdentityConf identityConf;

    protected IdentityEvent(IdentityConf identityConf) {
        this.identityConf = identityConf;
    }

    public IdentityConf getIdentityConf() {
        return identityConf;
    }
}
