package com.splunk.dbx.model.conf;

import com.splunk.dbx.model.annotation.ApiPath;

import java.util.ArrayList;
import java.util.List;

/**
 * The user of the session and the capabilities granted to them.
 */
@ApiPath("authentication/current-context")
public class CurrentContext extends DotConfBase {

    private List<String> capabilities = new ArrayList<>();

    public List<String> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(List<String> capabilities) {
        this.capabilities = capabilities;
    }
}
