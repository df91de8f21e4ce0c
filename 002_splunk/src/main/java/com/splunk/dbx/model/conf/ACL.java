/*
 * Jackson-bound access control record: app, owner and sharing bind straight to their fields, while
 * each boolean arrives through a setter read with NumericBooleanDeserializer. The setters for the
 * can_* flags carry snake_case JSON names. The modifiable and removable setters have no explicit
 * name, so Jackson takes the name from the setter. The app, owner and sharing getters wrap their
 * nullable fields in Optional. equals, hashCode and toString all cover the same twelve fields.
 */
package com.splunk.dbx.model.conf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.splunk.dbx.model.converter.NumericBooleanDeserializer;

import java.util.Objects;
import java.util.Optional;

public class ACL {

    @JsonProperty
    private String app;

    /**
     * Each permission flag starts false and stays false if its JSON property is absent.
     */
    private boolean canChangePerms;

    private boolean canList;

    private boolean canShareApp;

    private boolean canShareGlobal;

    private boolean canShareUser;

    private boolean canWrite;

    private boolean modifiable;

    @JsonProperty
    private String owner;

    /**
     * Starts as a new Perms, so getPerms never returns null unless setPerms(null) was called.
     */
    private Perms perms = new Perms();

    private boolean removable;

    @JsonProperty
    private SharingScope sharing;

    @JsonIgnore
    public Optional<String> getApp() {
        return Optional.ofNullable(app);
    }

    public void setApp(String app) {
        this.app = app;
    }

    public boolean isCanChangePerms() {
        return canChangePerms;
    }

    /**
     * Binds JSON can_change_perms rather than the name Jackson would derive from the setter.
     */
    @JsonProperty(value = "can_change_perms")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setCanChangePerms(boolean canChangePerms) {
        this.canChangePerms = canChangePerms;
    }

    public boolean isCanList() {
        return canList;
    }

    @JsonProperty(value = "can_list")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setCanList(boolean canList) {
        this.canList = canList;
    }

    public boolean isCanShareApp() {
        return canShareApp;
    }

    @JsonProperty(value = "can_share_app")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setCanShareApp(boolean canShareApp) {
        this.canShareApp = canShareApp;
    }

    public boolean isCanShareGlobal() {
        return canShareGlobal;
    }

    @JsonProperty(value = "can_share_global")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setCanShareGlobal(boolean canShareGlobal) {
        this.canShareGlobal = canShareGlobal;
    }

    public boolean isCanShareUser() {
        return canShareUser;
    }

    @JsonProperty(value = "can_share_user")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setCanShareUser(boolean canShareUser) {
        this.canShareUser = canShareUser;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    @JsonProperty(value = "can_write")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    /**
     * Same pattern as getApp: an absent owner yields Optional.empty(), and the field supplies the
     * JSON value.
     */
    @JsonIgnore
    public Optional<String> getOwner() {
        return Optional.ofNullable(owner);
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Perms getPerms() {
        return perms;
    }

    public void setPerms(Perms perms) {
        this.perms = perms;
    }

    public boolean isRemovable() {
        return removable;
    }

    /**
     * Property name removable is taken from the setter, as with setModifiable.
     */
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public Optional<SharingScope> getSharing() {
        return Optional.ofNullable(sharing);
    }

    public void setSharing(SharingScope sharing) {
        this.sharing = sharing;
    }

    /**
     * Requires the exact same class, so an instance of a subclass never equals an ACL. The
     * primitive flags and sharing are compared with ==, and app, owner and perms with the
     * null-tolerant Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ACL acl = (ACL) o;
        return canChangePerms == acl.canChangePerms && canList == acl.canList
                && canShareApp == acl.canShareApp && canShareGlobal == acl.canShareGlobal
                && canShareUser == acl.canShareUser && canWrite == acl.canWrite
                && modifiable == acl.modifiable && removable == acl.removable
                && Objects.equals(app, acl.app) && Objects.equals(owner, acl.owner) && Objects
                .equals(perms, acl.perms) && sharing == acl.sharing;
    }

    /**
     * Hashes the same twelve fields equals compares, so equal ACLs give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(app, canChangePerms, canList, canShareApp, canShareGlobal, canShareUser,
                canWrite, modifiable, owner, perms, removable, sharing);
    }

    @Override
    public String toString() {
        return "ACL{" + "app='" + app + '\'' + ", canChangePerms=" + canChangePerms + ", canList="
                + canList + ", canShareApp=" + canShareApp + ", canShareGlobal=" + canShareGlobal
                + ", canShareUser=" + canShareUser + ", canWrite=" + canWrite + ", modifiable="
                + modifiable + ", owner='" + owner + '\'' + ", perms=" + perms + ", removable="
                + removable + ", sharing=" + sharing + '}';
    }
}
