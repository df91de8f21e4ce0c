package com.splunk.dbx.server.task;

/**
 * A stored task checkpoint together with the app version and column type needed to interpret its
 * value.
 */
public interface Checkpoint {

    String getKey();

    /**
     * Most of the time we will query the value together with the column type to determine
     * what the right object instance for checkpoint value is.
     */
    Object getValueAsObject();

    /**
     * User should be careful when use this method since in order to support multiple versions, the function
     * {@link #getValueAsObject()} is responsible to return the plain checkpoint value of latest version.
     * So IF YOUR USAGE IS TO DETERMINE THE CORRECT CHECKPOINT VALUE, PLEASE USE {@link #getValueAsObject()}.
     */
    String getValue();

    /**
     * The value "2.x" makes Version2CheckpointDecorator convert timestamp values.
     */
    String getAppVersion();

    /**
     * Compared against java.sql.Types codes such as Types.TIMESTAMP.
     */
    Integer getColumnType();

    String getTimestamp();
}
