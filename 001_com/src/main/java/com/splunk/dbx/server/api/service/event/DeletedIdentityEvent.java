/*
 * Identity event subclass marking a deleted identity configuration; it adds nothing beyond its
 * type.
 */
package com.splunk.dbx.server.api.service.event;

import com.splunk.dbx.model.conf.IdentityConf;

public class DeletedIdentityEvent extends IdentityEvent {
    public DeletedIdentityEvent(IdentityConf identityConf) {
        super(identityConf);
    }
}
