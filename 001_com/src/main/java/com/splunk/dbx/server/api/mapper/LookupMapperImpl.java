/*
 * Converts lookup definitions in both directions between the stored configuration form,
 * LookupConf, and the API model, DbxLookup. The two methods copy the same eleven fields, field by
 * field, in opposite directions. Neither method reads any state of the mapper, so one instance can
 * serve any number of calls.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.LookupConf;
import com.splunk.dbx.model.conf.LookupMapping;
import com.splunk.dbx.server.api.model.DbxLookup;

import java.util.ArrayList;
import java.util.List;

public class LookupMapperImpl implements LookupMapper {
    @Override
    public DbxLookup lookupConfToDbxLookup(LookupConf conf) {
        // A null input yields null rather than an empty object, so callers must check the result.
        if ( conf == null ) {
            return null;
        }
        DbxLookup dbxLookup = new DbxLookup();
        dbxLookup.setUiInputSplSearch( conf.getUiInputSplSearch() );
        dbxLookup.setUiInputSavedSearch( conf.getUiInputSavedSearch() );
        dbxLookup.setUiUseSavedSearch( conf.getUiUseSavedSearch() );
        dbxLookup.setName( conf.getName() );
        dbxLookup.setDescription( conf.getDescription() );
        dbxLookup.setQuery( conf.getQuery() );
        dbxLookup.setConnectionName( conf.getConnectionName() );
        List<LookupMapping> list = conf.getInputColumnMappings();
        // The column mapping lists are copied into new ArrayLists, so adding or removing entries
        // on the result leaves the source list untouched, though the LookupMapping elements are
        // the same objects. When the source list is null the setter is skipped, and the new object
        // keeps its initial value.
        if ( list != null ) {
            dbxLookup.setInputColumnMappings( new ArrayList<>( list ) );
        }
        List<LookupMapping> list1 = conf.getOutputColumnMappings();
        // The output mappings follow the same copy rule as the input mappings above.
        if ( list1 != null ) {
            dbxLookup.setOutputColumnMappings( new ArrayList<>( list1 ) );
        }
        dbxLookup.setDisabled( conf.isDisabled() );
        dbxLookup.setAcl( conf.getAcl() );
        return dbxLookup;
    }
    
    @Override
    public LookupConf dbxLookupToLookupConf(DbxLookup conf) {
        // This mirrors the null check of the forward conversion.
        if ( conf == null ) {
            return null;
        }
        LookupConf lookupConf = new LookupConf();
        lookupConf.setName( conf.getName() );
        lookupConf.setAcl( conf.getAcl() );
        lookupConf.setDisabled( conf.isDisabled() );
        lookupConf.setDescription( conf.getDescription() );
        lookupConf.setUiInputSplSearch( conf.getUiInputSplSearch() );
        lookupConf.setUiInputSavedSearch( conf.getUiInputSavedSearch() );
        lookupConf.setUiUseSavedSearch( conf.getUiUseSavedSearch() );
        // Output mappings are copied before input mappings here. The order has no effect because
        // each list goes to its own field.
        List<LookupMapping> list = conf.getOutputColumnMappings();
        if ( list != null ) {
            lookupConf.setOutputColumnMappings( new ArrayList<>( list ) );
        }
        List<LookupMapping> list1 = conf.getInputColumnMappings();
        if ( list1 != null ) {
            lookupConf.setInputColumnMappings( new ArrayList<>( list1 ) );
        }
        lookupConf.setQuery( conf.getQuery() );
        lookupConf.setConnectionName( conf.getConnectionName() );
        return lookupConf;
    }
}
