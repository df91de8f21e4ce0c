/*
 * Runs a stored procedure call and returns its result set, or an empty Optional if there is none.
 */
package com.splunk.dbx.connector.storedprocedure;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

public interface StoredProcedureExecutor {

    Optional<ResultSet> executeStoredProcedure(String sql, List<Object> arguments, Integer limit, Integer fetchSize, Integer queryTimeout) throws SQLException;

}
