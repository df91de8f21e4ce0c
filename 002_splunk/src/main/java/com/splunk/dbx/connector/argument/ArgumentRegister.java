package com.splunk.dbx.connector.argument;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public interface ArgumentRegister {
    /**
     * set argument to sql with correct data type
     *
     * @param pStmt      PreparedStatement
     * @param n          index of current position in sql
     * @param dataType   supported data type
     * @param argument argument to be set
     * @throws SQLException SQLException
     */
    void setArgument(PreparedStatement pStmt, int n, int dataType, Object argument) throws SQLException;

    /**
     * @param pStmt     PreparedStatement
     * @param arguments arguments list
     * @throws SQLException SQLException
     */
    void registerArguments(PreparedStatement pStmt, List<Object> arguments) throws SQLException;

    /**
     * @param pStmt     PreparedStatement
     * @param arguments arguments list
     * @param offset    position offset
     * @throws SQLException SQLException
     */
    void registerArguments(PreparedStatement pStmt, List<Object> arguments, int offset) throws SQLException;

    /**
     * @param pStmt         PreparedStatement
     * @param arguments     arguments list
     * @param argumentsType argument type list
     * @throws SQLException SQLException
     */
    void registerArgumentsWithType(PreparedStatement pStmt, List<Object> arguments, List<Integer> argumentsType) throws SQLException;

    /**
     * @param pStmt         PreparedStatement
     * @param arguments     arguments list
     * @param argumentsType argument type list
     * @param offset        position offset
     * @throws SQLException SQLException
     */
    void registerArgumentsWithType(PreparedStatement pStmt, List<Object> arguments, List<Integer> argumentsType, int offset) throws SQLException;
}
