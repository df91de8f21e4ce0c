/*
 * Shared string and numeric constants used across the connector, kept in a static holder that
 * cannot be instantiated.
 */
package com.splunk.dbx.constant;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Constant {

  public static final String PASSWORD = "password";

  public static final String NULL = "";

  public static final String EVENT_TIME = "_$EVENT_TIME$_";

  public static final String DBX_HEC_NAME = "db-connect-http-input";
  public static final String DBX_HEC_NAME_NOAH = "db-connect-hec-elb-input";

  public static final int MAX_TOTAL_CONNECTIONS = 16;
}
