/*
 * Immutable row of the root server table: the id, the address with an optional port after a colon,
 * and the primary flag.
 */
package com.jaltatec.wasel.models;

/**
 * A row of ParentServerTable.
 */
public class RootServer {
    public final int id;
    public final String ip;
    public final boolean isPrimary;

    public RootServer(int id, String ip, boolean isPrimary) {
        this.id = id;
        this.ip = ip;
        this.isPrimary = isPrimary;
    }
}
