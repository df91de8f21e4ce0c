/*
 * Bean Validation check that an Identity of type CYBER_ARK carries all the data needed to reach a
 * vault entry: app id, safe, object, url and port. A null identity or any other identity type
 * passes here, so other constraints are left to judge it.
 */
package com.splunk.dbx.server.validation.validator;

import com.splunk.dbx.model.conf.IdentityType;
import com.splunk.dbx.model.validation.CyberArkIdentityConstraints;
import com.splunk.dbx.server.api.model.Identity;

import java.util.Objects;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class CyberArkIdentityValidator implements ConstraintValidator<CyberArkIdentityConstraints, Identity> {

    @Override
    public boolean isValid(Identity identity, ConstraintValidatorContext context) {
        if (identity == null || identity.getIdentityType() != IdentityType.CYBER_ARK) {
            return true;
        }

        return isValid(identity);
    }

    private boolean isValid(Identity identity) {
        // Blank means null, empty or whitespace only, as StringUtils.isNotBlank defines it. The
        // port is only checked for presence, not for range.
        return StringUtils.isNotBlank(identity.getAppId())
            && StringUtils.isNotBlank(identity.getSafe())
            && StringUtils.isNotBlank(identity.getObject())
            && StringUtils.isNotBlank(identity.getUrl())
            && Objects.nonNull(identity.getPort());
    }
}
