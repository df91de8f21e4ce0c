/*
 * Contract for replacing the keystore password with a new value.
 */
package com.splunk.dbx.server.api.service.conf;

public interface KeystoreService {
    void updatePassword(String newPassword);
}
