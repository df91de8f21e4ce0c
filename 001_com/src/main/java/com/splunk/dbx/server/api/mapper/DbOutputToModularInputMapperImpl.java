/*
 * Builds an OutputModularInputConf from an OutputConf by copying only the name, title, disabled
 * flag and interval. The acl and every other output setting stay at the new object's initial
 * value, and a null OutputConf yields null.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.OutputConf;
import com.splunk.dbx.model.conf.OutputModularInputConf;

public class DbOutputToModularInputMapperImpl
    implements DbOutputToModularInputMapper
{

    @Override
    public OutputModularInputConf outputConfToModularInputConf(OutputConf conf) {
        if ( conf == null ) {
            return null;
        }

        OutputModularInputConf outputModularInputConf = new OutputModularInputConf();

        outputModularInputConf.setName( conf.getName() );
        outputModularInputConf.setTitle( conf.getTitle() );
        outputModularInputConf.setDisabled( conf.isDisabled() );
        outputModularInputConf.setInterval( conf.getInterval() );

        return outputModularInputConf;
    }
}
