/*
 * Reads a DATE, TIME or TIMESTAMP column with a Calendar set to the given zone, or to the JVM
 * default zone when none is given, and returns the value's toString form.
 */
package com.splunk.dbx.connector.resultset.converter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultSetTimezoneConverter {

  private static final Logger logger = LoggerFactory.getLogger(ResultSetTimezoneConverter.class);

  public String applyTimezoneToColumn(ResultSet rs, int columnIndex, int columnType, ZoneId zoneIdOptional) throws SQLException {
    ZoneId zoneId = (zoneIdOptional != null) ? zoneIdOptional : ZoneId.systemDefault();
    switch (columnType) {
      case Types.DATE:
        // The Calendar tells the driver which zone to use when building the value; SQL NULL gives
        // null through readTemporalValue.
        return readTemporalValue(rs.getDate(columnIndex, Calendar.getInstance(TimeZone.getTimeZone(zoneId))));
      case Types.TIME:
        return readTemporalValue(rs.getTime(columnIndex, Calendar.getInstance(TimeZone.getTimeZone(zoneId))));
      case Types.TIMESTAMP:
        return readTemporalValue(rs.getTimestamp(columnIndex, Calendar.getInstance(TimeZone.getTimeZone(zoneId))));
    }
    // Other column types are read as plain strings without zone handling.
    logger.debug("action=skip_apply_timezone columnIndex={}, columnType={}", columnIndex, columnType);
    return rs.getString(columnIndex);
  }

  private String readTemporalValue(Object object) {
    if (object != null) {
      return object.toString();
    }
    return null;
  }

}
