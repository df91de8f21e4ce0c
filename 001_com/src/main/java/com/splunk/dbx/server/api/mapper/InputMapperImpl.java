/*
 * Converts database inputs between InputConf and the API model DbxInput. Both methods move the
 * same 27 properties, from query settings and rising-column positions to index, source, host and
 * acl. In the DbxInput-to-InputConf direction, four numeric settings (query timeout, max rows,
 * fetch size and batch upload size) are written only when present. Null input yields null.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.server.api.model.DbxInput;

public class InputMapperImpl
    implements InputMapper
{

    @Override
    public DbxInput inputConfToDbxInput(InputConf conf) {
        if ( conf == null ) {
            return null;
        }

        DbxInput dbxInput = new DbxInput();

        // Every property here is copied without a null check, so a gap in the configuration is
        // passed to the DbxInput setter as null.
        dbxInput.setInputType( conf.getInputType() );
        dbxInput.setName( conf.getName() );
        dbxInput.setDescription( conf.getDescription() );
        dbxInput.setInputMode( conf.getInputMode() );
        dbxInput.setConnectionName( conf.getConnectionName() );
        dbxInput.setQuery( conf.getQuery() );
        // maxRows, fetchSize and batchUploadSize cross unguarded in this direction, unlike in
        // dbxInputToInputConf.
        dbxInput.setMaxRows( conf.getMaxRows() );
        dbxInput.setFetchSize( conf.getFetchSize() );
        dbxInput.setBatchUploadSize( conf.getBatchUploadSize() );
        dbxInput.setRisingColumnName( conf.getRisingColumnName() );
        // Rising-column and timestamp positions pass through as given; nothing validates or
        // renumbers them.
        dbxInput.setRisingColumnPosition( conf.getRisingColumnPosition() );
        dbxInput.setInputTimestampColumnPosition( conf.getInputTimestampColumnPosition() );
        dbxInput.setInputTimestampFormat( conf.getInputTimestampFormat() );
        dbxInput.setIndexTimeMode( conf.getIndexTimeMode() );
        dbxInput.setQueryMode( conf.getQueryMode() );
        dbxInput.setQueryCatalog( conf.getQueryCatalog() );
        dbxInput.setQuerySchema( conf.getQuerySchema() );
        dbxInput.setQueryTable( conf.getQueryTable() );
        dbxInput.setQueryTimeout( conf.getQueryTimeout() );
        dbxInput.setInterval( conf.getInterval() );
        dbxInput.setTemplateName( conf.getTemplateName() );
        dbxInput.setDisabled( conf.isDisabled() );
        dbxInput.setIndex( conf.getIndex() );
        dbxInput.setSource( conf.getSource() );
        dbxInput.setSourceType( conf.getSourceType() );
        dbxInput.setHost( conf.getHost() );
        dbxInput.setAcl( conf.getAcl() );

        return dbxInput;
    }

    @Override
    public InputConf dbxInputToInputConf(DbxInput conf) {
        if ( conf == null ) {
            return null;
        }

        InputConf inputConf = new InputConf();

        inputConf.setName( conf.getName() );
        inputConf.setAcl( conf.getAcl() );
        inputConf.setDisabled( conf.isDisabled() );
        inputConf.setInputType( conf.getInputType() );
        inputConf.setTemplateName( conf.getTemplateName() );
        inputConf.setDescription( conf.getDescription() );
        inputConf.setInputMode( conf.getInputMode() );
        inputConf.setConnectionName( conf.getConnectionName() );
        inputConf.setQuery( conf.getQuery() );
        // Each of these four numeric settings is copied only when the DbxInput carries a value. A
        // null skips the setter, so the new InputConf keeps its initial value. For example, a
        // fetchSize of 300 is written as 300, while a missing fetchSize leaves the conf's starting
        // value untouched.
        if ( conf.getQueryTimeout() != null ) {
            inputConf.setQueryTimeout( conf.getQueryTimeout() );
        }
        if ( conf.getMaxRows() != null ) {
            inputConf.setMaxRows( conf.getMaxRows() );
        }
        if ( conf.getFetchSize() != null ) {
            inputConf.setFetchSize( conf.getFetchSize() );
        }
        if ( conf.getBatchUploadSize() != null ) {
            inputConf.setBatchUploadSize( conf.getBatchUploadSize() );
        }
        // From here on, the remaining properties are copied unconditionally, so a null in the
        // DbxInput is passed straight to the conf's setter.
        inputConf.setRisingColumnName( conf.getRisingColumnName() );
        inputConf.setRisingColumnPosition( conf.getRisingColumnPosition() );
        inputConf.setInputTimestampColumnPosition( conf.getInputTimestampColumnPosition() );
        inputConf.setInputTimestampFormat( conf.getInputTimestampFormat() );
        inputConf.setIndexTimeMode( conf.getIndexTimeMode() );
        inputConf.setQueryMode( conf.getQueryMode() );
        inputConf.setQueryCatalog( conf.getQueryCatalog() );
        inputConf.setQuerySchema( conf.getQuerySchema() );
        inputConf.setQueryTable( conf.getQueryTable() );
        inputConf.setInterval( conf.getInterval() );
        inputConf.setIndex( conf.getIndex() );
        inputConf.setSource( conf.getSource() );
        inputConf.setHost( conf.getHost() );
        inputConf.setSourceType( conf.getSourceType() );

        return inputConf;
    }
}
