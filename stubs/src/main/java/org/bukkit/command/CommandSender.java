// Stand-in for the Bukkit API, written for this project: only what SC calls.
package org.bukkit.command;

/** Whoever types a command: the console or a player. */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
