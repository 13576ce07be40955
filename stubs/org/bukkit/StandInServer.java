/*
 * Acts as Bukkit.server and as the plugin manager, keying players by lowercased name and
 * collecting every printed line in out for tests to read.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.StandInScheduler;

// Заглушка (stand-in) сервера Paper, не настоящий сервер: грузит плагин по plugin.yml и включает его,
// игроки входят и выходят, команды и Tab доходят до исполнителей, тики идут по вызову tick().
// main: консоль, читающая строки "join Alice [op]", "quit Bob", "Alice /msg Bob hi", "/msg Bob hi",
// "tab Alice /msg B", "stop"; 20 тиков в секунду.
public final class StandInServer implements PluginManager {

    final StandInScheduler scheduler = new StandInScheduler();
    final List<Listener> listeners = new ArrayList<>();
    final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    public final List<String> out = Collections.synchronizedList(new ArrayList<>());
    public final JavaPlugin plugin;
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }

        @Override
        public boolean hasPermission(String node) {
            // Every node is granted, even one whose plugin.yml default is false or not op, which
            // Bukkit's op-based console would not have.
            return true;
        }
    };

    public StandInServer(File folder) throws Exception {
        Bukkit.server = this;
        PluginDescriptionFile description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] [" + description.getName() + "] " + r.getMessage()
                        + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(new File(folder, "plugins/" + description.getName()), description, logger);
        plugin.onEnable();
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer p = new StandInPlayer(this, name, op);
        players.put(name.toLowerCase(Locale.ROOT), p);
        callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) return;
        callEvent(new PlayerQuitEvent(p));
        players.remove(name.toLowerCase(Locale.ROOT));
        p.online = false;
    }

    // "/msg Bob hi" от игрока или консоли
    public void command(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand cmd = plugin.getCommand(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null || cmd.getExecutor() == null) {
            print("Unknown command: " + words[0]);
            return;
        }
        // The executor's boolean result and the command's plugin.yml permission are both ignored;
        // Bukkit would deny without permission and send the usage text on false.
        cmd.getExecutor().onCommand(sender, cmd, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand cmd = plugin.getCommand(words[0].toLowerCase(Locale.ROOT));
        List<String> result = cmd == null || cmd.getTabCompleter() == null ? List.of()
                : cmd.getTabCompleter().onTabComplete(sender, cmd, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[tab] " + String.join(" ", result));
        return result;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    // вызывает @EventHandler-методы, принимающие это событие
    void callEvent(Object event) {
        for (Listener listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                // Only public methods are scanned and EventPriority is ignored, so handlers run in
                // registration order; Bukkit also finds non-public handlers and sorts by priority.
                if (!m.isAnnotationPresent(EventHandler.class) || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.invoke(listener, event);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    public void awaitAsync() {
        scheduler.awaitAsync();
    }

    public void stop() {
        plugin.onDisable();
        scheduler.shutdown();
    }

    // default права из plugin.yml: true, false, op, not op; неизвестное право - только op
    boolean permissionDefault(String node, boolean op) {
        Object perm = plugin.getDescription().getPermissions().get(node);
        // Only the exact strings true, false and not op are matched; Bukkit also accepts case
        // variants and forms such as !op or notop, which here fall back to op.
        String def = perm instanceof Map<?, ?> m ? String.valueOf(m.get("default")) : "op";
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    // строка консоли; игрок или консоль, затем команда
    void handle(String line) {
        boolean tab = line.startsWith("tab ");
        if (tab) line = line.substring(4);
        String[] w = line.split(" ", 3);
        if (w[0].equals("join")) {
            join(w[1], w.length > 2 && w[2].equals("op"));
        } else if (w[0].equals("quit")) {
            quit(w[1]);
        } else {
            CommandSender sender = line.startsWith("/") ? console : players.get(w[0].toLowerCase(Locale.ROOT));
            String cmd = line.startsWith("/") ? line : line.substring(w[0].length() + 1);
            if (sender == null || !cmd.startsWith("/")) print("Not online or not a command: " + line);
            else if (tab) tab(sender, cmd);
            else command(sender, cmd);
        }
    }

    public static void main(String[] args) throws Exception {
        ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
        StandInServer server = main.submit(() -> new StandInServer(new File(args.length > 0 ? args[0] : "server"))).get();
        main.scheduleAtFixedRate(server.scheduler::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String l = line.trim();
            if (l.isEmpty()) continue;
            try {
                main.submit(() -> server.handle(l)).get();
            } catch (ExecutionException ex) {
                System.out.println(ex.getCause());
            }
        }
        main.submit(server::stop).get();
        main.shutdown();
    }
}
