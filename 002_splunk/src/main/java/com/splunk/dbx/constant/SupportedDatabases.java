/*
 * Identifiers for the supported database types, as plain strings in a holder that cannot be
 * instantiated. InfluxDB has two entries, one per query language (Flux and InfluxQL), so a caller
 * must choose the variant and not just the product.
 */
package com.splunk.dbx.constant;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class SupportedDatabases {

  public static final String MYSQL = "mysql";
  public static final String ORACLE = "oracle";
  public static final String DB2 = "db2";
  public static final String INFORMIX = "informix";
  public static final String MSSQL = "mssql";
  public static final String POSTGRES = "postgres";
  public static final String SYBASE_SA = "sybase_sa";
  public static final String GENERIC_MSSQL_KERBEROS = "generic_mssql_kerberos";
  public static final String SNOWFLAKE = "snowflake";

  public static final String INFLUXDB_FLUX = "influxdb_flux";

  public static final String INFLUXDB_INFLUX_QL = "influxdb_influx_ql";
}
