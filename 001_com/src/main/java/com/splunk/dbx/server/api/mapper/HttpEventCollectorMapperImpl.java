/*
 * Copies HTTP Event Collector settings field by field, in either direction, between
 * HttpEventCollectorConf and HttpEventCollectorDto: retry limit, maximum content length, URI list,
 * token list and the lower-case-field-name flag. Null input yields null. The two lists are copied
 * into new ArrayLists, while scalar values pass straight across.
 */
package com.splunk.dbx.server.api.mapper;

import com.splunk.dbx.model.conf.HttpEventCollectorConf;
import com.splunk.dbx.server.api.model.HttpEventCollectorDto;

import java.util.ArrayList;
import java.util.List;

public class HttpEventCollectorMapperImpl
    implements HttpEventCollectorMapper
{

    @Override
    public HttpEventCollectorDto map(HttpEventCollectorConf conf) {
        if ( conf == null ) {
            return null;
        }

        HttpEventCollectorDto httpEventCollectorDto = new HttpEventCollectorDto();

        httpEventCollectorDto.setMaxRetryWhenUnavailable( conf.getMaxRetryWhenUnavailable() );
        httpEventCollectorDto.setMaxContentLength( conf.getMaxContentLength() );
        // A new ArrayList decouples the DTO from the configuration's list, so adding or removing
        // entries on one later leaves the other unchanged. A null list skips the setter and leaves
        // the DTO's initial value in place.
        List<String> list = conf.getUris();
        if ( list != null ) {
            httpEventCollectorDto.setUris( new ArrayList<String>( list ) );
        }
        List<String> list1 = conf.getTokens();
        if ( list1 != null ) {
            httpEventCollectorDto.setTokens( new ArrayList<String>( list1 ) );
        }
        httpEventCollectorDto.setLowerCaseFieldName( conf.getLowerCaseFieldName() );

        return httpEventCollectorDto;
    }

    @Override
    public HttpEventCollectorConf map(HttpEventCollectorDto conf) {
        if ( conf == null ) {
            return null;
        }

        HttpEventCollectorConf httpEventCollectorConf = new HttpEventCollectorConf();

        httpEventCollectorConf.setMaxContentLength( conf.getMaxContentLength() );
        httpEventCollectorConf.setMaxRetryWhenUnavailable( conf.getMaxRetryWhenUnavailable() );
        List<String> list = conf.getUris();
        if ( list != null ) {
            httpEventCollectorConf.setUris( new ArrayList<String>( list ) );
        }
        List<String> list1 = conf.getTokens();
        if ( list1 != null ) {
            httpEventCollectorConf.setTokens( new ArrayList<String>( list1 ) );
        }
        // The DTO exposes this flag through an is-accessor while the configuration uses a
        // get-accessor, so each direction reads it differently.
        httpEventCollectorConf.setLowerCaseFieldName( conf.isLowerCaseFieldName() );

        return httpEventCollectorConf;
    }
}
