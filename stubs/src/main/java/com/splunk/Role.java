// Stand-in for the host's client SDK class com.splunk.Role: a role entity (title = role name,
// content keys capabilities and imported_roles).
package com.splunk;

public class Role extends Entity {

    public Role(Service service, String path) {
        super(service, path);
    }
}
