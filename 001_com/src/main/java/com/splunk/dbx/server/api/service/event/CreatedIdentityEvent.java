/*
 * Identity event subclass marking that an identity configuration was created.
 */
package com.splunk.dbx.server.api.service.event;

import com.splunk.dbx.model.conf.IdentityConf;

public class CreatedIdentityEvent extends IdentityEvent {
    public CreatedIdentityEvent(IdentityConf identityConf) {
        super(identityConf);
    }
}
