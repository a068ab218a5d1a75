/*
 * Bukkit entry point that builds one CodeManager on enable, forwards every command to it and saves
 * player data on disable.
 */
package org.project.sc;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class SC extends JavaPlugin {

    private CodeManager codeManager;

    @Override
    public void onEnable() {
        codeManager = new CodeManager(this);
        getLogger().info(ChatColor.GREEN + "[Simple Codes] ha iniciado correctamente!");
    }

    @Override
    public void onDisable() {
        // Saves players.yml on shutdown; codeManager is set only in onEnable.
        codeManager.savePlayersData();
        getLogger().info(ChatColor.RED + "[Simple Codes] Fuera de línea!");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return codeManager.handleCommand(sender, command, args);
    }
}
