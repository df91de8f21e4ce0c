package com.splunk.dbx.server.validation.validator;

import com.splunk.dbx.model.validation.StanzaId;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Null passes (NotBlank decides that). A name must not be empty, start or end with whitespace,
 * or hold a control character, a slash, a backslash or a square bracket: it becomes a conf
 * stanza header and a REST path segment.
 */
public class StanzaIdValidator implements ConstraintValidator<StanzaId, String> {

    @Override
    public boolean isValid(String name, ConstraintValidatorContext context) {
        if (name == null) {
            return true;
        }
        return !name.isEmpty()
                && name.equals(name.strip())
                && name.chars().noneMatch(c -> Character.isISOControl(c) || "/\\[]".indexOf(c) >= 0);
    }
}
