/*
 * Wraps a Checkpoint and passes every call straight through, except getValueAsObject. For values
 * saved by app version "2.x" in TIMESTAMP columns, it reads the value as a long of milliseconds
 * and returns a java.sql.Timestamp. Other versions and column types get the wrapped value
 * unchanged.
 */
package com.splunk.dbx.server.task;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version2CheckpointDecorator implements Checkpoint {

    private static final Logger logger = LoggerFactory.getLogger(Version2CheckpointDecorator.class);
    private static final String VERSION2 = "2.x";

    private final Checkpoint decorated;

    public Version2CheckpointDecorator(final Checkpoint checkpoint) {
        this.decorated = checkpoint;
    }

    /**
     * Timestamp(long) counts milliseconds since the epoch, so "1000" becomes one second after it.
     * Text that is not a number fails to parse and is returned as the original string.
     */
    private static Object migrateOracleTimestampCheckpointValue(final String checkpointValue) {
        try {
            // Here we assume the checkpoint value only contains the long presentation of unix time.
            long unixTime = Long.parseLong(checkpointValue);
            return new Timestamp(unixTime);
        } catch (NumberFormatException e) {
            logger.debug("action=failed_to_convert_timestamp_checkpoint_value_to_unix_time", e);
        }
        return checkpointValue;
    }

    @Override
    public String getKey() {
        return decorated.getKey();
    }

    @Override
    public Object getValueAsObject() {
        Object result = decorated.getValueAsObject();
        final String appVersion = decorated.getAppVersion();
        if (VERSION2.equals(appVersion)) {
            logger.info("action=handle_version2_checkpoint_migration, checkpointValue={} checkpointType={}",
                    decorated.getValueAsObject(), decorated.getColumnType());
            // The column type is unboxed here, so a 2.x checkpoint needs a non-null type. The
            // converted value replaces the result fetched at the start.
            if (decorated.getColumnType() == Types.TIMESTAMP) {
                final String checkpointValue = decorated.getValueAsObject().toString();
                logger.info("action=try_to_convert_version2_long_string_timestamp_to_timestamp_object, checkpointValue={}", checkpointValue);
                result = migrateOracleTimestampCheckpointValue(checkpointValue);
            }
        }
        return result;
    }

    @Override
    public String getValue() {
        return decorated.getValue();
    }

    @Override
    public String getAppVersion() {
        return decorated.getAppVersion();
    }

    @Override
    public Integer getColumnType() {
        return decorated.getColumnType();
    }

    @Override
    public String getTimestamp() {
        return decorated.getTimestamp();
    }

    @Override
    public String toString() {
        return "Version2CheckpointDecorator{" +
                "decorated=" + decorated +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        // Equality and the hash code depend only on the wrapped checkpoint.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Version2CheckpointDecorator that = (Version2CheckpointDecorator) o;
        return Objects.equals(decorated, that.decorated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(decorated);
    }
}
