// Stand-in for the Bukkit API, written for this project: only what SC calls.
package org.bukkit.command;

/** A command that plugin.yml declares, as the server hands it to the plug-in. */
public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
