package com.splunk.search.support;

/**
 * Checks one named argument value. It returns nothing, so a rejected value can only be signalled
 * by throwing.
 */
public interface Validator {
    /**
     * @param fieldName The name of the validating argument
     * @param fieldValue The value of the validating argument
     */
    public void validate(String fieldName, Object fieldValue);
}
