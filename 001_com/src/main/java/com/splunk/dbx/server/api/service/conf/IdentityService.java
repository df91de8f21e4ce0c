/*
 * Configuration contract for identities. It adds operations that change only an identity's status
 * or its access control list; both can fail on missing or locked entities.
 */
package com.splunk.dbx.server.api.service.conf;

import com.splunk.dbx.exception.EntityLockedException;
import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.conf.ACL;
import com.splunk.dbx.server.api.model.Identity;
import com.splunk.dbx.server.api.model.IdentityStatus;

public interface IdentityService extends ConfigService<Identity> {
    Identity updateStatus(String name, IdentityStatus identityStatus) throws NotFoundException, EntityLockedException;
    Identity updatePermissions(String name, ACL acl) throws NotFoundException, EntityLockedException;
}
