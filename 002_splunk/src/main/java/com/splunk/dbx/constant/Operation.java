/*
 * String names for each operation kind (input, output, query, lookup, validation and alert
 * output), kept as constants so every caller compares against one spelling.
 */
package com.splunk.dbx.constant;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Operation {

  public static final String DBIPUT = "dbinput";
  public static final String DBOUTPUT = "dboutput";
  public static final String DBXQUERY = "dbxquery";
  public static final String DBXLOOKUP = "dbxlookup";
  public static final String DBXOUTPUT = "dbxoutput";
  public static final String VALIDATION = "validation";
  public static final String ALERT_OUTPUT = "alert_output";
}
