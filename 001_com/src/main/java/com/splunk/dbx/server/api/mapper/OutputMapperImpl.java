/*
 * Implements OutputMapper by copying each field of an output definition between OutputConf and
 * DbxOutput. Only the query time window changes shape: OutputConf keeps it as two flat strings,
 * queryEarliestTime and queryLatestTime, while DbxOutput nests them in a TimeRange. The forward
 * direction builds that TimeRange through outputConfToTimeRange. The reverse direction reads it
 * back through the two private accessors, which turn any missing link into null so the caller can
 * substitute an empty string.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.Mapping;
import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.conf.TimeRange;
import com.splunk.dbx.server.api.model.DbxOutput;

import java.util.ArrayList;
import java.util.List;

public class OutputMapperImpl extends OutputMapper {
    @Override
    public DbxOutput outputConfToDbxOutput(OutputConf conf) {
        if ( conf == null ) {
            return null;
        }
        DbxOutput dbxOutput = new DbxOutput();
        // For a non-null conf a TimeRange is always created, even when both query times are null,
        // so the result's time range is never null.
        dbxOutput.setTimeRange( outputConfToTimeRange( conf ) );
        dbxOutput.setConnectionName( conf.getConnectionName() );
        dbxOutput.setSavedSearch( conf.isSavedSearch() );
        dbxOutput.setName( conf.getName() );
        dbxOutput.setInterval( conf.getInterval() );
        dbxOutput.setSearch( conf.getSearch() );
        dbxOutput.setTableName( conf.getTableName() );
        dbxOutput.setQueryTimeout( conf.getQueryTimeout() );
        dbxOutput.setBatchSize( conf.getBatchSize() );
        dbxOutput.setUiQueryCatalog( conf.getUiQueryCatalog() );
        dbxOutput.setUiQuerySchema( conf.getUiQuerySchema() );
        dbxOutput.setUiQueryTable( conf.getUiQueryTable() );
        dbxOutput.setUniqueKey( conf.getUniqueKey() );
        dbxOutput.setUsingUpsert( conf.isUsingUpsert() );
        dbxOutput.setDisabled( conf.isDisabled() );
        dbxOutput.setScheduled( conf.isScheduled() );
        dbxOutput.setAcl( conf.getAcl() );
        dbxOutput.setDescription( conf.getDescription() );
        // The mapping list is copied into a new ArrayList, so adding or removing entries on the
        // result does not reach the source. A null list leaves the target's field at its initial
        // value.
        List<Mapping> list = conf.getMappings();
        if ( list != null ) {
            dbxOutput.setMappings( new ArrayList<>( list ) );
        }
        return dbxOutput;
    }
    
    @Override
    public OutputConf dbxOutputToOutputConf(DbxOutput output) {
        if ( output == null ) {
            return null;
        }
        OutputConf outputConf = new OutputConf();
        // A missing time range or a null bound becomes an empty string, matching the defaultValue
        // in OutputMapper. For example, a timeRange with earliest "-1h" and latest null gives
        // queryEarliestTime "-1h" and queryLatestTime "". So a conf whose times were null comes
        // back with "" after a round trip through DbxOutput.
        String earliest = outputTimeRangeEarliest( output );
        if ( earliest != null ) {
            outputConf.setQueryEarliestTime( earliest );
        }
        else {
            outputConf.setQueryEarliestTime( "" );
        }
        String latest = outputTimeRangeLatest( output );
        if ( latest != null ) {
            outputConf.setQueryLatestTime( latest );
        }
        else {
            outputConf.setQueryLatestTime( "" );
        }
        outputConf.setName( output.getName() );
        outputConf.setAcl( output.getAcl() );
        outputConf.setDisabled( output.isDisabled() );
        outputConf.setBatchSize( output.getBatchSize() );
        outputConf.setDescription( output.getDescription() );
        outputConf.setConnectionName( output.getConnectionName() );
        List<Mapping> list = output.getMappings();
        if ( list != null ) {
            outputConf.setMappings( new ArrayList<>( list ) );
        }
        outputConf.setInterval( output.getInterval() );
        outputConf.setSavedSearch( output.isSavedSearch() );
        outputConf.setSearch( output.getSearch() );
        outputConf.setTableName( output.getTableName() );
        outputConf.setQueryTimeout( output.getQueryTimeout() );
        outputConf.setUiQueryCatalog( output.getUiQueryCatalog() );
        outputConf.setUiQuerySchema( output.getUiQuerySchema() );
        outputConf.setUiQueryTable( output.getUiQueryTable() );
        outputConf.setUniqueKey( output.getUniqueKey() );
        outputConf.setUsingUpsert( output.isUsingUpsert() );
        outputConf.setScheduled( output.isScheduled() );
        return outputConf;
    }
    
    /**
     * Packs the two flat query time strings into a new TimeRange, passing nulls through unchanged.
     */
    protected TimeRange outputConfToTimeRange(OutputConf outputConf) {
        if ( outputConf == null ) {
            return null;
        }
        TimeRange timeRange = new TimeRange();
        timeRange.setEarliest( outputConf.getQueryEarliestTime() );
        timeRange.setLatest( outputConf.getQueryLatestTime() );
        return timeRange;
    }
    
    /**
     * Walks from the output to its time range and then to the earliest bound. It returns null as
     * soon as any step is null, so the caller never dereferences a missing TimeRange.
     */
    private String outputTimeRangeEarliest(DbxOutput dbxOutput) {
        if ( dbxOutput == null ) {
            return null;
        }
        TimeRange timeRange = dbxOutput.getTimeRange();
        if ( timeRange == null ) {
            return null;
        }
        String earliest = timeRange.getEarliest();
        if ( earliest == null ) {
            return null;
        }
        return earliest;
    }
    
    /**
     * Performs the same null-safe walk as outputTimeRangeEarliest, for the latest bound.
     */
    private String outputTimeRangeLatest(DbxOutput dbxOutput) {
        if ( dbxOutput == null ) {
            return null;
        }
        TimeRange timeRange = dbxOutput.getTimeRange();
        if ( timeRange == null ) {
            return null;
        }
        String latest = timeRange.getLatest();
        if ( latest == null ) {
            return null;
        }
        return latest;
    }
}
