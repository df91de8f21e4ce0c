/*
 * Identity event subclass marking an updated identity configuration; it holds nothing of its own.
 */
package com.splunk.dbx.server.api.service.event;

import com.splunk.dbx.model.conf.IdentityConf;

public class UpdatedIdentityEvent extends IdentityEvent {
    public UpdatedIdentityEvent(IdentityConf identityConf) {
        super(identityConf);
    }
}
