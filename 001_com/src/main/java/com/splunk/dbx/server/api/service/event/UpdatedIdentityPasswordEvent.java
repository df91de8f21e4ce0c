/*
 * Identity event subclass marking a password change on an identity configuration.
 */
package com.splunk.dbx.server.api.service.event;

import com.splunk.dbx.model.conf.IdentityConf;

public class UpdatedIdentityPasswordEvent extends IdentityEvent {
    public UpdatedIdentityPasswordEvent(IdentityConf identityConf) {
        super(identityConf);
    }
}
