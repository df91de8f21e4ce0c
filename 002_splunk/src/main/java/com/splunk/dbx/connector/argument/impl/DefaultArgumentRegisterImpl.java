/*
 * Binds a list of query arguments to the parameters of a PreparedStatement. Each value goes
 * through setArgument, which takes its SQL type either from the statement's parameter metadata or
 * from a type list the caller gives. It turns date, time and timestamp strings into java.sql
 * objects and then calls setObject with that type. When the metadata can't be read, values are
 * bound untyped instead. Positions are 1-based plus an offset, so with offset 2 the first argument
 * lands on parameter 3.
 */
package com.splunk.dbx.connector.argument.impl;

import com.splunk.dbx.connector.argument.ArgumentRegister;

import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultArgumentRegisterImpl implements ArgumentRegister {
    private static final Logger logger = LoggerFactory.getLogger(DefaultArgumentRegisterImpl.class);

    @Override
    public void setArgument(PreparedStatement pStmt, int n, int dataType, Object argument) throws SQLException {
        // Null values are bound with Types.NULL, whatever type the parameter has.
        if (argument == null) {
            pStmt.setNull(n, Types.NULL);
        } else {
            // TIMESTAMP_WITH_TIMEZONE is narrowed to TIMESTAMP here, so such strings are parsed by
            // parseTimestamp and bound as TIMESTAMP.
            int supportedSqlType = getSupportedSqlType(dataType);
            argument = convert(argument, supportedSqlType);
            pStmt.setObject(n, argument, supportedSqlType);
        }
    }

    @Override
    public void registerArguments(PreparedStatement pStmt, List<Object> arguments) throws SQLException {
        registerArguments(pStmt, arguments, 0);
    }

    @Override
    public void registerArguments(PreparedStatement pStmt, List<Object> arguments, int offset) throws SQLException {
        if (arguments == null) {
            return;
        }
        try {
            // The metadata is read at the same shifted index as the binding, so getParameterType(i
            // + offset) must cover each argument's position.
            ParameterMetaData meta = pStmt.getParameterMetaData();
            if (meta == null) {
                fallbackRegisterArgumentsWithoutType(pStmt, arguments, offset);
            } else {
                for (int i = 1; i <= arguments.size(); i++) {
                        setArgument(pStmt, i + offset, meta.getParameterType(i + offset), arguments.get(i - 1));
                }
            }
        } catch (SQLException | NumberFormatException e) {
            fallbackRegisterArgumentsWithoutType(pStmt, arguments, offset);
        }
    }

    @Override
    public void registerArgumentsWithType(PreparedStatement pStmt, List<Object> arguments, List<Integer> argumentsType) throws SQLException {
        registerArgumentsWithType(pStmt, arguments, argumentsType, 0);
    }

    @Override
    public void registerArgumentsWithType(PreparedStatement pStmt, List<Object> arguments, List<Integer> argumentsType, int offset) throws SQLException {
        // Arguments and types are paired by position, so a count mismatch is refused before
        // anything is bound.
        if (arguments.size() != argumentsType.size()) {
            throw new RuntimeException("Param's count should equals the paramtype's count");
        }
        for (int i = 1; i <= argumentsType.size(); i++) {
            setArgument(pStmt, i + offset, argumentsType.get(i - 1), arguments.get(i - 1));
        }
    }

    /**
     * Set object\null to PreparedStatement based on input value
     *
     * @param pStmt PreparedStatement
     * @param idx   index of current position in sql
     * @param o     Object
     * @throws SQLException SQLException
     */
    private void setObject(PreparedStatement pStmt, int idx, final Object o) throws SQLException {
        if (o == null) {
            pStmt.setNull(idx, Types.NULL);
        } else {
            pStmt.setObject(idx, o);
        }
    }

    /**
     * convert argument to expected type
     *
     * @param argument argument from input
     * @param dataType supported data type
     * @return converted argument
     */
    private Object doConvert(Object argument, int dataType) {
        // Only strings are converted and other objects pass through as they are. Strings for types
        // other than DATE, TIME and TIMESTAMP come back trimmed.
        if (!(argument instanceof String)) {
            return argument;
        }

        String arg = ((String) argument).trim();
        if (dataType == Types.DATE) {
            return parseDate(arg);
        } else if (dataType == Types.TIME) {
            return parseTime(arg);
        } else if (dataType == Types.TIMESTAMP) {
            return parseTimestamp(arg);
        }
        return arg;
    }

    private Object convert(Object argument, int dataType) {
        try {
            return doConvert(argument, dataType);
        } catch (Exception e) {
            logger.warn("Failed to convert argument: {} to correct data type: {}", argument, dataType);
            return argument;
        }
    }

    /**
     * fallbackRegisterArgumentsWithoutType for jdbc driver, if metadata is null or unavailable
     *
     * @param pStmt     PreparedStatement
     * @param arguments List<Object>
     * @param offset    position offset
     * @throws SQLException SQLException
     */
    private void fallbackRegisterArgumentsWithoutType(PreparedStatement pStmt, List<Object> arguments, int offset) throws SQLException {
        for (int i = 1; i <= arguments.size(); i++) {
            setObject(pStmt, i + offset, arguments.get(i - 1));
        }
    }

    /**
     * parse string arg to java.sql.Timestamp object
     *
     * @param arg argument from input
     * @return java.sql.Timestamp object
     */
    private Timestamp parseTimestamp(String arg) {
        // The first space separates the date from the time, and a second space marks a zone. For
        // 'yyyy-mm-dd hh:mm:ss UTC' the zone branch is taken, while 'yyyy-mm-dd hh:mm:ss.fff' goes
        // straight to Timestamp.valueOf.
        int indexOfTimeSeparator = arg.indexOf(' ');
        int indexOfTimezoneSeparator = arg.indexOf(' ', indexOfTimeSeparator + 1);
        if (indexOfTimezoneSeparator > 0) {
            return parseTimestampWithTimezone(arg, indexOfTimezoneSeparator);
        }
        return Timestamp.valueOf(arg);
    }

    private Timestamp parseTimestampWithTimezone(String arg, int indexOfTimezoneSeparator) {
        String datetime = arg.substring(0, indexOfTimezoneSeparator).trim();
        String timezone = arg.substring(indexOfTimezoneSeparator).trim();
        // The date-time is read as wall time in the given zone and turned into an instant, so the
        // Timestamp holds that absolute moment. ZoneId.of throws for an unknown zone, which
        // convert catches.
        LocalDateTime localDateTime = Timestamp.valueOf(datetime).toLocalDateTime();
        ZoneId zoneId = ZoneId.of(timezone);
        ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, zoneId);
        return Timestamp.from(zonedDateTime.toInstant());
    }

    /**
     * parse string arg to java.sql.Time object
     *
     * @param arg argument from input
     * @return java.sql.Time object
     */
    private Time parseTime(String arg) {
        int idx = arg.indexOf(' ');
        // Without a space, the whole string must already be in hh:mm:ss form.
        if (idx < 0) {
            return Time.valueOf(arg);
        }

        // For 'yyyy-mm-dd hh:mm:ss.fff' the text between the space and the dot is kept, which
        // drops the fractional seconds. A dot before the space is not treated as the end, and
        // everything after the space is used.
        int endIdx = arg.indexOf('.');
        if (endIdx > idx) {
            return Time.valueOf(arg.substring(idx, endIdx).trim());
        } else {
            return Time.valueOf(arg.substring(idx).trim());
        }
    }

    /**
     * parse string arg to java.sql.Date object
     *
     * @param arg argument from input
     * @return java.sql.Date object
     */
    private Date parseDate(String arg) {
        // Only the text before the first space is kept, so a full timestamp string yields just its
        // date part.
        int idx = arg.indexOf(' ');
        if (idx < 0) {
            return Date.valueOf(arg);
        } else {
            return Date.valueOf(arg.substring(0, idx));
        }
    }

    /**
     * Every other type code passes through unchanged.
     */
    private int getSupportedSqlType(int sqlType) {
        switch (sqlType) {
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Types.TIMESTAMP;
            default:
                return sqlType;
        }
    }
}
