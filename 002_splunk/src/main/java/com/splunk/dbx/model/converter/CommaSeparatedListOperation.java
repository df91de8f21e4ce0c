/*
 * Defines the comma shared as the separator for list values.
 */
package com.splunk.dbx.model.converter;

public interface CommaSeparatedListOperation {
 String VALUE_SEPARATOR = ",";
}
