/*
 * Converts the current row of a JDBC result set into a RowWithTime by first choosing the event
 * time and then reading the column values through the wrapped RowProcessor. The time is either the
 * wall clock or a timestamp column chosen in InputConf. That column is read natively with a
 * zone-aware Calendar, or as a string parsed with the configured pattern. String parsing runs in
 * three steps: date, then time of day, then zone, with the connection's time zone taking
 * precedence over any zone found in the text. Columns must be skipped through skipColumn before
 * rows are processed, because the row processor is shared state.
 */
package com.splunk.dbx.server.dbinput.recordreader.columnprocessor;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.dbinput.recordreader.RowWithTime;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Calendar;
import java.util.Optional;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process row with time
 */
public class RowWithTimeProcessor implements Function<ResultSet, RowWithTime> {

    private static final Logger logger = LoggerFactory.getLogger(RowWithTimeProcessor.class);
    private final RowProcessor rowProcessor;
    private final InputConf inputConf;

    public RowWithTimeProcessor(RowProcessor rowProcessor, InputConf inputConf) {
        this.rowProcessor = rowProcessor;
        this.inputConf = inputConf;
    }

    /**
     * Forwards to the row processor only; the timestamp column position is not affected.
     */
    public void skipColumn(int index) {
        rowProcessor.skipColumn(index);
    }

    @Override
    public RowWithTime apply(ResultSet resultSet) {
        final String inputStanza = inputConf.getTitle();
        // JDBC column position of the timestamp; it is used only in dbColumn mode.
        final Integer columnIndex = inputConf.getInputTimestampColumnPosition();

        final Timestamp time;
        final InputConf.IndexTimeMode indexTimeMode = inputConf.getIndexTimeMode();

        // SQLException can come from metadata, getString or getTimestamp, and each is handled by
        // the same catch below.
        try {
            // when explicitly presented, this overwrites the time zone reported by Java/DB driver
            final Optional<ZoneId> indexingTimeZoneOptional = Optional.ofNullable(inputConf.getConnection().getTimezone());
            // default to the system default zone
            final ZoneId zoneId = indexingTimeZoneOptional.orElse(ZoneId.systemDefault());

            switch (indexTimeMode) {
                case current:
                    final long now = System.currentTimeMillis();
                    logger.debug("action=setting_event_time_to_current_time input={} time={}", inputStanza, now);
                    time = new Timestamp(now);
                    break;
                case dbColumn:
                    // Without a configured pattern, the driver converts the column itself.
                    if (Strings.isNullOrEmpty(inputConf.getInputTimestampFormat())) {
                        // The guard avoids extra metadata and getString calls on the result set
                        // when debug output is off.
                        if (logger.isDebugEnabled()) {
                            logger.debug("action=reading_timestamp_from_db input={} zoneId={} type={} value={}",
                                    inputStanza,
                                    zoneId,
                                    resultSet.getMetaData().getColumnType(columnIndex),
                                    resultSet.getString(columnIndex)
                            );
                        }

                        // The Calendar tells the driver which zone to assume for a value stored
                        // without one, so the configured connection zone, or else the JVM default,
                        // sets the instant.
                        time = resultSet.getTimestamp(columnIndex, Calendar.getInstance(TimeZone.getTimeZone(zoneId)));
                    } else {
                        // With a pattern configured, the column is read as text, and the driver's
                        // own timestamp conversion is not used.
                        final String timeString = resultSet.getString(columnIndex);
                        logger.debug("action=extracting_time_from_string input={} value={}", inputStanza, timeString);
                        time = extractTimestampFromString(indexingTimeZoneOptional, timeString);
                        logger.debug("action=extracting_time_from_string_with_timezone input={} time={}", inputStanza, time);
                    }
                    break;
                default:
                    // Any mode without a case fails the whole row instead of inventing a time.
                    throw new RuntimeException(String.format("unknown index time mode %s", indexTimeMode));
            }
        } catch (SQLException ex) {
            logger.error("action=sql_exception_when_get_timestamp input={} column={}", inputStanza, inputConf.getInputTimestampColumnName(), ex);
            // We cannot tolerate any timestamp error.
            throw new RuntimeException(ex);
        }

        // The column values are read after the timestamp, from the same cursor position.
        return new RowWithTime(time, rowProcessor.apply(resultSet));
    }

    /**
     * Extract time from string:
     * 1. date extraction
     * 2. time extraction
     * 3. zone extraction
     */
    private Timestamp extractTimestampFromString(Optional<ZoneId> indexingTimeZoneOptional,
                                                 String timeString) {
        // The pattern is compiled on every call, and parse throws DateTimeParseException when the
        // text does not match it.
        final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(inputConf.getInputTimestampFormat());
        final TemporalAccessor temporalAccessor = dateTimeFormatter.parse(timeString);

        // A date is mandatory; a pattern that yields only a time of day makes the row fail here.
        final LocalDate localDate = extractLocalDate(indexingTimeZoneOptional, temporalAccessor)
                .orElseThrow(() -> new RuntimeException("Unable to extract any date from " + timeString));
        final LocalDateTime localDateTime = extractLocalDateTime(temporalAccessor, localDate);
        final ZonedDateTime zonedDateTime = extractZonedDateTime(indexingTimeZoneOptional, temporalAccessor, localDateTime);

        // The epoch milliseconds fix one instant, so the resulting Timestamp no longer depends on
        // any zone.
        final long epochConverted = zonedDateTime.toInstant().toEpochMilli();
        return new Timestamp(epochConverted);
    }

    private ZonedDateTime extractZonedDateTime(Optional<ZoneId> indexingTimeZoneOptional,
                                               TemporalAccessor temporalAccessor,
                                               LocalDateTime localDateTime) {
        ZonedDateTime zonedDateTime;
        // TemporalQueries.zone returns either a region zone or an offset parsed from the text, and
        // null when the pattern has neither.
        final Optional<ZoneId> zoneIdOptional = Optional.ofNullable(temporalAccessor.query(TemporalQueries.zone()));
        if (zoneIdOptional.isPresent()) {
            zonedDateTime = ZonedDateTime.of(localDateTime, zoneIdOptional.get());
            if (indexingTimeZoneOptional.isPresent()) {
                logger.debug("action=override_timezone_declared_in_string zoneIdFound={}, zoneIdUsed={}", zoneIdOptional.get(),
                        indexingTimeZoneOptional.get());
                // withZoneSameLocal keeps the wall-clock time and swaps the zone, so "10:00
                // +02:00" with a configured UTC zone becomes 10:00 UTC, not 08:00 UTC.
                zonedDateTime = zonedDateTime.withZoneSameLocal(indexingTimeZoneOptional.get());
            }
        } else {
            // With no zone in the text, the configured zone is used, or else the JVM default,
            // matching the native-column path.
            final ZoneId zoneId = indexingTimeZoneOptional.orElse(ZoneId.systemDefault());
            zonedDateTime = ZonedDateTime.of(localDateTime, zoneId);
            logger.debug("action=extracting_time_from_string_without_timezone zoneIdUsed={}", zoneId);
        }
        return zonedDateTime;
    }

    private LocalDateTime extractLocalDateTime(TemporalAccessor temporalAccessor,
                                               LocalDate localDate) {
        final LocalDateTime localDateTime;

        final Optional<LocalTime> localTimeOptional = Optional.ofNullable(temporalAccessor.query(TemporalQueries.localTime()));
        // A pattern with a date but no time of day yields midnight at the start of that date.
        if (localTimeOptional.isPresent()) {
            localDateTime = LocalDateTime.of(localDate, localTimeOptional.get());
        } else {
            logger.debug("action=use_start_of_day_as_no_time_found");
            localDateTime = localDate.atStartOfDay();
        }
        return localDateTime;
    }

    private Optional<LocalDate> extractLocalDate(Optional<ZoneId> indexingTimeZoneOptional,
                                                 TemporalAccessor temporalAccessor) {
        // The result is empty when the parsed fields give no full date, and the caller then
        // throws.
        return Optional.ofNullable(temporalAccessor.query(TemporalQueries.localDate()));
    }
}
