/*
 * Holds the read and write role lists of an entity, compared by content and order.
 */
package com.splunk.dbx.model.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The roles that may read and write an entity. Neither list is ever null.
 */
public class Perms {

    private List<String> read = new ArrayList<>();

    private List<String> write = new ArrayList<>();

    /**
     * Returns the live list, so changing it changes this object and its hash.
     */
    public List<String> getRead() {
        return read;
    }

    public void setRead(List<String> read) {
        // A null from JSON or from a caller becomes a fresh empty list, which keeps the non-null
        // rule that equals and hashCode depend on.
        this.read = read == null ? new ArrayList<>() : read;
    }

    public List<String> getWrite() {
        return write;
    }

    public void setWrite(List<String> write) {
        this.write = write == null ? new ArrayList<>() : write;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Perms perms = (Perms) o;
        // List.equals is order-sensitive, so read [admin, user] and read [user, admin] are
        // unequal.
        return read.equals(perms.read) && write.equals(perms.write);
    }

    @Override
    public int hashCode() {
        return Objects.hash(read, write);
    }

    @Override
    public String toString() {
        return "Perms{read=" + read + ", write=" + write + '}';
    }
}
