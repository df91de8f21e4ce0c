/*
 * Supplies the title, access control list and disabled flag shared by the .conf-backed models, and
 * leaves null fields out of serialized JSON. getName and setName are aliases for title. Because
 * setTitle is ignored by Jackson, the title is carried in JSON under name.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;
import com.splunk.dbx.model.converter.NumericBooleanSerializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class DotConfBase {

    protected String title;

    /**
     * Bound from the JSON key eai:acl through setAcl.
     */
    private ACL acl;

    protected boolean disabled;

    public String getName() {
        return getTitle();
    }

    public void setName(String name) {
        setTitle(name);
    }

    public String getTitle() {
        return title;
    }

    @JsonIgnore
    public void setTitle(String title) {
        this.title = title;
    }

    public ACL getAcl() {
        return acl;
    }

    @JsonProperty(value = "eai:acl")
    public void setAcl(ACL acl) {
        this.acl = acl;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * The flag is converted by the numeric boolean serializer and deserializer instead of
     * Jackson's default boolean handling.
     */
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    @JsonSerialize(using = NumericBooleanSerializer.class)
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public String toString() {
        return "DotConfBase{" +
                "title='" + title + '\'' +
                ", disabled=" + disabled +
                '}';
    }
}
