// Stand-in for the Bukkit API, written for this project: only what SC calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.CommandSender;

/** A player on the server. */
public interface Player extends CommandSender {
    UUID getUniqueId();

    String getName();

    InetSocketAddress getAddress();
}
