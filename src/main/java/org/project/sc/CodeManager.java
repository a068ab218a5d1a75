/*
 * Handles the plugin's commands for creating and redeeming codes: handleCommand dispatches by
 * command name, crearcodigo writes a new code into the plugin config through saveCode, and canjear
 * goes through redeemCode. redeemCode checks remaining uses, per-address counts and the player's
 * own history, then runs the code's commands as the console. Code commands sit in the codes map
 * loaded from config.yml, per-address counts live only in memory, and player history is read from
 * players.yml both as per-player sections and as lists held in redeemedCodesByPlayer. The
 * constructor loads both files before any command is handled.
 */
package org.project.sc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class CodeManager {
    private SC plugin;
    /**
     * Maps each code name to the commands run on redemption, taken from its comandos list; other
     * code settings are read from the plugin config on each use.
     */
    private Map<String, List<String>> codes;
    /**
     * Redemptions per IP address and code; cleared on reload.
     */
    private Map<String, Integer> redeemedByIp;
    /**
     * Filled only from players.yml entries stored as lists, and written back as lists by
     * savePlayersData.
     */
    private Map<UUID, Set<String>> redeemedCodesByPlayer;
    /**
     * Read from verificacion_ip_habilitada, defaulting to true; when false, redeemCode skips the
     * per-address limit but still counts redemptions.
     */
    private boolean ipVerificationEnabled;
    private File playersFile;
    /**
     * Loaded once in loadPlayersData and saved in place; reloadPlugin does not reread it.
     */
    private FileConfiguration playersConfig;

    public CodeManager(SC plugin) {
        this.plugin = plugin;
        codes = new HashMap<>();
        redeemedByIp = new HashMap<>();
        redeemedCodesByPlayer = new HashMap<>();
        playersFile = new File(plugin.getDataFolder(), "players.yml");
        // loadConfig fills codes first; loadPlayersData must run before playerHasRedeemedCode or
        // savePlayersData, both of which use playersConfig.
        loadConfig();
        loadPlayersData();
    }

    /**
     * Returns false only for a command name it does not handle, which lets Bukkit show that
     * command's usage; every handled path returns true, errors included.
     */
    public boolean handleCommand(CommandSender sender, Command command, String[] args) {
        if (command.getName().equalsIgnoreCase("crearcodigo")) {
            if (!hasPermission(sender, "sc.crearcode")) {
                sender.sendMessage(ChatColor.RED + "[SC] " + ChatColor.RESET + "No tienes permisos para ejecutar este comando.");
                return true;
            }
            if (args.length < 4) {
                sender.sendMessage(ChatColor.RED + "[SC] " + ChatColor.RESET + "Uso correcto: /crearcodigo <codigo> <usos> <usos_por_ip> <comando1>");
                return true;
            }
            String codigo = args[0];
            // Code names are case-sensitive map keys, so a name differing only in case counts as
            // new.
            if (codes.containsKey(codigo)) {
                sender.sendMessage(ChatColor.RED + "El código " + codigo + " ya existe. Por favor, elige otro.");
                return true;
            }
            // Both counts must be integers, or the usage message is shown.
            int usos;
            int usosPorIp;
            try {
                usos = Integer.parseInt(args[1]);
                usosPorIp = Integer.parseInt(args[2]); // Leer la cantidad de usos por IP
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "[SC] " + ChatColor.RESET + "Uso correcto: /crearcodigo <codigo> <usos> <usos_por_ip> <comando1>");
                return true;
            }
            // Every argument from the fourth on is joined into one command, so /crearcodigo abc 10
            // 1 give {player} diamond 5 stores the single command give {player} diamond 5.
            String comandos = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
            // Counts are stored as given; usos of 0 leaves the code unusable at once, since
            // redeemCode refuses usos at or below zero.
            saveCode(codigo, usos, Collections.singletonList(comandos), usosPorIp);
            sender.sendMessage(ChatColor.RED + "[SC] " + ChatColor.RESET + "¡El código ha sido creado correctamente!");
            sender.sendMessage(ChatColor.RED + "[SC] " + ChatColor.RESET + "¡Puedes agregar mas comandos y ajustar el codigo desde config!");
            return true;
        } else if (command.getName().equalsIgnoreCase("canjear")) {
            if (args.length != 1) {
                sender.sendMessage(ChatColor.RED + "[SC] " + ChatColor.RESET + "Uso correcto: /canjear <codigo>");
                sender.sendMessage(ChatColor.GOLD + "[Nota] " + ChatColor.GOLD + "Los codigos son lanzados por los administradores del servidor!");
                return true;
            }
            if (sender instanceof Player) {
                redeemCode((Player) sender, args[0]);
            } else {
                sender.sendMessage(ChatColor.RED + "[SC] " + ChatColor.RESET + "Este comando solo puede ser ejecutado por un jugador en el juego.");
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("chelp")) {
            if (!hasPermission(sender, "sc.help")) {
                sender.sendMessage(ChatColor.RED + "[SC] " + ChatColor.RESET + "No tienes permisos para ver la información del plugin y comandos.");
                return true;
            }
            showHelp(sender);
            return true;
        } else if (command.getName().equalsIgnoreCase("creload")) {
            if (!hasPermission(sender, "sc.reload")) {
                sender.sendMessage(ChatColor.RED + "[SC] " + ChatColor.RESET + "No tienes permisos para ejecutar este comando.");
                return true;
            }
            // Console-only, so a player holding sc.reload is still refused.
            if (sender instanceof Player) {
                sender.sendMessage(ChatColor.RED + "[SC] " + ChatColor.RESET + "Este comando solo puede ser ejecutado desde la consola.");
                return true;
            }
            reloadPlugin();
            sender.sendMessage(ChatColor.GREEN + "[SC] " + ChatColor.RESET + "¡El plugin ha sido recargado!");
            return true;
        }
        return false;
    }

    // Método para verificar permisos
    private boolean hasPermission(CommandSender sender, String permission) {
        // Any non-player sender, such as the console or a command block, passes every permission
        // check.
        if (sender instanceof Player) {
            return sender.hasPermission(permission);
        }
        return true; // La consola siempre tiene todos los permisos
    }

    // Método para cargar la configuración desde el archivo config.yml
    private void loadConfig() {
        // Writes the bundled config.yml only if none exists yet, so getConfig below has a file to
        // read.
        plugin.saveDefaultConfig();
        FileConfiguration config = plugin.getConfig();
        ipVerificationEnabled = config.getBoolean("verificacion_ip_habilitada", true);
        ConfigurationSection codigosSection = config.getConfigurationSection("codigos");
        if (codigosSection != null) {
            // getKeys(false) gives only the direct children, one per code name; a code without
            // comandos gets an empty list.
            for (String codigo : codigosSection.getKeys(false)) {
                List<String> comandos = codigosSection.getStringList(codigo + ".comandos");
                codes.put(codigo, comandos);
            }
        }
    }

    // Método para cargar los datos de players.yml al inicio del plugin
    private void loadPlayersData() {
        playersConfig = YamlConfiguration.loadConfiguration(playersFile);
        for (String playerUUIDString : playersConfig.getKeys(false)) {
            // Las secciones por jugador se guardan tal cual; solo las listas pasan por el mapa
            if (!playersConfig.isList(playerUUIDString)) {
                continue;
            }
            // A list stored under a key that is not a UUID makes UUID.fromString throw
            // IllegalArgumentException out of the constructor.
            UUID playerUUID = UUID.fromString(playerUUIDString);
            Set<String> redeemedCodesForPlayer = new HashSet<>(playersConfig.getStringList(playerUUIDString));
            redeemedCodesByPlayer.put(playerUUID, redeemedCodesForPlayer);
        }
    }

    // Método para guardar los datos en players.yml
    public void savePlayersData() {
        // Only players in redeemedCodesByPlayer are rewritten, each as a list; sections added by
        // registerRedeemedCode for other players are saved as they stand.
        for (Map.Entry<UUID, Set<String>> entry : redeemedCodesByPlayer.entrySet()) {
            String playerUUIDString = entry.getKey().toString();
            Set<String> redeemedCodesForPlayer = entry.getValue();
            playersConfig.set(playerUUIDString, new ArrayList<>(redeemedCodesForPlayer));
        }
        try {
            // An IOException is only printed, so a failed write leaves the redemption recorded in
            // memory but not on disk.
            playersConfig.save(playersFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Método para verificar si el jugador ya ha canjeado un código
    private boolean playerHasRedeemedCode(UUID playerId, String codigo) {
        // Reads a per-player section in playersConfig and the lists kept in redeemedCodesByPlayer.
        ConfigurationSection playerSection = playersConfig.getConfigurationSection(playerId.toString());
        // Either record alone marks the code as used for this player.
        return (playerSection != null && playerSection.contains(codigo))
                || redeemedCodesByPlayer.getOrDefault(playerId, Collections.emptySet()).contains(codigo);
    }

    // Método para registrar un código como canjeado por el jugador
    private void registerRedeemedCode(UUID playerId, String codigo) {
        ConfigurationSection playerSection = playersConfig.getConfigurationSection(playerId.toString());
        if (playerSection == null) {
            playerSection = playersConfig.createSection(playerId.toString());
        }
        // Each section maps a code name to a redemption count starting from 0 when absent, so a
        // first redemption writes 1.
        playerSection.set(codigo, playerSection.getInt(codigo, 0) + 1);
        // A player stored as a list keeps the list, which savePlayersData writes over the section.
        if (redeemedCodesByPlayer.containsKey(playerId)) {
            redeemedCodesByPlayer.get(playerId).add(codigo);
        }
        // The whole players.yml is written on every redemption.
        savePlayersData();
    }

    // Método para guardar un código en la configuración
    private void saveCode(String codigo, int usos, List<String> comandos, int usosPorIp) {
        FileConfiguration config = plugin.getConfig();
        // Each setting sits under codigos.<code>, the layout loadConfig and redeemCode read back;
        // both messages get default texts naming the code.
        config.set("codigos." + codigo + ".usos", usos);
        config.set("codigos." + codigo + ".comandos", comandos);
        config.set("codigos." + codigo + ".usos_por_ip", usosPorIp);
        config.set("codigos." + codigo + ".mensaje_canje_exitoso", "¡Has canjeado el código " + codigo + " con éxito!");
        config.set("codigos." + codigo + ".mensaje_canje_invalido", "El código " + codigo + " no es válido o ya ha sido canjeado.");
        plugin.saveConfig();
        // Updating the map directly makes the new code redeemable without a reload.
        codes.put(codigo, comandos);
        plugin.getLogger().info(ChatColor.RED + "[SC] "+ ChatColor.RESET + "Se ha creado el código " + codigo + " en la configuración.");
    }

    // Método para canjear un código
    private void redeemCode(Player player, String codigo) {
        // Lookup is exact, so a code typed in another case is reported as missing.
        if (!codes.containsKey(codigo)) {
            player.sendMessage(ChatColor.RED + "[SC] "+ ChatColor.RESET + "El código " + codigo + " no existe.");
            return;
        }
        List<String> comandos = codes.get(codigo);
        // A code without usos_por_ip has no limit per IP.
        int maxUsosPorIp = plugin.getConfig().getInt("codigos." + codigo + ".usos_por_ip", Integer.MAX_VALUE);
        // The key is the address text, a space and the code, so one address keeps a separate count
        // for every code.
        String ipKey = player.getAddress().getAddress().getHostAddress() + " " + codigo;
        
        // Verificar si el código aún tiene usos disponibles
        String usosPath = "codigos." + codigo + ".usos";
        // A missing usos key means unlimited uses; a set value of 0 or less refuses the code.
        if (plugin.getConfig().isSet(usosPath) && plugin.getConfig().getInt(usosPath, 0) <= 0) {
            player.sendMessage(ChatColor.RED + "[SC] "+ ChatColor.RESET + getMessage("codigos." + codigo + ".mensaje_canje_invalido"));
            return;
        }
        
        // Verificar si los usos por IP se han agotado (si está habilitado en la configuración)
        if (ipVerificationEnabled) {
            int usosPorIp = redeemedByIp.getOrDefault(ipKey, 0);
            // With usos_por_ip set to 2, two redemptions from one address pass and the third is
            // refused, until a reload clears the counts.
            if (usosPorIp >= maxUsosPorIp) {
                player.sendMessage(ChatColor.RED + "[SC] "+ ChatColor.RESET + getMessage("codigos." + codigo + ".mensaje_canje_invalido"));
                return;
            }
        }
        
        // Verificar si el jugador ya ha canjeado este código
        if (playerHasRedeemedCode(player.getUniqueId(), codigo)) {
            player.sendMessage(ChatColor.RED + "[SC] "+ ChatColor.RESET + getMessage("codigos." + codigo + ".mensaje_canje_invalido"));
            return;
        }
        
        // Each command runs as the console with every {player} replaced by the redeemer's name;
        // the result of dispatchCommand is ignored, so a failing command still counts as a
        // redemption below.
        for (String comando : comandos) {
            Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), comando.replace("{player}", player.getName()));
        }
        // Bookkeeping follows the commands: the shared count, then the address count, then the
        // player's record, which also saves players.yml.
        decrementUses(codigo);
        redeemedByIp.merge(ipKey, 1, Integer::sum);
        registerRedeemedCode(player.getUniqueId(), codigo);
        player.sendMessage(ChatColor.RED + "[SC] "+ ChatColor.RESET + getMessage("codigos." + codigo + ".mensaje_canje_exitoso"));
    }

    // Método para decrementar los usos del código
    private void decrementUses(String codigo) {
        // A code without usos is unlimited and keeps no count.
        if (!plugin.getConfig().isSet("codigos." + codigo + ".usos")) {
            return;
        }
        int usosRestantes = plugin.getConfig().getInt("codigos." + codigo + ".usos", 0);
        // Usos 3 becomes 2 and is saved; a value of 0 stays 0 instead of going negative.
        if (usosRestantes > 0) {
            usosRestantes--;
        }
        plugin.getConfig().set("codigos." + codigo + ".usos", usosRestantes);
        // saveConfig writes the in-memory config, so edits made to config.yml since the last
        // reload are overwritten.
        plugin.saveConfig();
    }

    // Método para mostrar la ayuda del plugin y comandos
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== Ayuda Simple Codes ===");
        sender.sendMessage(ChatColor.AQUA + "/canjear <codigo> - Canjea un código.");
        sender.sendMessage(ChatColor.AQUA + "/crearcodigo <codigo> <usos> <usos_por_ip> <comando1> - Crea un código.");
        sender.sendMessage(ChatColor.AQUA + "/chelp - Muestra información sobre el plugin y comandos.");
        sender.sendMessage(ChatColor.AQUA + "/creload - Recarga el plugin si se ha modificado la configuración.");
        sender.sendMessage(ChatColor.GOLD + "=== Autor ===");
        sender.sendMessage(ChatColor.GREEN + "autor_ejemplo");
    }

    // Método para recargar el plugin
    private void reloadPlugin() {
        // Rereads config.yml before loadConfig rebuilds codes; players.yml and
        // redeemedCodesByPlayer are left as they are.
        plugin.reloadConfig();
        codes.clear();
        // Clearing the address counts lets every address redeem each code up to its limit again.
        redeemedByIp.clear();
        loadConfig();
    }

    // Método para obtener un mensaje de configuración
    private String getMessage(String path) {
        // Empty when the path is missing.
        return Objects.requireNonNullElse(plugin.getConfig().getString(path), "");
    }
}
