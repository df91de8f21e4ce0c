/*
 * Converts input templates between InputTemplateConf and DbxInputTemplate. Both directions copy
 * the same 14 properties, including query, rising and timestamp column indexes, timestamp format,
 * index-time mode, interval, source type, acl and connection type. No property is null-checked,
 * and null input yields null.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.InputTemplateConf;
import com.splunk.dbx.server.api.model.DbxInputTemplate;

public class InputTemplateMapperImpl
    implements InputTemplateMapper
{

    @Override
    public DbxInputTemplate fromDotConf(InputTemplateConf conf) {
        if ( conf == null ) {
            return null;
        }

        DbxInputTemplate dbxInputTemplate = new DbxInputTemplate();

        dbxInputTemplate.setInputType( conf.getInputType() );
        dbxInputTemplate.setName( conf.getName() );
        dbxInputTemplate.setDescription( conf.getDescription() );
        dbxInputTemplate.setInputMode( conf.getInputMode() );
        dbxInputTemplate.setQuery( conf.getQuery() );
        dbxInputTemplate.setRisingColumnName( conf.getRisingColumnName() );
        // Templates store the rising and timestamp columns as indexes, and these pass across
        // unchanged in both directions.
        dbxInputTemplate.setRisingColumnIndex( conf.getRisingColumnIndex() );
        dbxInputTemplate.setTimestampColumnIndex( conf.getTimestampColumnIndex() );
        dbxInputTemplate.setTimestampFormat( conf.getTimestampFormat() );
        dbxInputTemplate.setIndexTimeMode( conf.getIndexTimeMode() );
        dbxInputTemplate.setInterval( conf.getInterval() );
        dbxInputTemplate.setSourceType( conf.getSourceType() );
        dbxInputTemplate.setAcl( conf.getAcl() );
        dbxInputTemplate.setConnectionType( conf.getConnectionType() );

        return dbxInputTemplate;
    }

    @Override
    public InputTemplateConf toDotConf(DbxInputTemplate template) {
        if ( template == null ) {
            return null;
        }

        InputTemplateConf inputTemplateConf = new InputTemplateConf();

        // The same 14 properties as fromDotConf are copied, each without a null check, so a
        // template's missing interval or acl is passed to the conf as null.
        inputTemplateConf.setName( template.getName() );
        inputTemplateConf.setAcl( template.getAcl() );
        inputTemplateConf.setDescription( template.getDescription() );
        inputTemplateConf.setInputMode( template.getInputMode() );
        inputTemplateConf.setQuery( template.getQuery() );
        inputTemplateConf.setRisingColumnName( template.getRisingColumnName() );
        inputTemplateConf.setRisingColumnIndex( template.getRisingColumnIndex() );
        inputTemplateConf.setTimestampColumnIndex( template.getTimestampColumnIndex() );
        inputTemplateConf.setTimestampFormat( template.getTimestampFormat() );
        inputTemplateConf.setIndexTimeMode( template.getIndexTimeMode() );
        inputTemplateConf.setInterval( template.getInterval() );
        inputTemplateConf.setSourceType( template.getSourceType() );
        inputTemplateConf.setInputType( template.getInputType() );
        inputTemplateConf.setConnectionType( template.getConnectionType() );

        return inputTemplateConf;
    }
}
