/*
 * Wraps one JDBC Connection and serves queries, updates, batch updates, stored procedure calls and
 * metadata lookups over it, with the database-specific subclasses overriding single hooks. Every
 * statement or result set the class opens is pushed onto one shared stack, and close releases them
 * newest first before closing the connection, so returned result sets stay usable only until
 * close. Limits, fetch sizes and timeouts are applied to each statement before it runs, with fetch
 * size set after max rows because getFetchSize clamps against the statement's max rows. Success
 * and failure of each executed SQL string are reported to AuditLogger.
 */
package com.splunk.dbx.connector.connector.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.splunk.dbx.connector.argument.ArgumentRegister;
import com.splunk.dbx.connector.argument.impl.DefaultArgumentRegisterImpl;
import com.splunk.dbx.connector.connector.JdbcConnector;
import com.splunk.dbx.connector.logger.AuditLogger;
import com.splunk.dbx.connector.resultset.ColumnMetadata;
import com.splunk.dbx.connector.storedprocedure.StoredProcedureExecutor;
import com.splunk.dbx.connector.storedprocedure.impl.DefaultStoredProcedureExecutorImpl;
import com.splunk.dbx.model.conf.Mapping;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcConnectorImpl implements JdbcConnector {

    private final static Logger logger = LoggerFactory.getLogger(JdbcConnectorImpl.class);
    /**
     * Upper bound for any fetch size this class sets; getFetchSize clamps to it, and the
     * two-argument prepareStatement also passes it as the row limit.
     */
    private static final int MAX_FETCH_SIZE_ALLOWED = 10000;
    /**
     * Protected so subclasses can query metadata and prepare calls on it directly; close sets it
     * to null, after which any method that dereferences it throws NullPointerException.
     */
    protected Connection connection;
    /**
     * Resources opened by this connector, used as a stack: addCloseable pushes to the head and
     * close iterates from the head, so result sets are closed before the statements that produced
     * them.
     */
    private final Deque<AutoCloseable> closeables = new LinkedList<>();

    /**
     * Binds argument lists onto prepared statements, optionally with explicit SQL types;
     * subclasses use it as well.
     */
    protected ArgumentRegister register = new DefaultArgumentRegisterImpl();

    public JdbcConnectorImpl(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        // Each failure to close a resource is logged and skipped so the remaining resources and
        // the connection are still closed; the stack is cleared afterwards so a second close does
        // not close them again.
        closeables.forEach(closeable -> {
            try {
                closeable.close();
            } catch (Exception e) {
                logger.warn("action=fail_to_close_resource resource={} error={}", closeable, e.getMessage());
            }
        });
        closeables.clear();

        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.error("action=fail_to_close_connection error={}", e.getMessage());
            } finally {
                // Cleared in finally so the connection is dropped even when its close fails, and a
                // repeated close then skips this block.
                connection = null;
            }
        }
    }

    @Override
    public void addCloseable(AutoCloseable closeable) {
        closeables.push(closeable);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Runs close when the object is garbage-collected, so resources callers left open are
            // released then; super.finalize runs even if close throws.
            this.close();
        } finally {
            super.finalize();
        }
    }

    @Override
    public ResultSet executeQuery(String sql,
                                  List<Object> arguments,
                                  Integer limit,
                                  Integer fetchSize,
                                  String user) throws SQLException {
        // Passes a null query timeout, so the statement keeps the driver's default.
        return executeQuery(sql, arguments, limit, fetchSize, null, user);
    }

    protected void registerArguments(CallableStatement statement,
                                     String[] arguments) throws SQLException {
        // A null array binds nothing; otherwise array slot n is bound as a string to JDBC's
        // 1-based parameter index n + 1.
        if (arguments != null) {
            for (int n = 0; n < arguments.length; n++) {
                statement.setString(n + 1, arguments[n]);
            }
        }
    }

    @Override
    public CallableStatement prepareCall(String sql,
                                         Integer limit,
                                         Integer fetchSize,
                                         Integer queryTimeout) throws SQLException {

        // Call escape syntax must be braced, e.g. "{call p(?)};" is sent as "{call p(?)}".
        sql = removeSPTailingSemicolon(sql);

        CallableStatement statement = connection.prepareCall(sql);
        // Registered before any setter runs, so a statement whose configuration fails is still
        // released by close.
        addCloseable(statement);
        if (queryTimeout != null) {
            statement.setQueryTimeout(queryTimeout);
        }

        if (limit != null) {
            statement.setMaxRows(limit);
        }

        if (fetchSize != null){
            // Reads back the max rows just set, so the fetch size is clamped to the row limit;
            // setting fetch size before max rows would skip that clamp.
            statement.setFetchSize(getFetchSize(fetchSize, statement.getMaxRows()));
        }

        return statement;
    }

    @Override
    public ResultSetMetaData getQueryMetadata(final String sql, final String checkpointValue) throws SQLException {
        // The checkpoint value is not used, and no query timeout is set.
        return getPrepareStatementMetaData(sql, null);
    }

    @Override
    public StoredProcedureExecutor getStoredProcedureExecutor() {
        // Creates a new executor bound to this connector on every call; subclasses return their
        // own executor types.
        return new DefaultStoredProcedureExecutorImpl(this);
    }

    @Override
    public void setAutoCommit(boolean committed) throws SQLException {
        connection.setAutoCommit(committed);
    }

    @Override
    public void commit() throws SQLException {
        connection.commit();
    }

    @Override
    public void setReadOnly(boolean readonly) throws SQLException {
        connection.setReadOnly(readonly);
    }

    @Override
    public void rollback() throws SQLException {
        connection.rollback();
    }

    @Override
    public boolean isValid(int timeout, String testQuery) throws SQLException {

        if (testQuery != null) {
            try {
                logger.debug("action=validating_connection_with_customized_test_query test_query={}", testQuery);
                // Runs the test query with at most one row, fetch size one and the timeout as
                // query timeout, e.g. isValid(5, "SELECT 1") waits at most 5 seconds; only
                // SQLException turns into false, other exceptions propagate.
                executeQuery(testQuery, null, 1, 1, timeout, null);
                return true;
            } catch (SQLException e) {
                logger.error("action=error_in_validating_connection_with_customized_test_query cause={}",
                        e.getMessage(), e);
            }
            return false;
        }

        // Without a test query the driver's own check decides.
        return connection.isValid(timeout);
    }

    @Override
    public List<ColumnMetadata> getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {

        DatabaseMetaData meta = connection.getMetaData();
        // The result set goes on the close stack, so it stays open until close even after it is
        // fully read here.
        ResultSet rs = meta.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
        addCloseable(rs);

        ResultSetMetaData resultSetMetaData = rs.getMetaData();
        // Jackson mapper that turns each row map into a ColumnMetadata; single-element arrays are
        // not unwrapped into scalars during conversion.
        ObjectMapper om = new ObjectMapper().configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, false);

        // One map is reused for every row and cleared after conversion, so no keys carry over from
        // one row to the next.
        Map<String, Object> map = Maps.newHashMap();
        List<ColumnMetadata> result = new ArrayList<>();

        while (rs.next()) {

            for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                // Labels are upper-cased, e.g. column_name becomes COLUMN_NAME, so the keys are
                // the same whatever case the driver reports labels in.
                map.put(resultSetMetaData.getColumnLabel(i).toUpperCase(), rs.getObject(i));
            }

            result.add(om.convertValue(map, ColumnMetadata.class));
            map.clear();
        }

        return result;
    }

    @Override
    public List<String> getTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {

        DatabaseMetaData meta = connection.getMetaData();
        // Only the table types TABLE and VIEW are requested; other types the driver reports are
        // excluded.
        String[] typesArray = new String[2];
        typesArray[0] = "TABLE";
        typesArray[1] = "VIEW";
        ResultSet rs = meta.getTables(catalog, schemaPattern, tableNamePattern, typesArray);
        addCloseable(rs);

        // Each row contributes its TABLE_NAME value, in the order the driver returns them.
        return convertToMetaList(rs, "TABLE_NAME");
    }

    @Override
    public List<String> getSchemas(final String catalog, final String schemaPattern) throws SQLException {
        ResultSet rs = connection.getMetaData().getSchemas(catalog, schemaPattern);
        addCloseable(rs);

        return convertToMetaList(rs, "TABLE_SCHEM");
    }

    @Override
    public List<String> getSchemas() throws SQLException {
        ResultSet rs = connection.getMetaData().getSchemas();
        addCloseable(rs);

        return convertToMetaList(rs, "TABLE_SCHEM");
    }

    @Override
    public List<String> getCatalogs() throws SQLException {
        ResultSet rs = connection.getMetaData().getCatalogs();
        addCloseable(rs);

        return convertToMetaList(rs, "TABLE_CAT");
    }

    protected List<String> convertToMetaList(final ResultSet rs, final String colName) throws SQLException {

        // Reads the named column from every remaining row in order; an empty result set gives an
        // empty list, and SQL NULL values become null entries.
        List<String> metaList = new ArrayList<>();
        while (rs.next()) {
            metaList.add(rs.getString(colName));
        }
        return metaList;
    }

    @Override
    public Map<String, String> getDatabaseMetaData() throws SQLException {

        DatabaseMetaData dbm = connection.getMetaData();

        // ImmutableMap rejects null values, so a driver returning null for any of these properties
        // makes this method throw NullPointerException; the identifier delimiter is always a dot
        // rather than a value read from the driver.
        return new ImmutableMap.Builder<String, String>()
                .put("db_identifier_quote_string", dbm.getIdentifierQuoteString())
                .put("db_catalog_separator", dbm.getCatalogSeparator())
                .put("db_identifier_delimiter", ".")
                .put("db_product_name", dbm.getDatabaseProductName())
                .put("db_product_version", dbm.getDatabaseProductVersion())
                .put("db_extra_name_chars", dbm.getExtraNameCharacters())
                .build();
    }

    @Override
    public ResultSetMetaData getPrepareStatementMetaData(final String sql, final Integer queryTimeout) throws SQLException {

        PreparedStatement statement = connection.prepareStatement(sql);
        // Kept on the close stack rather than closed here, so the statement is still open when its
        // metadata is returned.
        addCloseable(statement);

        if (queryTimeout != null) {
            statement.setQueryTimeout(queryTimeout);
        }

        logger.debug("action=get_metadata_for_prepare_statement sql={}", sql);
        return statement.getMetaData();
    }

    @Override
    public ResultSet executeQuery(String sql, List<Object> arguments, Integer limit, Integer fetchSize, Integer queryTimeout, String user) throws SQLException {
        logger.debug("action=connector_executes_query sql='{}' args={} limit={} fetch_size={}", sql, arguments, limit,
                     fetchSize
        );

        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            addCloseable(statement);

            // Arguments are bound in list order before any row limit, fetch size or timeout is
            // applied.
            register.registerArguments(statement, arguments);
            if (limit != null) {
                statement.setMaxRows(limit);
            }

            // Clamped against the max rows just set, e.g. limit 100 with fetch size 500 gives a
            // fetch size of 100.
            if (fetchSize != null)
                statement.setFetchSize(getFetchSize(fetchSize,statement.getMaxRows()));

            if (queryTimeout != null) {
                statement.setQueryTimeout(queryTimeout);
            }


            // The result set joins the close stack, so the caller must finish reading it before
            // close is called.
            ResultSet rs = statement.executeQuery();
            addCloseable(rs);
            AuditLogger.success(sql);

            return rs;
        } catch (Exception e) {
            AuditLogger.error(sql, e);
            throw e;
        }
    }

    @Override
    public ResultSet executeQuery(String sql,
                                  List<Object> arguments,
                                  List<Integer> argumentType,
                                  Integer limit,
                                  Integer fetchSize,
                                  Integer queryTimeout,
                                  String user) throws SQLException {
        logger.debug("action=connector_executes_query sql='{}' args={} limit={} fetch_size={}", sql, arguments, limit,
                     fetchSize
        );

        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            addCloseable(statement);

            // Each argument gets its listed SQL type; when binding or executing with types throws
            // SQLException, the catch below retries untyped.
            register.registerArgumentsWithType(statement, arguments, argumentType);
            if (limit != null) {
                statement.setMaxRows(limit);
            }

            if (fetchSize != null ) {
                statement.setFetchSize(getFetchSize(fetchSize,statement.getMaxRows()));
            }

            if (queryTimeout != null) {
                statement.setQueryTimeout(queryTimeout);
            }


            ResultSet rs = statement.executeQuery();
            addCloseable(rs);
            AuditLogger.success(sql);

            return rs;
        } catch (SQLException e) {
            logger.warn("failed to execute query with paramtype, fallback to execute query without paramtype", e);
            AuditLogger.error(sql, e);
            // Retries through the untyped overload with the same arguments, which a subclass
            // override also intercepts; the failed statement stays on the close stack, and a
            // failure in the retry is audited again and thrown to the caller.
            return executeQuery(sql, arguments, limit, fetchSize, queryTimeout, user);
        }
    }

    @Override
    public int executeUpdate(String sql, List<Object> arguments, Integer queryTimeout) throws SQLException {
        // A null type list makes the update bind its arguments untyped.
        return executeUpdate(sql, arguments, null, queryTimeout);
    }

    @Override
    public int executeUpdate(String sql, List<Object> arguments, List<Integer> argumentType, Integer queryTimeout) throws SQLException {
        logger.debug("action=connector_executes_update sql='{}' args={}", sql, arguments);
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            addCloseable(statement);
            
            // A null type list binds untyped; otherwise each argument gets the SQL type at the
            // same position.
            if (argumentType == null){
                register.registerArguments(statement, arguments);  
            } else {
                register.registerArgumentsWithType(statement, arguments, argumentType);  
            }

            if (queryTimeout != null) {
                statement.setQueryTimeout(queryTimeout);
            }
            // Returns the driver's update count for this single statement.
            int res = statement.executeUpdate();

            AuditLogger.success(sql);
            return res;
        } catch (SQLException e) {
            AuditLogger.error(sql, e);
            throw e;
        }
    }

    @Override
    public int executeBatchUpdate(String sql, List<List<Object>> arguments, Integer queryTimeout) throws SQLException {
        // With no type lists every row binds untyped.
        return executeBatchUpdate(sql, arguments, null, queryTimeout);
    }

    @Override
    public PreparedStatement prepareStatement(String parametrizedSql, int fetchSize) throws SQLException {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(parametrizedSql);
            // The statement is not added to the close stack, so the caller owns it and must close
            // it; the cap is passed as the row limit, e.g. a request of 50000 becomes 10000.
            statement.setFetchSize(getFetchSize(fetchSize, MAX_FETCH_SIZE_ALLOWED));
            return statement;
        } catch (SQLException e) {
            // Closed here only on failure, so a statement whose setup failed is not left open.
            if (statement != null) {
                statement.close();
            }
            AuditLogger.error(parametrizedSql, e);
            throw e;
        }
    }

    @Override
    public int executeBatchUpdate(String sql, List<List<Object>> argumentsList, List<List<Integer>> argumentTypesList, Integer queryTimeout) throws SQLException {
        logger.debug("action=connector_executes_batch_update sql={} args={} args_type={}", sql, argumentsList, argumentTypesList);
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            addCloseable(statement);

            if (queryTimeout != null) {
                statement.setQueryTimeout(queryTimeout);
            }

            final int affectedRecords;
            // Batching is used only when the driver reports batch support; otherwise each row runs
            // as its own update. Either way all rows share one prepared statement.
            if (connection.getMetaData().supportsBatchUpdates()) {
                affectedRecords = doBatchUpdate(statement, argumentsList, argumentTypesList);
            } else {
                affectedRecords = doSimpleUpdate(statement, argumentsList, argumentTypesList);
            }

            AuditLogger.success(sql);
            return affectedRecords;
        } catch (SQLException e) {
            AuditLogger.error(sql, e);
            throw e;
        }
    }

    /**
     * Binds and executes each row in turn on the shared statement and sums the update counts; a
     * null argument list runs nothing and returns 0.
     */
    private int doSimpleUpdate(PreparedStatement statement, List<List<Object>> argumentsList, List<List<Integer>> argumentTypesList) throws SQLException {
        int affectedRows = 0;
        if (argumentsList != null) {
            for (int i = 0; i < argumentsList.size(); i++) {
                List<Object> arguments = argumentsList.get(i);
                // Type lists are matched to rows by index, and rows past the end of the type list
                // bind untyped, e.g. three rows with one type list bind row 0 typed and rows 1 and
                // 2 untyped.
                List<Integer> argumentTypes = (argumentTypesList != null && argumentTypesList.size() > i) ? argumentTypesList.get(i) : null;
                if (argumentTypes == null) {
                    register.registerArguments(statement, arguments);
                } else {
                    register.registerArgumentsWithType(statement, arguments, argumentTypes);
                }
                // Rows run one at a time, so rows before a failing one have already been sent when
                // the SQLException propagates.
                affectedRows += statement.executeUpdate();
            }
        }
        return affectedRows;
    }

    /**
     * Queues one batch entry per row, binding exactly as doSimpleUpdate does, then sends them in
     * one executeBatch call; a null argument list sends an empty batch.
     */
    private int doBatchUpdate(PreparedStatement statement, List<List<Object>> argumentsList, List<List<Integer>> argumentTypesList) throws SQLException {

        if (argumentsList != null) {
            for (int i = 0; i < argumentsList.size(); i++) {
                List<Object> arguments = argumentsList.get(i);
                List<Integer> argumentTypes = (argumentTypesList != null && argumentTypesList.size() > i) ? argumentTypesList.get(i) : null;
                if (argumentTypes == null) {
                    register.registerArguments(statement, arguments);
                } else {
                    register.registerArgumentsWithType(statement, arguments, argumentTypes);
                }
                // addBatch records the current bindings, so the next row can rebind the same
                // statement.
                statement.addBatch();
            }
        }
        // Sums the per-row update counts, e.g. [1, 1, 2] gives 4. Negative markers such as
        // SUCCESS_NO_INFO count as no rows.
        return Arrays.stream(statement.executeBatch()).filter(count -> count >= 0).sum();
    }

    @Override
    public List<Mapping> quoteColumnNames(List<Mapping> mappings) {
        // Names are left unquoted and the same list is returned; subclasses wrap names in their
        // own quote characters.
        return mappings;
    }

    @Override
    public List<String> processHeaders(List<String> headers) {
        // Headers pass through unchanged; subclasses may override this hook.
        return headers;
    }

    protected int getFetchSize(int fetchSize, int maxRows) {
        // A max row count of 0 means no limit, so it is replaced by Integer.MAX_VALUE before
        // taking the minimum.
        maxRows = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
        fetchSize = Math.min(fetchSize, maxRows);
        // The result is the smallest of the request, the row limit and 10000, e.g. request 500
        // with 100 max rows gives 100, and request 20000 with no limit gives 10000; a negative
        // request passes through as is.
        fetchSize = Math.min(fetchSize, MAX_FETCH_SIZE_ALLOWED);

        // Warns whenever the result equals the cap, including a request of exactly 10000.
        if (fetchSize == MAX_FETCH_SIZE_ALLOWED) {
            logger.warn("fetch size value reached the allowed max value, MAX_FETCH_SIZE_ALLOWED={}", MAX_FETCH_SIZE_ALLOWED);
        }

        return fetchSize;
    }

    /**
     * Trims, then removes one final semicolon, e.g. " SELECT 1; " becomes "SELECT 1"; without a
     * trailing semicolon the original, untrimmed string is returned, and only one semicolon is
     * removed per call.
     */
    protected String removeTailingSemicolon(String sql) {
        String trimmed = sql.trim();
        if (trimmed.endsWith(";")) {
            return trimmed.substring(0, trimmed.length() - 1);
        }
        return sql;
    }

    private String removeSPTailingSemicolon(String sql) {
        int leftBracketIndex = sql.indexOf("{");
        int rightBracketIndex = sql.indexOf("}");
        // Requires both braces: without them indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. Text outside the first { and the first } is dropped,
        // e.g. "{call p(?);}" becomes "{call p(?)}".
        String innerSql = sql.substring(leftBracketIndex + 1, rightBracketIndex);

        return String.format("{%s}", removeTailingSemicolon(innerSql));
    }
}
