/*
 * Carries one identity configuration, set at construction and exposed through a getter only.
 */
package com.splunk.dbx.server.api.service.event;

import com.splunk.dbx.model.conf.IdentityConf;

public class UpdateIdentityEvent {
    private IdentityConf identityConf;

    public IdentityConf getIdentityConf() {
        return identityConf;
    }

    public UpdateIdentityEvent(IdentityConf conf) {
        this.identityConf = conf;
    }
}
