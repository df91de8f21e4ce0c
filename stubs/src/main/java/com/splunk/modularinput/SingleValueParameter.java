// Stand-in for the host's client SDK class com.splunk.modularinput.SingleValueParameter.
package com.splunk.modularinput;

public class SingleValueParameter extends Parameter {

    private final String value;

    SingleValueParameter(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
