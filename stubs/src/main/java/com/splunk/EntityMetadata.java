// Stand-in for the host's client SDK class com.splunk.EntityMetadata: owner and app of an entity,
// read from its eai:acl.
package com.splunk;

import java.util.Map;

public class EntityMetadata {

    private final Map<?, ?> acl;

    EntityMetadata(Map<?, ?> acl) {
        this.acl = acl;
    }

    public String getOwner() {
        return (String) acl.get("owner");
    }

    public String getApp() {
        return (String) acl.get("app");
    }
}
