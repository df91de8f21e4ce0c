// Stand-in for the host's client SDK class com.splunk.modularinput.Argument: one argument of a
// modular input scheme.
package com.splunk.modularinput;

public class Argument {

    /**
     * Only STRING exists here; the SDK also has BOOLEAN and NUMBER.
     */
    public enum DataType { STRING }

    private final String name;
    private DataType dataType = DataType.STRING;
    private String description;
    private boolean requiredOnCreate;

    public Argument(String name) {
        this.name = name;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRequiredOnCreate(boolean requiredOnCreate) {
        this.requiredOnCreate = requiredOnCreate;
    }

    String toXml() {
        return "<arg name=\"" + Scheme.escape(name) + "\"><description>" + Scheme.escape(description) + "</description>"
                + "<data_type>" + dataType.name().toLowerCase() + "</data_type>"
                + "<required_on_create>" + requiredOnCreate + "</required_on_create></arg>";
    }
}
