// Stand-in for the Bukkit API, written for this project: only what SC calls.
package org.bukkit;

/** Gives the running server, set by the server stand-in when it starts. */
public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }
}
