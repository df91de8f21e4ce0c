/*
 * Mutable holder for the result of a connection check and the database's name-syntax and product
 * strings. Lombok generates accessors and a field-by-field equals and hashCode, while toString is
 * written out by hand.
 */
package com.splunk.dbx.server.api.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@EqualsAndHashCode
public class ConnectionStatus {
    /**
     * Boxed, so it stays null until set, and equals and hashCode treat null as different from
     * false.
     */
    private Boolean valid;
    private String dbIdentifierDelimiter;
    private String dbCatalogSeparator;
    private String dbExtraNameChars;
    private String dbProductVersion;
    private String dbIdentifierQuoteString;
    private String dbProductName;
    private String errorMessage;

    @Override
    public String toString() {
        // Prints this field under the label isValid; the string fields are quoted and null ones
        // print as 'null'.
        return "ConnectionStatus{isValid=" + valid + ", dbIdentifierDelimiter='" + dbIdentifierDelimiter
                + "', dbCatalogSeparator='" + dbCatalogSeparator + "', dbExtraNameChars='" + dbExtraNameChars
                + "', dbProductVersion='" + dbProductVersion + "', dbIdentifierQuoteString='" + dbIdentifierQuoteString
                + "', dbProductName='" + dbProductName + "', errorMessage='" + errorMessage + "'}";
    }
}
