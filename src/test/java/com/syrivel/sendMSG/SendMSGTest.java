/*
 * Runs the SendMSG plugin inside a StandInServer that is rebuilt for every test in a JUnit temp
 * directory. Each test issues commands as players or as the console, then asserts on each player's
 * received list and on the server's output lines. Helpers edit plugins/SendMSG/config.yml on disk,
 * and the plugin only sees the edit after /sendmsg reload or restart(). Asynchronous work such as
 * file writes and the update check is inspected only after server.awaitAsync(), and scheduled work
 * runs only when a test calls server.tick.
 */
package com.syrivel.sendMSG;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.StandInServer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.StandInPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// SendMSG в заглушке сервера: загрузка по plugin.yml, игроки Alice и Bob, команды, тики.
class SendMSGTest {

    /**
     * JUnit supplies a fresh directory for each test method, so config and data files never carry
     * over between tests; restart() keeps the same directory within a test.
     */
    @TempDir
    File dir;
    StandInServer server;
    StandInPlayer a;
    StandInPlayer b;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dir);
        // Alice and Bob join with false, unlike the players the tests join with true, which are
        // expected to bypass the cooldown, use /spy and get the update notice.
        a = server.join("Alice", false);
        b = server.join("Bob", false);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Only what the plugin wrote under dir survives a restart; a and b become new player objects
     * with empty received lists.
     */
    private void restart() throws Exception {
        stop();
        start();
    }

    private File data(String name) {
        return new File(dir, "plugins/SendMSG/" + name);
    }

    /**
     * Reads the current file each time, so successive calls stack their edits; the running plugin
     * does not see them until a reload or restart.
     */
    private void setConfig(String path, Object value) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml"));
        config.set(path, value);
        config.save(data("config.yml"));
    }

    /**
     * Throws if the player has received nothing, so it is only called after a command that must
     * answer.
     */
    private static String last(StandInPlayer p) {
        return p.received.get(p.received.size() - 1);
    }

    /**
     * Counts matching lines rather than testing for presence, so asserting 1 also catches a
     * message that is logged twice.
     */
    private long logged(String text) {
        return server.out.stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void loadWritesDefaultsAndRegistersCommands() {
        for (String f : List.of("config.yml", "messages/ru-RU.yml", "messages/uk-UA.yml", "messages/en-EN.yml")) {
            assertTrue(data(f).isFile(), f);
        }
        for (String c : List.of("msg", "m", "r", "ignore", "msgtoggle", "spy", "sendmsg")) {
            assertNotNull(server.plugin.getCommand(c).getExecutor(), c);
        }
        // The 10 s shown here is the default cooldown that later tests expect in their refusal
        // text.
        assertEquals(1, logged("[INFO] [SendMSG] SendMSG enabled: language en-EN, cooldown 10 s."));
    }

    @Test
    void everyLanguageHasEveryKeyTheCodeUses() throws Exception {
        // Paths are relative to the working directory, so this test only works when run from the
        // project root.
        String code = Files.readString(Path.of("src/main/java/com/syrivel/sendMSG/SendMSG.java"))
                + Files.readString(Path.of("src/main/java/com/syrivel/sendMSG/UpdateChecker.java"));
        for (String lang : List.of("ru-RU", "uk-UA", "en-EN")) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    getClass().getResourceAsStream("/messages/" + lang + ".yml"), StandardCharsets.UTF_8));
            // Only literal calls such as msg("a.b-c") are matched, with keys made of lower-case
            // letters, dots and hyphens; a key built at runtime is not checked.
            Matcher m = Pattern.compile("msg\\(\"([a-z.-]+)\"").matcher(code);
            while (m.find()) assertNotNull(y.getString(m.group(1)), lang + ": " + m.group(1));
        }
    }

    @Test
    void msgDeliversWithHintSubtitleAndSounds() {
        server.command(a, "/msg Bob hi there");
        // The order is asserted exactly: the recipient gets the sound, then the subtitle, then the
        // text, then the reply hint.
        assertEquals(List.of("(sound) minecraft:block.note_block.pling 1.0 1.0", "(subtitle) New private message",
                "[Alice -> you] hi there", "Reply with /r <message>"), b.received);
        assertEquals(List.of("[you -> Bob] hi there", "(sound) minecraft:entity.experience_orb.pickup 1.0 1.0"),
                a.received);

        // Console output goes to server.out with a [console] prefix instead of a received list.
        server.command(server.console, "/m Alice from console");
        assertTrue(a.received.contains("[Console -> you] from console"));
        assertEquals(1, logged("[console] [you -> Alice] from console"));
    }

    @Test
    void msgRefusals() {
        server.command(a, "/msg Bob");
        assertEquals("Usage: /msg <player> <message>", last(a));
        server.command(a, "/m Nobody hi");
        assertEquals("Player Nobody not found.", last(a));
        // Only blanks after the name give the empty-message refusal, not the usage line, so the
        // argument count and blank text are checked separately.
        server.command(a, "/msg Bob  ");
        assertEquals("The message is empty.", last(a));
        server.command(a, "/msg Alice hi");
        assertEquals("You cannot do that to yourself.", last(a));
        assertTrue(b.received.isEmpty());
    }

    @Test
    void permissionRefusals() {
        for (String node : List.of("sendmsg.msg", "sendmsg.reply", "sendmsg.ignore", "sendmsg.msgtoggle")) {
            a.setPermission(node, false);
        }
        // /spy and /sendmsg are refused although their nodes are not revoked above, so this relies
        // on Alice lacking those permissions from the start.
        for (String cmd : List.of("/msg Bob hi", "/r hi", "/ignore Bob", "/msgtoggle", "/spy", "/sendmsg lang ru")) {
            server.command(a, cmd);
            assertEquals("You do not have permission.", last(a), cmd);
        }
        assertTrue(b.received.isEmpty());
    }

    @Test
    void cooldownCountsAndIsBypassedOrSwitchedOff() throws Exception {
        server.command(a, "/msg Bob one");
        server.command(a, "/msg Bob two");
        assertEquals("Wait 10 s before sending again.", last(a));

        StandInPlayer op = server.join("Op", true);
        server.command(op, "/msg Bob one");
        server.command(op, "/msg Bob two");
        // The index is size-2 because the reply hint follows each delivered message; "two"
        // arriving shows that the op skipped the cooldown.
        assertEquals("[Op -> you] two", b.received.get(b.received.size() - 2));

        setConfig("features.cooldown", false);
        server.command(server.console, "/sendmsg reload");
        server.command(a, "/msg Bob three");
        // The index is size-2 because the send sound follows the sender's echo.
        assertEquals("[you -> Bob] three", a.received.get(a.received.size() - 2));
    }

    @Test
    void replyAnswersLastContactAndRefuses() {
        server.command(server.console, "/r hi");
        assertEquals(1, logged("[console] Only players can use this command."));
        server.command(a, "/r");
        assertEquals("Usage: /r <message>", last(a));
        // Bob has not been messaged yet, so he has no reply target.
        server.command(b, "/r hi");
        assertEquals("You have no one to reply to.", last(b));

        server.command(a, "/msg Bob hi");
        server.command(b, "/r hello");
        assertTrue(a.received.containsAll(List.of("(subtitle) New reply", "[Bob -> you] hello")));
        // Replies share the cooldown: Bob's second reply inside 10 s is refused.
        server.command(b, "/r again");
        assertEquals("Wait 10 s before sending again.", last(b));

        server.command(a, "/ignore Bob");
        server.command(b, "/r x");
        assertEquals("Alice is ignoring you.", last(b));
        // /ignore toggles, so this second call lifts the ignore and the next refusal comes from
        // /msgtoggle instead.
        server.command(a, "/ignore Bob");
        server.command(a, "/msgtoggle");
        server.command(b, "/r x");
        assertEquals("Alice has private messages turned off.", last(b));
        // Bob keeps Alice as his reply target after she quits, so he gets the offline refusal
        // rather than "no one to reply to".
        server.quit("Alice");
        server.command(b, "/r x");
        assertEquals("That player is offline.", last(b));
    }

    @Test
    void ignoreTogglesAndIsKeptAcrossRestart() throws Exception {
        server.command(b, "/ignore Alice");
        assertEquals("You are now ignoring Alice.", last(b));
        // The ignore must come back from ignores.yml, since in-memory state does not survive the
        // restart.
        restart();
        server.command(a, "/msg Bob hi");
        assertEquals("Bob is ignoring you.", last(a));

        server.command(b, "/ignore Alice");
        assertEquals("You no longer ignore Alice.", last(b));
        server.command(a, "/msg Bob hi");
        assertTrue(b.received.contains("[Alice -> you] hi"));
    }

    @Test
    void expiredIgnoresAreDroppedOnLoadAndByThePurge() throws Exception {
        String alice = a.getUniqueId().toString();
        String bob = b.getUniqueId().toString();
        String other = UUID.randomUUID().toString();
        // Worked numbers: 1000 ms after the epoch is long past, so that entry expires at load;
        // soon is 500 ms ahead, so it survives the load and expires before the purge below; -1 is
        // expected to mean no expiry.
        long soon = System.currentTimeMillis() + 500;
        YamlConfiguration y = new YamlConfiguration();
        // The layout is ignorer UUID, then ignored UUID, holding an expiry time in epoch
        // milliseconds.
        y.set(alice + "." + bob, 1000L);
        y.set(alice + "." + other, -1L);
        y.set(bob + "." + alice, soon);
        y.save(data("ignores.yml"));

        restart();
        // The rewrite of ignores.yml at load is asynchronous, so the file is read only after
        // awaitAsync.
        server.awaitAsync();
        y = YamlConfiguration.loadConfiguration(data("ignores.yml"));
        assertNull(y.get(alice + "." + bob));
        assertEquals(soon, y.getLong(bob + "." + alice, 0));

        // ждём, пока игнор истечёт по часам, затем минутная чистка
        while (System.currentTimeMillis() <= soon) Thread.onSpinWait();
        // 20 * 60 = 1200 ticks, one minute at 20 ticks per second, which is enough to trigger the
        // purge once the spin above has passed soon.
        server.tick(20 * 60);
        server.awaitAsync();
        y = YamlConfiguration.loadConfiguration(data("ignores.yml"));
        assertNull(y.get(bob + "." + alice));
        // The -1 entry must outlive both the load and the purge.
        assertEquals(-1L, y.getLong(alice + "." + other, 0));
    }

    @Test
    void msgToggleTurnsReceivingOffAndOn() {
        server.command(b, "/msgtoggle");
        assertEquals("Private messages turned off.", last(b));
        server.command(a, "/msg Bob hi");
        assertEquals("Bob has private messages turned off.", last(a));
        server.command(b, "/msgtoggle");
        assertEquals("Private messages turned on.", last(b));
        server.command(a, "/msg Bob hi");
        assertTrue(b.received.contains("[Alice -> you] hi"));
    }

    @Test
    void spyGetsCopyOfMsgAndReply() {
        StandInPlayer op = server.join("Op", true);
        server.command(op, "/spy");
        assertEquals("Spy mode on.", last(op));
        server.command(a, "/m Bob hi");
        server.command(b, "/r yo");
        // The op's list is compared in full, so the spy copies of the message and the reply must
        // be the only lines after the confirmation.
        assertEquals(List.of("Spy mode on.", "[Spy] Alice -> Bob: hi", "[Spy] Bob -> Alice: yo"), op.received);
    }

    @Test
    void privateLogGetsEachDeliveredMessage() throws Exception {
        server.command(a, "/msg Bob hi");
        server.command(server.console, "/msg Alice hey");
        server.awaitAsync();
        // Log writes are asynchronous, hence the awaitAsync before reading the file.
        List<String> lines = Files.readAllLines(data("logs/private.log").toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("] Alice -> Bob: hi"));
        // The console is logged under the name Console.
        assertTrue(lines.get(1).endsWith("] Console -> Alice: hey"));
    }

    @Test
    void featuresSwitchedOff() throws Exception {
        for (String f : List.of("msg-toggle", "reply-hint", "social-spy", "sound-send", "sound-receive", "subtitle",
                "log-to-file")) {
            setConfig("features." + f, false);
        }
        server.command(server.console, "/sendmsg reload");
        server.command(a, "/msg Bob hi");
        // With every feature off, a delivery is just the two text lines, with no sound, subtitle
        // or hint.
        assertEquals(List.of("[Alice -> you] hi"), b.received);
        assertEquals(List.of("[you -> Bob] hi"), a.received);
        server.command(b, "/msgtoggle");
        server.command(b, "/spy");
        // subList(1, 3) skips index 0, which is Alice's incoming message, and checks the two
        // refusals that follow.
        assertEquals(List.of("This feature is disabled.", "This feature is disabled."), b.received.subList(1, 3));
        server.awaitAsync();
        // awaitAsync runs first so that a pending write could not hide a log file that should not
        // exist.
        assertFalse(data("logs/private.log").exists());
    }

    @Test
    void soundKeyVolumePitchAndUnknownSound() throws Exception {
        setConfig("sound.send.name", "minecraft:entity.player.levelup");
        setConfig("sound.send.volume", 0.5);
        setConfig("sound.send.pitch", 2.0);
        setConfig("sound.receive.name", "no_such_sound");
        server.command(server.console, "/sendmsg reload");
        server.command(a, "/msg Bob hi");
        assertEquals(List.of("[you -> Bob] hi", "(sound) minecraft:entity.player.levelup 0.5 2.0"), a.received);
        // The warning shows the configured name upper-cased, and the unknown receive sound does
        // not stop the delivery.
        assertEquals(1, logged("[WARNING] [SendMSG] Unknown sound in sound.receive.name: NO_SUCH_SOUND"));
        assertTrue(b.received.contains("[Alice -> you] hi"));
    }

    @Test
    void adminHelpReloadAndUnknownSubcommand() throws Exception {
        StandInPlayer op = server.join("Op", true);
        server.command(op, "/sendmsg help");
        assertEquals(List.of("SendMSG admin commands:", "/sendmsg lang [code] - list or change the language",
                "/sendmsg reload - reload config.yml and the language"), op.received);
        server.command(op, "/sendmsg foo");
        assertEquals("Unknown subcommand. See /sendmsg help", last(op));

        setConfig("cooldown-seconds", 3);
        server.command(op, "/sendmsg reload");
        assertEquals("SendMSG reloaded.", last(op));
        server.command(a, "/msg Bob one");
        server.command(a, "/msg Bob two");
        // The reloaded cooldown-seconds value of 3 replaces the default 10 in both the wait and
        // the text.
        assertEquals("Wait 3 s before sending again.", last(a));
    }

    @Test
    void adminLangListsSwitchesAndPersists() throws Exception {
        server.command(server.console, "/sendmsg lang");
        // The tick mark flags the language that is currently active.
        assertEquals(1, logged("[console] en-EN - English ✔"));
        assertEquals(1, logged("[console] ru-RU - Русский"));
        server.command(server.console, "/sendmsg lang xx");
        assertEquals(1, logged("[console] Unknown language. Available: ru-RU, uk-UA, en-EN"));

        // The short code ru is accepted and resolves to ru-RU.
        server.command(server.console, "/sendmsg lang ru");
        assertEquals(1, logged("[console] Язык изменён на ru-RU."));
        server.command(a, "/msg Bob hi");
        assertTrue(b.received.contains("[Alice -> вы] hi"));

        server.command(server.console, "/sendmsg lang ua");
        // Switching the language also writes it to config.yml, which the restart then reads.
        assertEquals("uk-UA", YamlConfiguration.loadConfiguration(data("config.yml")).getString("lang"));
        restart();
        server.command(a, "/msg Bob hi");
        assertTrue(b.received.contains("[Alice -> ви] hi"));

        // An unknown code in config.yml falls back to English after the restart.
        setConfig("lang", "de-DE");
        restart();
        server.command(a, "/msg Bob hi");
        assertTrue(b.received.contains("[Alice -> you] hi"));
    }

    @Test
    void tabCompletesPlayersAndSubcommands() {
        server.join("Bobby", false);
        // Matching ignores case, and both players whose names start with B are offered, in join
        // order.
        assertEquals(List.of("Bob", "Bobby"), server.tab(a, "/msg B"));
        // Bob is left out of his own completions.
        assertEquals(List.of("Bobby"), server.tab(b, "/m B"));
        assertEquals(List.of("Bobby"), server.tab(b, "/ignore bo"));
        assertEquals(List.of("lang"), server.tab(server.console, "/sendmsg l"));
        // For lang, both the short alias and the full code are offered for the prefix r.
        assertEquals(List.of("RU", "ru-RU"), server.tab(server.console, "/sendmsg lang r"));
    }

    @Test
    void updateNoticeReachesOpsAfterFortyTicks() throws Exception {
        // Port 0 lets the OS pick a free port; the handler answers any path with the 5 bytes of
        // "9.9.9".
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("9.9.9".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        http.start();
        try {
            // The context "/" covers /version, so the plugin fetches the handler's reply.
            setConfig("update-checker.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/version");
            restart();
            server.awaitAsync();
            StandInPlayer op = server.join("Op", true);
            StandInPlayer carol = server.join("Carol", false);
            // Nothing may arrive in the first 39 ticks after the op joins; the notice is due on
            // the 40th.
            server.tick(39);
            assertTrue(op.received.isEmpty());
            server.tick(1);
            assertEquals(List.of("A new SendMSG version is available: 9.9.9"), op.received);
            // Carol joined with false, so she must not get the notice.
            assertTrue(carol.received.isEmpty());

            setConfig("update-checker.notify-ops-on-join", false);
            restart();
            server.awaitAsync();
            op = server.join("Op", true);
            server.tick(40);
            assertTrue(op.received.isEmpty());
        } finally {
            // Stopping inside finally frees the port even when an assertion above fails.
            http.stop(0);
        }

        setConfig("update-checker.notify-ops-on-join", true);
        // Port 1 on loopback is expected to refuse the connection, so the check fails and must log
        // one warning while sending nothing to ops.
        setConfig("update-checker.url", "http://127.0.0.1:1/version");
        restart();
        server.awaitAsync();
        StandInPlayer op = server.join("Op", true);
        server.tick(40);
        assertTrue(op.received.isEmpty());
        assertEquals(1, logged("[WARNING] [SendMSG] Update check failed"));
    }

    @Test
    void quitDropsReplyTargetAndCooldown() {
        server.command(a, "/msg Bob hi");
        server.quit("Alice");
        // Alice rejoins as a new player object; her quit must have cleared both her reply target
        // and her cooldown.
        a = server.join("Alice", false);
        server.command(a, "/r back");
        assertEquals("You have no one to reply to.", last(a));
        server.command(a, "/msg Bob again");
        assertTrue(b.received.contains("[Alice -> you] again"));
    }
}
