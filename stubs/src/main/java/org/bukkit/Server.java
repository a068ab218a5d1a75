// Stand-in for a Bukkit server, written for this project: no world and no network. It loads one
// plug-in jar as a server does, types the lines of its input into it as commands and prints what
// it answers.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** "Steve: canjear X" is typed by player Steve; any other line by the console. */
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): *(.*)");

    private final BufferedReader in;
    private final PrintStream out;
    private final File folder;
    private final Set<String> operators = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private JavaPlugin plugin;
    private Set<String> commands;

    public Server(Reader in, PrintStream out, File folder) {
        this.in = new BufferedReader(in);
        this.out = out;
        this.folder = folder;
    }

    /** Usage: java -cp bukkit-stub.jar org.bukkit.Server SC.jar; data goes to ./plugins/<name>/. */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        new Server(new InputStreamReader(System.in), System.out, new File(".")).run(loader);
    }

    /** Enables the plug-in that plugin.yml in the loader names, types every input line, then disables it. */
    @SuppressWarnings("unchecked")
    public void run(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(stream);
        }
        String name = (String) description.get("name");
        commands = ((Map<String, Object>) description.get("commands")).keySet();
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(folder, "plugins/" + name), logger(name));
        Bukkit.server = this;
        plugin.onEnable();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            Matcher typed = PLAYER_LINE.matcher(line.trim());
            if (typed.matches()) {
                dispatchCommand(player(typed.group(1)), typed.group(2));
            } else if (!line.isBlank()) {
                dispatchCommand(console, line.trim());
            }
        }
        plugin.onDisable();
    }

    /** Hands the plug-in's commands to it; "op" makes a player an operator; any other command is only printed. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" +");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (commands.contains(label)) {
            try {
                return plugin.onCommand(sender, new Command(label), label, args);
            } catch (RuntimeException e) {
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                out.println("Error in /" + label + ": " + e);
            }
        } else if (label.equals("op") && args.length == 1) {
            operators.add(args[0]);
            sender.sendMessage("Made " + args[0] + " a server operator");
        } else {
            String name = sender instanceof Player player ? player.getName() : "CONSOLE";
            out.println(name + " issued server command: /" + String.join(" ", words));
        }
        return true;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * A player has a permission when an operator; the UUID comes from the name, as on an offline server.
     * Every player types at this machine, so all come from its loopback address.
     */
    private Player player(String name) {
        return new Player() {
            public UUID getUniqueId() {
                return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            }

            public String getName() {
                return name;
            }

            public InetSocketAddress getAddress() {
                return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            }

            public void sendMessage(String message) {
                out.println("[to " + name + "] " + message);
            }

            public boolean hasPermission(String permission) {
                return operators.contains(name);
            }
        };
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return logger;
    }
}
