/*
 * Stamps each result-set record with an event time by replacing its header with one that keeps the
 * same number and source and sets a new creation date. The input's index time mode picks the
 * source. dbColumn reads the configured timestamp column, either as a JDBC timestamp interpreted
 * in the connection timezone or, when a format pattern is configured, by parsing the column's
 * string. current uses the wall clock. SQL errors and unknown modes are rethrown as
 * RuntimeException.
 */
package com.splunk.dbx.server.dbinput.task.processors;

import com.google.common.base.Strings;
import com.splunk.dbx.connector.utils.DataUtils;
import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.dbinput.task.DbInputTask;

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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.easybatch.core.processor.RecordProcessor;
import org.easybatch.core.record.GenericRecord;
import org.easybatch.core.record.Header;
import org.easybatch.core.record.Record;

@Slf4j
public class ExtractIndexingTimeProcessor implements RecordProcessor<Record<ResultSet>, Record<ResultSet>> {
    private final DbInputTask task;

    public ExtractIndexingTimeProcessor(DbInputTask dbInputTask) {
        this.task = dbInputTask;
    }

    @Override
    public Record<ResultSet> processRecord(Record<ResultSet> rec) {
        ResultSet resultSet = rec.getPayload();
        Timestamp timestamp = extractTimestamp(resultSet);
        Header originalHeader = rec.getHeader();
        // The header is rebuilt rather than changed. EventMarshaller later reads its creation date
        // for the event "time".
        Header header = new Header(originalHeader.getNumber(), originalHeader.getSource(), timestamp);
        return new GenericRecord<>(header, resultSet);
    }

    private Timestamp extractTimestamp(ResultSet resultSet) {
        final InputConf inputConf = task.getInputConf();
        String inputStanza = inputConf.getTitle();
        Integer columnIndex = inputConf.getInputTimestampColumnPosition();
        InputConf.IndexTimeMode indexTimeMode = inputConf.getIndexTimeMode();
        try {
            // indexingTimeZone stays null unless the connection sets a timezone, which lets string
            // parsing tell a configured zone from the default. zoneId always has a value for the
            // JDBC path. An invalid timezone id makes ZoneId.of throw an exception that is not a
            // SQLException, so it propagates unwrapped.
            ZoneId indexingTimeZone = null;
            ZoneId zoneId = ZoneId.systemDefault();
            String timezone = inputConf.getConnection().getTimezone();
            if (StringUtils.isNotEmpty(timezone)) {
                zoneId = ZoneId.of(timezone);
                indexingTimeZone = zoneId;
            }

            Timestamp time;
            switch (indexTimeMode) {
                case dbColumn:
                    if (Strings.isNullOrEmpty(inputConf.getInputTimestampFormat())) {
                        if (log.isDebugEnabled()) {
                            // The guard means the extra metadata and getString calls hit the
                            // driver only when debug logging is on.
                            log.debug("action=reading_timestamp_from_db input={} zoneId={} type={} value={}", inputStanza, zoneId, resultSet.getMetaData().getColumnType(columnIndex), resultSet.getString(columnIndex));
                        }
                        // The Calendar tells the driver which zone to read a zone-less column
                        // value in. With no connection timezone this is the JVM default.
                        time = resultSet.getTimestamp(columnIndex, Calendar.getInstance(TimeZone.getTimeZone(zoneId)));
                    } else {
                        String timeString = resultSet.getString(columnIndex);
                        log.debug("action=extracting_time_from_string input={} value={}",inputStanza, timeString);
                        // Passes the possibly null configured zone, so the parser can apply its
                        // own precedence between the zone in the string and the connection zone.
                        time = extractTimestampFromString(indexingTimeZone, timeString);
                        log.debug("action=extracting_time_from_string_with_timezone input={} time={}", inputStanza, time);
                    }
                    break;
                case current:
                    // This mode ignores the timestamp column and format entirely.
                    long now = System.currentTimeMillis();
                    log.debug("action=setting_event_time_to_current_time input={} time={}", inputStanza, now);
                    time = new Timestamp(now);
                    break;
                default:
                    throw new RuntimeException(String.format("unknown index time mode %s", indexTimeMode));
            }
            return time;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    private Timestamp extractTimestampFromString(ZoneId indexingTimeZone, String timeString) {
        // The pattern is compiled on each call from the configuration. A string that does not
        // match makes parse throw, and that exception propagates because only SQLException is
        // caught above.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(task.getInputConf().getInputTimestampFormat());
        TemporalAccessor temporalAccessor = formatter.parse(timeString);
        // A pattern that yields no date fails even if it carries a time, e.g. "HH:mm" alone.
        LocalDate localDate = extractLocalDate(temporalAccessor).orElseThrow(() -> new RuntimeException("Unable to extract any date from " + timeString));
        LocalDateTime localDateTime = extractLocalDateTime(temporalAccessor, localDate);

        ZonedDateTime zonedDateTime = extractZonedDateTime(indexingTimeZone, temporalAccessor, localDateTime);

        long epochConverted = zonedDateTime.toInstant().toEpochMilli();
        return new Timestamp(epochConverted);
    }

    /**
     * A configured connection zone wins over a zone found in the string. With no zone in the
     * string, the local time is placed in the zone DataUtils.nvl picks from the connection zone
     * and the JVM default.
     */
    private ZonedDateTime extractZonedDateTime(ZoneId indexingTimeZone, TemporalAccessor temporalAccessor, LocalDateTime localDateTime) {
        ZonedDateTime zonedDateTime;
        Optional<ZoneId> zoneIdOptional = Optional.ofNullable(temporalAccessor.query(TemporalQueries.zone()));
        if (zoneIdOptional.isPresent()) {
            zonedDateTime = ZonedDateTime.of(localDateTime, zoneIdOptional.get());
            if (indexingTimeZone != null) {
                log.debug("action=override_timezone_declared_in_string zoneIdFound={}, zoneIdUsed={}", zoneIdOptional.get(), indexingTimeZone);
                // withZoneSameLocal keeps the wall-clock fields and moves the instant. For
                // example, 10:00 parsed with UTC under a connection zone of Europe/Paris becomes
                // 10:00 Paris, not 11:00 Paris.
                zonedDateTime = zonedDateTime.withZoneSameLocal(indexingTimeZone);
            }
        } else {
            ZoneId zoneId = DataUtils.nvl(indexingTimeZone, ZoneId.systemDefault());
            zonedDateTime = ZonedDateTime.of(localDateTime, zoneId);
            log.debug("action=extracting_time_from_string_without_timezone zoneIdUsed={}", zoneId);
        }
        return zonedDateTime;
    }

    private LocalDateTime extractLocalDateTime(TemporalAccessor temporalAccessor, LocalDate localDate) {
        LocalDateTime localDateTime;
        // A date-only pattern such as "yyyy-MM-dd" has no local time, so the event falls at the
        // start of that day.
        Optional<LocalTime> localTimeOptional = Optional.ofNullable(temporalAccessor.query(TemporalQueries.localTime()));
        if (localTimeOptional.isPresent()) {
            localDateTime = LocalDateTime.of(localDate, localTimeOptional.get());
        } else {
            log.debug("action=use_start_of_day_as_no_time_found");
            localDateTime = localDate.atStartOfDay();
        }
        return localDateTime;
    }

    private Optional<LocalDate> extractLocalDate(TemporalAccessor temporalAccessor) {
        return Optional.ofNullable(temporalAccessor.query(TemporalQueries.localDate()));
    }
}
