// Stand-in for the Bukkit API, written for this project: only what SC calls.
package org.bukkit;

/** Chat colours; each prints as its colour code, '§' and a character. */
public enum ChatColor {
    RED('c'), GREEN('a'), GOLD('6'), AQUA('b'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
