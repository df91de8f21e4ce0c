/*
 * Holds string keys that name database types and connection variants; each one is implicitly
 * public, static and final, like every interface field.
 */
package com.splunk.dbx.constant;

public interface DB {
    String MYSQL                    = "mysql";
    /**
     * This is the only value here that separates words with hyphens, so a key written with
     * underscores will not equal it.
     */
    String MYSQL_NO_PASSWORD        = "mysql-no-password";
    String ORACLE                   = "oracle";
    String ORACLE_SSL               = "oracle_ssl";
    String ORACLE_SERVICE           = "oracle_service";
    String DB2                      = "db2";
    String INFORMIX                 = "informix";
    String MEMSQL                   = "memsql";
    String MSSQL                    = "mssql";
    String MSSQL_JTDS     	        = "mssql_jtds";
    String MSSQL_KERBEROS           = "mssql_kerberos";
    String POSTGRES                 = "postgres";
    String SYBASE_ASE               = "sybase_ase";
    String SYBASE_IQ                = "sybase_iq";
    String SYBASE_SA                = "sybase_sa";
    String TERADATA                 = "teradata";
    String SPARK_SQL                = "spark_sql";
    /**
     * The only difference from MSSQL_KERBEROS is the generic_ prefix.
     */
    String GENERIC_MSSQL_KERBEROS   = "generic_mssql_kerberos";
}
