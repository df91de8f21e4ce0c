/*
 * Contract for reading and updating a conf selected by its class.
 */
package com.splunk.dbx.model.repository;

import com.splunk.dbx.model.conf.DotConfBase;

public interface SingleStanzaRepository {

    <T extends DotConfBase> T getConf(Class<T> confClass);

    void updateConf(DotConfBase conf, Class<? extends DotConfBase> confClass);

}
