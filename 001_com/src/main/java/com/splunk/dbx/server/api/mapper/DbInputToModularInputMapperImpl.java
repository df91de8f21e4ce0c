/*
 * Builds an InputModularInputConf from an InputConf by copying only the name, title, disabled flag
 * and interval. The acl and every other input setting stay at the new object's initial value, and
 * a null InputConf yields null.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.InputConf;
import com.splunk.dbx.model.conf.InputModularInputConf;

public class DbInputToModularInputMapperImpl
    implements DbInputToModularInputMapper
{

    @Override
    public InputModularInputConf inputConfToModularInputConf(InputConf conf) {
        if ( conf == null ) {
            return null;
        }

        InputModularInputConf inputModularInputConf = new InputModularInputConf();

        inputModularInputConf.setName( conf.getName() );
        inputModularInputConf.setTitle( conf.getTitle() );
        inputModularInputConf.setDisabled( conf.isDisabled() );
        inputModularInputConf.setInterval( conf.getInterval() );

        return inputModularInputConf;
    }
}
