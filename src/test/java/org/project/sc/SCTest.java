package org.project.sc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Types lines into the server stand-in, which loads SC from plugin.yml, and reads what it printed and wrote. */
class SCTest {
    /**
     * Creates BIENVENIDA with 2 uses in all, 1 use per IP address and one command; the config
     * check in crearcodigoStoresCodeInConfig confirms that argument order.
     */
    private static final String CREATE = "crearcodigo BIENVENIDA 2 1 give {player} diamond 1";
    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));

    /**
     * JUnit gives each test a new empty directory, so plugins/SC starts empty unless a test writes
     * into it first.
     */
    @TempDir
    File folder;

    /**
     * One whole server life: enable, every input line, then disable. The test class loader
     * supplies plugin.yml and the default config.yml from the test classpath.
     */
    private String run(Reader input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Server(input, new PrintStream(out, true, StandardCharsets.UTF_8), folder).run(getClass().getClassLoader());
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * No trailing newline is needed, because readLine also returns a last line that has no line
     * ending.
     */
    private String run(String... lines) throws Exception {
        return run(new StringReader(String.join("\n", lines)));
    }

    private String file(String name) throws Exception {
        return Files.readString(folder.toPath().resolve("plugins/SC/" + name));
    }

    /**
     * Seeding config.yml before run replaces the default, since saveDefaultConfig copies only when
     * no file exists.
     */
    private void write(String name, String text) throws Exception {
        Files.createDirectories(folder.toPath().resolve("plugins/SC"));
        Files.writeString(folder.toPath().resolve("plugins/SC/" + name), text);
    }

    /**
     * part is a regex, hence the escaped brackets in callers. The limit of -1 keeps trailing empty
     * pieces, so a match at the very end still counts: "a,b,".split(",", -1) has 3 pieces, giving
     * 2.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    void enableWritesDefaultConfigAndDisableWritesPlayers() throws Exception {
        // An empty script still goes through enable and disable.
        run();
        assertTrue(file("config.yml").contains("verificacion_ip_habilitada: true"));
        assertTrue(new File(folder, "plugins/SC/players.yml").exists());
    }

    @Test
    void crearcodigoStoresCodeInConfig() throws Exception {
        assertTrue(run(CREATE).contains("¡El código ha sido creado correctamente!"));
        assertTrue(file("config.yml").contains("BIENVENIDA:\n    usos: 2\n    comandos:\n    - give {player} diamond 1\n    usos_por_ip: 1"));
    }

    @Test
    void canjearRunsCommandsAsConsoleAndRecordsRedemption() throws Exception {
        // LIBRE has neither usos nor usos_por_ip.
        write("config.yml", "codigos:\n  LIBRE:\n    comandos:\n    - say hola {player}\n");
        // Steve takes BIENVENIDA, so its uses drop from 2 to 1. Alex is refused without using one,
        // so the saved count stays at 1.
        String out = run(CREATE, "Steve: canjear BIENVENIDA", "Alex: canjear BIENVENIDA", "Steve: canjear LIBRE", "Alex: canjear LIBRE");
        assertTrue(out.contains("CONSOLE issued server command: /give Steve diamond 1"));
        assertTrue(out.contains("[to Steve] §c[SC] §r¡Has canjeado el código BIENVENIDA con éxito!"));
        assertFalse(out.contains("give Alex")); // usos_por_ip 1, and both players come from this machine
        assertTrue(out.contains("say hola Alex")); // a code without usos has no limit
        assertTrue(file("config.yml").contains("usos: 1"));
        assertFalse(file("config.yml").contains("usos: 0"));
        // players.yml maps a player's UUID to each code and how often it was redeemed.
        assertTrue(file("players.yml").contains(STEVE + ":\n  BIENVENIDA: 1"));
    }

    @Test
    void chelpShowsHelp() throws Exception {
        // Needs op; without it Steve gets a refusal instead of the help (see
        // refusesSendersWithoutRight).
        assertTrue(run("op Steve", "Steve: chelp").contains("[to Steve] §6=== Ayuda Simple Codes ==="));
    }

    @Test
    void creloadPicksUpCodeWrittenByHand() throws Exception {
        Path config = folder.toPath().resolve("plugins/SC/config.yml");
        String out = run(new Reader() {
            private Reader lines;

            public int read(char[] buffer, int offset, int length) throws java.io.IOException {
                if (lines == null) { // the plug-in is enabled now: edit its config.yml as staff would
                    Files.writeString(config, "codigos:\n  MANO:\n    usos: 1\n    comandos:\n    - say hola {player}\n"
                            + "    mensaje_canje_exitoso: listo\n");
                    // The first canjear must fail because the plug-in still holds the config it
                    // loaded at enable. creload makes the second one succeed, using the file's own
                    // message.
                    lines = new StringReader("Steve: canjear MANO\ncreload\nSteve: canjear MANO\n");
                }
                return lines.read(buffer, offset, length);
            }

            public void close() {
            }
        });
        assertTrue(out.contains("El código MANO no existe."));
        assertTrue(out.contains("CONSOLE issued server command: /say hola Steve"));
        assertTrue(out.contains("[to Steve] §c[SC] §rlisto"));
    }

    @Test
    void restartKeepsRedemptions() throws Exception {
        // The first run must honour this list form, so VIEJO is refused. In the second run Steve's
        // saved redemption of BIENVENIDA still blocks him, while the assertions expect Alex, from
        // the same address, to get it.
        write("players.yml", STEVE + ":\n- VIEJO\n"); // redemptions kept as a list
        String first = run(CREATE, "crearcodigo VIEJO 5 5 say viejo {player}", "Steve: canjear VIEJO", "Steve: canjear BIENVENIDA");
        assertFalse(first.contains("say viejo Steve"));
        String out = run("Steve: canjear BIENVENIDA", "Alex: canjear BIENVENIDA");
        assertFalse(out.contains("give Steve"));
        assertTrue(out.contains("[to Steve] §c[SC] §rEl código BIENVENIDA no es válido o ya ha sido canjeado."));
        assertTrue(out.contains("CONSOLE issued server command: /give Alex diamond 1"));
    }

    @Test
    void refusesSendersWithoutRight() throws Exception {
        // The leading newline in one check below pins that message to the console, whose messages
        // have no "[to name]" prefix.
        String out = run("Steve: crearcodigo A 1 1 say", "Steve: chelp", "Steve: creload", "canjear A", "op Steve", "Steve: creload");
        assertEquals(2, count(out, "\\[to Steve\\] §c\\[SC\\] §rNo tienes permisos para ejecutar este comando."));
        assertTrue(out.contains("[to Steve] §c[SC] §rNo tienes permisos para ver la información"));
        assertTrue(out.contains("\n§c[SC] §rEste comando solo puede ser ejecutado por un jugador en el juego."));
        assertTrue(out.contains("[to Steve] §c[SC] §rEste comando solo puede ser ejecutado desde la consola."));
        assertFalse(out.contains("recargado"));
        assertFalse(file("config.yml").contains("A:"));
    }

    @Test
    void refusesWrongArgumentsAndExistingCode() throws Exception {
        // "A 1 1" lacks a command and "diez" is not a number, so both give usage. The second B is
        // refused, so the config keeps B's usos of 1, not 5.
        String out = run("crearcodigo A 1 1", "Steve: canjear", "crearcodigo A diez 1 say hi", "crearcodigo B 1 1 say hi", "crearcodigo B 5 5 say");
        assertEquals(2, count(out, "Uso correcto: /crearcodigo <codigo> <usos> <usos_por_ip> <comando1>"));
        assertTrue(out.contains("[to Steve] §c[SC] §rUso correcto: /canjear <codigo>"));
        assertTrue(out.contains("El código B ya existe."));
        String config = file("config.yml");
        assertFalse(config.contains("A:"));
        assertTrue(config.contains("usos: 1"));
    }

    @Test
    void refusesUnknownAlreadyRedeemedAndUsedUpCodes() throws Exception {
        // Steve's repeat and Maria's try, after Alex took the last use, both get "ya ha sido
        // canjeado". The uses fall from 2 to 0.
        String out = run("crearcodigo BIENVENIDA 2 3 give {player} diamond 1", "Steve: canjear OTRO", "Steve: canjear BIENVENIDA", "Steve: canjear BIENVENIDA",
                "Alex: canjear BIENVENIDA", "Maria: canjear BIENVENIDA");
        assertTrue(out.contains("[to Steve] §c[SC] §rEl código OTRO no existe."));
        assertEquals(1, count(out, "give Steve"));
        assertTrue(out.contains("give Alex"));
        assertFalse(out.contains("give Maria"));
        assertEquals(2, count(out, "ya ha sido canjeado"));
        assertTrue(file("config.yml").contains("usos: 0"));
    }
}
