/*
 * Provides private messaging between players as one Bukkit plugin. /msg and /m send to a named
 * online player, /r answers the last contact, /ignore adds or removes a timed or permanent block,
 * /msgtoggle and /spy flip per-player flags, and /sendmsg reloads config or switches the language.
 * Each command is a private record that holds the plugin and calls its package-private helpers,
 * which share UUID-keyed concurrent maps and sets. Ignore entries carry expiry timestamps and are
 * kept in ignores.yml: expired ones are purged on load and every minute, changes mark the data
 * dirty and are saved asynchronously, and disable does one final synchronous save. Every
 * player-facing text goes through msg() placeholder substitution and the ampersand legacy
 * serializer, so a language must be loaded before any message or log line is built.
 */
package com.syrivel.sendMSG;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SendMSG extends JavaPlugin implements Listener {

    /**
     * Turns &-prefixed legacy colour codes in language strings into Adventure components; every
     * chat line, subtitle and notice passes through it.
     */
    private static final LegacyComponentSerializer AMP = LegacyComponentSerializer.legacyAmpersand();

    /**
     * Sentinel stored as an ignore expiry meaning the ignore never ends; purge and isIgnoring skip
     * it, while any other value at or below zero counts as expired.
     */
    private static final long IGNORE_FOREVER = -1L;

    // маппинг доступных языков
    private static final Map<String, String> AVAILABLE_LANGS = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps this insertion order for the /sendmsg lang listing; each key is both
        // a file name under messages/ and one of the only codes loadLang accepts.
        AVAILABLE_LANGS.put("ru-RU", "Русский");
        AVAILABLE_LANGS.put("uk-UA", "Українська");
        AVAILABLE_LANGS.put("en-EN", "English");
    }

    // cooldown
    private long sendCooldownMs;

    // lang
    private YamlConfiguration lang;
    /**
     * Code of the active language, marked with a check in the language list and printed in the
     * enable log line.
     */
    private String currentLang;

    // state
    private final Map<UUID, UUID> lastContact = new ConcurrentHashMap<>();
    /**
     * Per-sender epoch milliseconds before which another message is refused; removed on quit, so a
     * cooldown does not survive a relog.
     */
    private final Map<UUID, Long> nextSendAtMs = new ConcurrentHashMap<>();
    /**
     * Owner UUID to a map of ignored UUID and expiry epoch milliseconds (or IGNORE_FOREVER);
     * removal paths drop an inner map as soon as it becomes empty.
     */
    private final Map<UUID, Map<UUID, Long>> ignoreUntilMs = new ConcurrentHashMap<>();
    /**
     * Set by loadIgnores, or lazily by saveIgnoresIfDirty; saveIgnoresAsync does nothing while it
     * is still null.
     */
    private File ignoresFile;
    /**
     * True while ignoreUntilMs holds changes not yet written; set by every mutation and cleared
     * when a save starts or succeeds.
     */
    private boolean ignoresDirty;
    /**
     * Scheduler id of the minute purge timer, or -1 when none runs, so stopping twice is harmless.
     */
    private int ignorePurgeTaskId = -1;
    /**
     * Length of new ignores in days from config; 0 makes new ignores permanent.
     */
    private int ignoreAutoExpireDays;

    /**
     * Players refusing incoming messages; held in memory only, so the set starts empty after every
     * restart.
     */
    private final Set<UUID> msgToggleOff = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Players receiving a copy of every private message; also memory only and not cleared on quit.
     */
    private final Set<UUID> spyEnabled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // логи
    private File privateLogFile;
    /**
     * Timestamp pattern for each line of logs/private.log, in the server's local time.
     */
    private static final DateTimeFormatter LOG_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    
    // update checker
    private UpdateChecker updateChecker;

    /**
     * Order matters: config and language files are written out first, reloadAll then loads a
     * language so msg() has a non-null lang, and only then are commands registered, since
     * registerCommand logs through msg().
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveLangFiles();
        reloadAll();
        initPrivateLog();
        loadIgnores();
        startIgnorePurgeTask();

        // команды
        MsgCommand msgCmd = new MsgCommand(this);
        // /msg and /m share one instance that also supplies player-name completion; /r, /msgtoggle
        // and /spy pass null and get no plugin completer.
        registerCommand("msg", msgCmd, msgCmd);
        registerCommand("m", msgCmd, msgCmd);
        registerCommand("r", new ReplyCommand(this), null);
        IgnoreCommand ignoreCmd = new IgnoreCommand(this);
        registerCommand("ignore", ignoreCmd, ignoreCmd);
        registerCommand("msgtoggle", new MsgToggleCommand(this), null);
        registerCommand("spy", new SpyCommand(this), null);
        registerCommand("sendmsg", new AdminCommand(this), new AdminTabCompleter(this));

        // события
        Bukkit.getPluginManager().registerEvents(this, this);

        // The checker exists only when enabled; onPlayerJoin tests it for null, so a disabled
        // checker also silences join notices.
        if (getConfig().getBoolean("update-checker.enabled", true)) {
            this.updateChecker = new UpdateChecker(this);
            updateChecker.checkAsync();
        }

        // Cooldown is logged in whole seconds, e.g. 10000 ms prints 10.
        getLogger().info(msg("log.plugin-enabled", "lang", currentLang, "cooldown", sendCooldownMs / 1000));
    }

    /**
     * The timer is cancelled first so no purge runs during shutdown, then any unsaved ignore
     * changes are written on this thread so the file is complete before the plugin stops.
     */
    @Override
    public void onDisable() {
        stopIgnorePurgeTask();
        saveIgnoresIfDirty();
    }

    /**
     * Only the leaving player's own reply target and cooldown go; other players' lastContact
     * entries that point at them remain, which is why /r checks whether the target is online.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        lastContact.remove(uuid);
        nextSendAtMs.remove(uuid);
    }
    
    /**
     * Tells ops or sendmsg.admin holders about an update 40 ticks after joining; the delayed task
     * rechecks isOnline because the player may leave within that delay.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (updateChecker == null) return;
        if (!getConfig().getBoolean("update-checker.notify-ops-on-join", true)) return;

        Player p = event.getPlayer();
        if (!p.isOp() && !p.hasPermission("sendmsg.admin")) return;

        if (!updateChecker.isUpdateAvailable()) return;

        // небольшая задержка, чтобы не спамить сразу на входе
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!p.isOnline()) return;
            p.sendMessage(AMP.deserialize(msg("messages.update-available",
                    "version", updateChecker.getLatestVersion())));
        }, 40L); // 2 секунды
    }

    // ======================================================
    // ================= I18n ===============================
    // ======================================================

    private void saveLangFiles() {
        // Copies each bundled language file only when it is absent, so edited files on disk are
        // never overwritten.
        for (String code : AVAILABLE_LANGS.keySet()) {
            File file = new File(getDataFolder(), "messages/" + code + ".yml");
            if (!file.exists()) {
                saveResource("messages/" + code + ".yml", false);
            }
        }
    }

    /**
     * Re-reads config.yml and derives cooldown, language and ignore expiry; called on enable and
     * by /sendmsg reload, and does not touch ignores.yml, the purge timer or the log file.
     */
    void reloadAll() {
        reloadConfig();
        // Seconds become milliseconds, e.g. cooldown-seconds 10 gives 10000; missing key means 10
        // seconds.
        sendCooldownMs = getConfig().getLong("cooldown-seconds", 10) * 1000L;

        // On a later reload with an unknown code the previous language stays active; only the very
        // first load, with lang still null, falls back to en-EN.
        String langCode = getConfig().getString("lang", "en-EN");
        // неизвестный код при первом запуске — берём en-EN
        if (!loadLang(langCode) && lang == null) loadLang("en-EN");

        ignoreAutoExpireDays = getConfig().getInt("ignore.auto-expire-days", 7);
        // A negative value is clamped to 0, which IgnoreCommand treats as permanent.
        if (ignoreAutoExpireDays < 0) ignoreAutoExpireDays = 0;
    }

    /**
     * Returns false for codes outside AVAILABLE_LANGS without changing anything; otherwise reads
     * the data-folder file and layers the bundled copy beneath it as defaults, so keys missing
     * from an edited file still resolve.
     */
    boolean loadLang(String code) {
        if (!AVAILABLE_LANGS.containsKey(code)) return false;

        File file = new File(getDataFolder(), "messages/" + code + ".yml");
        if (!file.exists()) saveResource("messages/" + code + ".yml", false);

        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);

        // Null when the jar has no such resource; the disk file is then used with no defaults.
        InputStream defStream = getResource("messages/" + code + ".yml");
        if (defStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defStream, StandardCharsets.UTF_8)
            );
            loaded.setDefaults(defaults);
        }

        this.lang = loaded;
        this.currentLang = code;

        // сохраняем автоматически
        if (!code.equals(getConfig().getString("lang"))) {
            // Stores the chosen code in config.yml so it survives reloads; when the first load
            // falls back to en-EN this also replaces an unknown configured code.
            getConfig().set("lang", code);
            saveConfig();
        }

        return true;
    }

    /**
     * Looks up the key, falling back to a visible red missing marker, then replaces each {name}
     * token using the arguments as alternating name and value pairs. Example:
     * msg("messages.cooldown", "seconds", 3) turns {seconds} into 3.
     */
    String msg(String key, Object... placeholders) {
        String raw = lang.getString(key, "&c[missing: " + key + "]");
        // The i + 1 bound means a trailing name without a value is ignored rather than throwing.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            raw = raw.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return raw;
    }

    String getCurrentLang() {
        return currentLang;
    }

    /**
     * Returns the shared static map itself.
     */
    Map<String, String> getAvailableLangs() {
        return AVAILABLE_LANGS;
    }

    // ======================================================
    // ======================= SETTINGS =====================
    // ======================================================

    boolean featureEnabled(String name) {
        // A missing features.<name> key counts as enabled.
        return getConfig().getBoolean("features." + name, true);
    }

    /**
     * First tries a public static Sound field named by the upper-cased text, then a namespaced key
     * from the lower-cased text looked up in Registry.SOUNDS; blank input or no match in either
     * returns null.
     */
    @Nullable
    private Sound resolveSound(@NotNull String rawName) {
        String name = rawName.trim();
        if (name.isEmpty()) return null;

        // 1) умеем старые "ENUM style" имена: ENTITY_EXPERIENCE_ORB_PICKUP
        try {
            // getField throws NoSuchFieldException when no such constant exists, which drops
            // through to the registry lookup.
            Field field = Sound.class.getField(name.toUpperCase(Locale.ROOT));
            Object v = field.get(null);
            if (v instanceof Sound s) return s;
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }

        // 2) умеем новые namespaced: minecraft:entity.experience_orb.pickup
        NamespacedKey key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
        // fromString yields null for text that is not a valid key, and a key without a namespace
        // is read as minecraft.
        if (key != null) {
            // реестр звуков
            return Registry.SOUNDS.get(key);
        }

        return null;
    }

    /**
     * Reads sound.<key>.name, volume and pitch (both default 1.0); a missing or blank name means
     * silence, and an unknown name logs a warning on every attempt.
     */
    private void playSoundFromConfig(Player player, String soundKey) {
        String rawName = getConfig().getString("sound." + soundKey + ".name");
        if (rawName == null || rawName.isBlank()) return;

        float volume = (float) getConfig().getDouble("sound." + soundKey + ".volume", 1.0);
        float pitch  = (float) getConfig().getDouble("sound." + soundKey + ".pitch", 1.0);

        // Upper-casing suits the field lookup; resolveSound lower-cases again for the namespaced
        // path, so a value like minecraft:entity.experience_orb.pickup still resolves.
        String soundName = rawName.toUpperCase(Locale.ROOT);

        try {
            Sound sound = resolveSound(soundName);
            // A null result is turned into the exception so both failure paths share the warning
            // below.
            if (sound == null) throw new IllegalArgumentException(soundName);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            getLogger().warning(msg("log.unknown-sound", "key", soundKey, "value", soundName));
        }
    }

    /**
     * Sender side, played only after a player-to-player message was delivered.
     */
    void playSendSound(Player player) {
        if (featureEnabled("sound-send")) playSoundFromConfig(player, "send");
    }

    /**
     * Receiver side, played for both /msg and /r.
     */
    void playReceiveSound(Player player) {
        if (featureEnabled("sound-receive")) playSoundFromConfig(player, "receive");
    }

    /**
     * Empty title with the subtitle text, fading in 250 ms, staying 2 seconds and fading out 250
     * ms.
     */
    void showIncomingSubtitle(Player player) {
        if (!featureEnabled("subtitle")) return;

        Title title = Title.title(
                Component.empty(),
                AMP.deserialize(msg("subtitle")),
                Title.Times.times(
                        Duration.ofMillis(250),
                        Duration.ofSeconds(2),
                        Duration.ofMillis(250)
                )
        );
        player.showTitle(title);
    }

    /**
     * Same timing as showIncomingSubtitle but with the subtitle-reply text, used by /r.
     */
    void showReplySubtitle(Player player) {
        if (!featureEnabled("subtitle")) return;

        Title title = Title.title(
                Component.empty(),
                AMP.deserialize(msg("subtitle-reply")),
                Title.Times.times(
                        Duration.ofMillis(250),
                        Duration.ofSeconds(2),
                        Duration.ofMillis(250)
                )
        );
        player.showTitle(title);
    }

    /**
     * The optional reply hint is a separate second chat line after the formatted message.
     */
    void sendIncomingChat(Player to, String fromName, String message) {
        to.sendMessage(AMP.deserialize(msg("format.incoming", "from", fromName, "message", message)));
        if (featureEnabled("reply-hint")) {
            to.sendMessage(AMP.deserialize(msg("format.reply-hint")));
        }
    }

    void sendOutgoingChat(CommandSender from, String toName, String message) {
        from.sendMessage(AMP.deserialize(msg("format.outgoing", "to", toName, "message", message)));
    }

    /**
     * Returns 0 when the feature is off, no entry exists or the time has passed; otherwise rounds
     * up, e.g. 2300 ms left gives 2.3 and then 3 seconds.
     */
    long remainingCooldownSeconds(UUID senderId) {
        if (!featureEnabled("cooldown")) return 0;

        long now = System.currentTimeMillis();
        long next = nextSendAtMs.getOrDefault(senderId, 0L);
        if (now >= next) return 0;
        return (long) Math.ceil((next - now) / 1000.0);
    }

    void markSentNow(UUID senderId) {
        // Stored even while the cooldown feature is off, so turning it on by reload applies to
        // recent senders at once.
        nextSendAtMs.put(senderId, System.currentTimeMillis() + sendCooldownMs);
    }

    /**
     * Directed entry meaning a's /r goes to b; callers set both directions.
     */
    void setLastContact(UUID a, UUID b) {
        lastContact.put(a, b);
    }

    UUID getLastContact(UUID a) {
        return lastContact.get(a);
    }

    // ======================================================
    // ================ IGNORE (YAML) =======================
    // ======================================================

    private void loadIgnores() {
        // папка плагина уже создаётся saveDefaultConfig(), но на всякий случай:
        File dataFolder = getDataFolder();
        if (!dataFolder.exists()) {
            boolean created = dataFolder.mkdirs();
            if (!created) getLogger().warning("Failed to create data folder: " + dataFolder.getPath());
        }

        // Without the file there are no saved ignores; the map stays empty and nothing is marked
        // dirty.
        ignoresFile = new File(getDataFolder(), "ignores.yml");
        if (!ignoresFile.exists()) {
            ignoresDirty = false;
            return;
        }

        YamlConfiguration y = YamlConfiguration.loadConfiguration(ignoresFile);
        ignoreUntilMs.clear();

        // Top-level keys are owner UUIDs, their children ignored UUIDs with a long expiry; keys
        // that are not UUIDs or not sections are skipped.
        for (String ownerKey : y.getKeys(false)) {
            UUID owner = parseUuidOrNull(ownerKey);
            if (owner == null) continue;

            ConfigurationSection sec = y.getConfigurationSection(ownerKey);
            if (sec == null) continue;

            Map<UUID, Long> map = new ConcurrentHashMap<>();
            for (String ignoredKey : sec.getKeys(false)) {
                UUID ignored = parseUuidOrNull(ignoredKey);
                if (ignored == null) continue;

                // Missing or non-numeric values read as 0 and are dropped along with other
                // non-positive values except -1; past timestamps are kept here and removed by the
                // purge below.
                long until = sec.getLong(ignoredKey, 0L);
                // допускаем IGNORE_FOREVER (-1) и future timestamps
                if (until == IGNORE_FOREVER || until > 0L) {
                    map.put(ignored, until);
                }
            }

            // Owners with no usable entries are not added, keeping the no-empty-inner-map rule.
            if (!map.isEmpty()) ignoreUntilMs.put(owner, map);
        }

        // Entries that expired while the server was down are dropped at once and the file is
        // rewritten.
        if (purgeExpiredIgnores() > 0) {
            saveIgnoresAsync();
        }
    }

    /**
     * Rewrites the whole ignores.yml from the map on the calling thread; on a write failure dirty
     * stays true.
     */
    private void saveIgnoresIfDirty() {
        if (!ignoresDirty) return;

        if (ignoresFile == null) {
            File dataFolder = getDataFolder();
            if (!dataFolder.exists()) {
                boolean created = dataFolder.mkdirs();
                if (!created) getLogger().warning("Failed to create data folder: " + dataFolder.getPath());
            }
            ignoresFile = new File(getDataFolder(), "ignores.yml");
        }

        // A fresh configuration is built every time, so owners and entries removed from the map
        // vanish from the file.
        YamlConfiguration out = new YamlConfiguration();

        for (Map.Entry<UUID, Map<UUID, Long>> e : ignoreUntilMs.entrySet()) {
            String ownerKey = e.getKey().toString();
            for (Map.Entry<UUID, Long> ignored : e.getValue().entrySet()) {
                // Paths take the form owner.ignored; UUID text contains no dots, so each path
                // splits into exactly two levels.
                out.set(ownerKey + "." + ignored.getKey(), ignored.getValue());
            }
        }

        try {
            out.save(ignoresFile);
            ignoresDirty = false;
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Failed to save ignores.yml", ex);
        }
    }

    /**
     * Only sets privateLogFile; if the feature is off at enable or the folder cannot be made it
     * stays null, and logging stays off even if a reload enables the feature.
     */
    private void initPrivateLog() {
        if (!featureEnabled("log-to-file")) return;

        File logsDir = new File(getDataFolder(), "logs");
        if (!logsDir.exists()) {
            boolean created = logsDir.mkdirs();
            if (!created) {
                getLogger().warning("Failed to create logs directory!");
                return;
            }
        }

        privateLogFile = new File(logsDir, "private.log");
    }

    void logPrivateMessage(String fromName, String toName, String message) {
        if (!featureEnabled("log-to-file") || privateLogFile == null) return;

        // The line, timestamp included, is built on the calling thread, so it records send time
        // rather than write time.
        String line = "[" + LocalDateTime.now().format(LOG_FMT) + "] "
                + fromName + " -> " + toName + ": " + message;

        // The append happens off the main thread; FileWriter in append mode keeps earlier lines.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try (PrintWriter pw = new PrintWriter(new FileWriter(privateLogFile, true))) {
                pw.println(line);
            } catch (IOException ex) {
                getLogger().warning("Failed to write private.log: " + ex.getMessage());
            }
        });
    }
    
    /**
     * Snapshots the map into a new YamlConfiguration on the calling thread, then writes it in an
     * async task; does nothing when not dirty or when no target file is known yet.
     */
    void saveIgnoresAsync() {
        if (!ignoresDirty) return;

        YamlConfiguration out = new YamlConfiguration();

        for (Map.Entry<UUID, Map<UUID, Long>> e : ignoreUntilMs.entrySet()) {
            String ownerKey = e.getKey().toString();
            for (Map.Entry<UUID, Long> ignored : e.getValue().entrySet()) {
                out.set(ownerKey + "." + ignored.getKey(), ignored.getValue());
            }
        }

        // Checked after building the snapshot; loadIgnores always sets the file, so this only
        // returns early before loading ran.
        File target = ignoresFile;
        if (target == null) return;

        ignoresDirty = false; // важно, чтобы новые изменения успели выставить dirty заново

        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                out.save(target);
            } catch (IOException ex) {
                getLogger().log(Level.SEVERE, "Failed to save ignores.yml", ex);
                ignoresDirty = true; // вернём dirty, чтобы попробовать ещё раз
            }
        });
    }

    private void startIgnorePurgeTask() {
        // Cancels an earlier timer first so repeated starts never stack timers.
        stopIgnorePurgeTask();
        // раз в минуту проверяем, что протухло
        ignorePurgeTaskId = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Runs on the main thread every 1200 ticks, one minute at 20 ticks per second, first
            // after one minute, and saves only when something expired.
            int removed = purgeExpiredIgnores();
            if (removed > 0) saveIgnoresAsync();
        }, 20L * 60, 20L * 60).getTaskId();
    }

    private void stopIgnorePurgeTask() {
        if (ignorePurgeTaskId != -1) {
            Bukkit.getScheduler().cancelTask(ignorePurgeTaskId);
            ignorePurgeTaskId = -1;
        }
    }

    /**
     * Removes each non-permanent entry whose expiry is at or before now, drops owners left empty,
     * sets dirty when anything went and returns how many entries were removed; ConcurrentHashMap
     * iterators allow these removals mid-iteration.
     */
    private int purgeExpiredIgnores() {
        long now = System.currentTimeMillis();
        int removed = 0;

        for (Iterator<Map.Entry<UUID, Map<UUID, Long>>> it = ignoreUntilMs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Map<UUID, Long>> ownerEntry = it.next();
            Map<UUID, Long> map = ownerEntry.getValue();

            for (Iterator<Map.Entry<UUID, Long>> it2 = map.entrySet().iterator(); it2.hasNext(); ) {
                Map.Entry<UUID, Long> ignoreEntry = it2.next();
                // A null value counts as 0 and therefore as expired.
                long until = ignoreEntry.getValue() == null ? 0L : ignoreEntry.getValue();
                if (until == IGNORE_FOREVER) continue;
                if (now >= until) {
                    it2.remove();
                    removed++;
                }
            }

            if (map.isEmpty()) it.remove();
        }

        if (removed > 0) ignoresDirty = true;
        return removed;
    }

    @Nullable
    private static UUID parseUuidOrNull(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Expiry is also checked lazily: an entry found expired or non-positive (other than -1) is
     * removed here and dirty set, but no save is started, so the change is written by the next
     * save that runs.
     */
    boolean isIgnoring(UUID owner, UUID other) {
        Map<UUID, Long> map = ignoreUntilMs.get(owner);
        if (map == null) return false;

        Long untilObj = map.get(other);
        if (untilObj == null) return false;

        long until = untilObj;
        if (until == IGNORE_FOREVER) return true;

        if (until <= 0L) {
            map.remove(other);
            if (map.isEmpty()) ignoreUntilMs.remove(owner);
            ignoresDirty = true;
            return false;
        }

        long now = System.currentTimeMillis();
        if (now >= until) {
            map.remove(other);
            if (map.isEmpty()) ignoreUntilMs.remove(owner);
            ignoresDirty = true;
            return false;
        }
        return true;
    }

    /**
     * Replaces any earlier expiry for the same pair and starts a save straight away.
     */
    void addIgnore(UUID owner, UUID ignored, long untilMs) {
        ignoreUntilMs
                .computeIfAbsent(owner, k -> new ConcurrentHashMap<>())
                .put(ignored, untilMs);
        ignoresDirty = true;
        saveIgnoresAsync();
    }

    /**
     * Starts a save only when an entry was actually removed.
     */
    void removeIgnore(UUID owner, UUID ignored) {
        Map<UUID, Long> map = ignoreUntilMs.get(owner);
        if (map == null) return;
        Long prev = map.remove(ignored);
        if (map.isEmpty()) ignoreUntilMs.remove(owner);

        if (prev != null) {
            ignoresDirty = true;
            saveIgnoresAsync();
        }
    }

    int getIgnoreAutoExpireDays() {
        return ignoreAutoExpireDays;
    }

    // ======================================================
    // ================= MSGTOGGLE ==========================
    // ======================================================

    boolean isMsgToggleOff(UUID uuid) {
        return msgToggleOff.contains(uuid);
    }

    /**
     * Returns true when the player accepts messages again, false when they now refuse them.
     */
    boolean toggleMsg(UUID uuid) {
        if (msgToggleOff.contains(uuid)) {
            msgToggleOff.remove(uuid);
            return true; // now enabled
        } else {
            msgToggleOff.add(uuid);
            return false; // now disabled
        }
    }

    // ======================================================
    // ====================== SPY ===========================
    // ======================================================

    boolean toggleSpy(UUID uuid) {
        // Returns true when spying is now on.
        if (spyEnabled.contains(uuid)) {
            spyEnabled.remove(uuid);
            return false;
        } else {
            spyEnabled.add(uuid);
            return true;
        }
    }

    /**
     * Also the one place private messages reach the file log, so /msg and /r both log through it;
     * spies get every message, including ones they send or receive, and ids of offline spies are
     * skipped but kept.
     */
    void broadcastToSpies(String fromName, String toName, String message) {
        if (featureEnabled("social-spy")) {
            // Formatted once, then deserialized per online spy.
            String formattedMessage = msg("messages.spy-format",
                    "from", fromName,
                    "to", toName,
                    "message", message);

            for (UUID spyId : spyEnabled) {
                Player spy = Bukkit.getPlayer(spyId);
                if (spy != null) {
                    spy.sendMessage(AMP.deserialize(formattedMessage));
                }
            }
        }

        if (featureEnabled("log-to-file")) {
            logPrivateMessage(fromName, toName, message);
        }
    }

    // ======================================================
    // =================== COMMAND REG ======================
    // ======================================================

    private void registerCommand(String name, CommandExecutor executor, TabCompleter completer) {
        // getCommand returns null for commands not declared in plugin.yml; such a command is
        // skipped with a severe log instead of stopping startup.
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            getLogger().severe(msg("log.command-missing-in-plugin-yml", "cmd", name));
            return;
        }
        cmd.setExecutor(executor);
        cmd.setTabCompleter(completer);
        getLogger().info(msg("log.command-registered", "cmd", name));
    }

    // ======================================================
    // ====================== /msg ==========================
    // ======================================================

    private record MsgCommand(SendMSG plugin) implements CommandExecutor, TabCompleter {

        /**
         * Checks in order: permission, at least two arguments, an online target by exact name,
         * non-blank text; player senders also face the self, ignored-by-target, target-toggle and
         * cooldown checks. Console skips those, is shown as format.console-name, and sets no reply
         * state or cooldown.
         */
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                                 @NotNull String label, @NotNull String[] args) {
            if (!sender.hasPermission("sendmsg.msg")) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.no-permission")));
                return true;
            }

            if (args.length < 2) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.usage-msg", "cmd", label)));
                return true;
            }

            String targetName = args[0];
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.player-not-found", "name", targetName)));
                return true;
            }

            // Words after the name are rejoined with single spaces, e.g. args Bob, hi, there give
            // hi there.
            String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            if (message.isBlank()) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.message-empty")));
                return true;
            }

            String fromName;
            UUID fromId;
            Player fromPlayer;

            if (sender instanceof Player p) {
                fromPlayer = p;

                if (p.getUniqueId().equals(target.getUniqueId())) {
                    p.sendMessage(AMP.deserialize(plugin.msg("messages.no-self-message")));
                    return true;
                }

                // Owner is the target and the ignored one is the sender, so only the receiver's
                // ignore list blocks delivery.
                if (plugin.isIgnoring(target.getUniqueId(), p.getUniqueId())) {
                    p.sendMessage(AMP.deserialize(plugin.msg("messages.target-ignores-you",
                            "name", target.getName())));
                    return true;
                }

                // The toggle is honoured only while msg-toggle is enabled; the stored set stays
                // intact when the feature is off.
                if (plugin.featureEnabled("msg-toggle") && plugin.isMsgToggleOff(target.getUniqueId())) {
                    p.sendMessage(AMP.deserialize(plugin.msg("messages.target-toggle-off",
                            "name", target.getName())));
                    return true;
                }

                if (!p.hasPermission("sendmsg.bypass.cooldown")) {
                    long left = plugin.remainingCooldownSeconds(p.getUniqueId());
                    if (left > 0) {
                        p.sendMessage(AMP.deserialize(plugin.msg("messages.cooldown", "seconds", left)));
                        return true;
                    }
                }

                fromName = p.getName();
                fromId = p.getUniqueId();
            } else {
                fromPlayer = null;
                fromName = plugin.msg("format.console-name");
                fromId = null;
            }

            // доставка
            plugin.playReceiveSound(target);
            // The target gets sound, subtitle and chat before the sender sees the echo.
            plugin.showIncomingSubtitle(target);
            plugin.sendIncomingChat(target, fromName, message);

            // эхо отправителю
            plugin.sendOutgoingChat(sender, target.getName(), message);

            // Spy copies and the file log use the display names, including the console name.
            plugin.broadcastToSpies(fromName, target.getName(), message);

            // reply-state + cooldown
            if (fromId != null) {
                // Both sides can now /r each other; the cooldown starts only after delivery, so
                // refused attempts cost nothing.
                plugin.setLastContact(fromId, target.getUniqueId());
                plugin.setLastContact(target.getUniqueId(), fromId);
                plugin.markSentNow(fromId);
                plugin.playSendSound(fromPlayer);
            }

            return true;
        }

        @Override
        public @NotNull List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                                   @NotNull String label, @NotNull String[] args) {
            // Only the first argument is completed: online names starting with the input, ignoring
            // case, with the sender left out.
            if (args.length == 1) {
                String input = args[0].toLowerCase();
                return Bukkit.getOnlinePlayers().stream()
                        .filter(p -> {
                            if (sender instanceof Player sp && sp.getUniqueId().equals(p.getUniqueId())) return false;
                            return p.getName().toLowerCase().startsWith(input);
                        })
                        .map(Player::getName)
                        .collect(Collectors.toList());
            }
            return List.of();
        }
    }

    // ======================================================
    // ======================= /r ===========================
    // ======================================================

    private record ReplyCommand(SendMSG plugin) implements CommandExecutor {

        /**
         * Players only; the target comes from lastContact, and the same ignore, toggle and
         * cooldown checks as /msg apply, though here the cooldown is checked before the
         * blank-message test.
         */
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                                 @NotNull String label, @NotNull String[] args) {
            if (!(sender instanceof Player from)) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.console-only-players")));
                return true;
            }

            if (!from.hasPermission("sendmsg.reply")) {
                from.sendMessage(AMP.deserialize(plugin.msg("messages.no-permission")));
                return true;
            }

            if (args.length < 1) {
                from.sendMessage(AMP.deserialize(plugin.msg("messages.usage-reply")));
                return true;
            }

            UUID last = plugin.getLastContact(from.getUniqueId());
            if (last == null) {
                from.sendMessage(AMP.deserialize(plugin.msg("messages.no-one-to-reply")));
                return true;
            }

            // lastContact may still point to someone who left, since quitting clears only the
            // quitter's own entry.
            Player target = Bukkit.getPlayer(last);
            if (target == null) {
                from.sendMessage(AMP.deserialize(plugin.msg("messages.target-offline")));
                return true;
            }

            if (target.getUniqueId().equals(from.getUniqueId())) {
                from.sendMessage(AMP.deserialize(plugin.msg("messages.no-self-message")));
                return true;
            }

            if (plugin.isIgnoring(target.getUniqueId(), from.getUniqueId())) {
                from.sendMessage(AMP.deserialize(plugin.msg("messages.target-ignores-you",
                        "name", target.getName())));
                return true;
            }

            if (plugin.featureEnabled("msg-toggle") && plugin.isMsgToggleOff(target.getUniqueId())) {
                from.sendMessage(AMP.deserialize(plugin.msg("messages.target-toggle-off",
                        "name", target.getName())));
                return true;
            }

            if (!from.hasPermission("sendmsg.bypass.cooldown")) {
                long left = plugin.remainingCooldownSeconds(from.getUniqueId());
                if (left > 0) {
                    from.sendMessage(AMP.deserialize(plugin.msg("messages.cooldown", "seconds", left)));
                    return true;
                }
            }

            // All arguments form the message, since /r takes no target name.
            String message = String.join(" ", args);
            if (message.isBlank()) {
                from.sendMessage(AMP.deserialize(plugin.msg("messages.message-empty")));
                return true;
            }

            plugin.playReceiveSound(target);
            plugin.showReplySubtitle(target);
            plugin.sendIncomingChat(target, from.getName(), message);

            plugin.sendOutgoingChat(from, target.getName(), message);

            plugin.broadcastToSpies(from.getName(), target.getName(), message);

            // Refreshes both reply directions, so a conversation keeps pointing at each other.
            plugin.setLastContact(from.getUniqueId(), target.getUniqueId());
            plugin.setLastContact(target.getUniqueId(), from.getUniqueId());

            plugin.markSentNow(from.getUniqueId());
            plugin.playSendSound(from);

            return true;
        }
    }

    // ======================================================
    // ================= /ignore ============================
    // ======================================================

    private record IgnoreCommand(SendMSG plugin) implements CommandExecutor, TabCompleter {

        /**
         * Players only, target must be online. If an ignore is active (isIgnoring drops an expired
         * one first) it is removed; otherwise one is added until now plus the configured days, or
         * forever when days is 0.
         */
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                                 @NotNull String label, @NotNull String[] args) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.console-only-players")));
                return true;
            }

            if (!p.hasPermission("sendmsg.ignore")) {
                p.sendMessage(AMP.deserialize(plugin.msg("messages.no-permission")));
                return true;
            }

            if (args.length < 1) {
                p.sendMessage(AMP.deserialize(plugin.msg("messages.usage-ignore", "cmd", label)));
                return true;
            }

            String targetName = args[0];
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                p.sendMessage(AMP.deserialize(plugin.msg("messages.player-not-found", "name", targetName)));
                return true;
            }

            if (target.getUniqueId().equals(p.getUniqueId())) {
                p.sendMessage(AMP.deserialize(plugin.msg("messages.no-self-message")));
                return true;
            }

            if (plugin.isIgnoring(p.getUniqueId(), target.getUniqueId())) {
                plugin.removeIgnore(p.getUniqueId(), target.getUniqueId());
                p.sendMessage(AMP.deserialize(plugin.msg("messages.ignore-removed", "name", target.getName())));
            } else {
                int expireDays = plugin.getIgnoreAutoExpireDays();
                // Example: 7 days adds 604800000 ms to the current time.
                long untilMs = (expireDays > 0)
                        ? System.currentTimeMillis() + Duration.ofDays(expireDays).toMillis()
                        : IGNORE_FOREVER;

                plugin.addIgnore(p.getUniqueId(), target.getUniqueId(), untilMs);
                p.sendMessage(AMP.deserialize(plugin.msg("messages.ignore-added", "name", target.getName())));
            }

            return true;
        }

        @Override
        public @NotNull List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                                   @NotNull String label, @NotNull String[] args) {
            // Console gets no suggestions; players get online names except their own, matched
            // case-insensitively.
            if (!(sender instanceof Player p)) return List.of();
            if (args.length != 1) return List.of();

            String input = args[0].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream()
                    .filter(t -> !t.getUniqueId().equals(p.getUniqueId()))
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(input))
                    .collect(Collectors.toList());
        }
    }

    // ======================================================
    // =================== /msgtoggle =======================
    // ======================================================

    private record MsgToggleCommand(SendMSG plugin) implements CommandExecutor {

        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                                 @NotNull String label, @NotNull String[] args) {
            // The feature check comes before the sender check, so console also sees
            // feature-disabled when the feature is off.
            if (!plugin.featureEnabled("msg-toggle")) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.feature-disabled")));
                return true;
            }

            if (!(sender instanceof Player p)) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.console-only-players")));
                return true;
            }

            if (!p.hasPermission("sendmsg.msgtoggle")) {
                p.sendMessage(AMP.deserialize(plugin.msg("messages.no-permission")));
                return true;
            }

            // Players who turn messages off are refused by /msg and /r from players while
            // msg-toggle is on; console messages still arrive.
            boolean nowOn = plugin.toggleMsg(p.getUniqueId());
            if (nowOn) {
                p.sendMessage(AMP.deserialize(plugin.msg("messages.toggle-enabled")));
            } else {
                p.sendMessage(AMP.deserialize(plugin.msg("messages.toggle-disabled")));
            }
            return true;
        }
    }

    // ======================================================
    // ======================= /spy =========================
    // ======================================================

    private record SpyCommand(SendMSG plugin) implements CommandExecutor {

        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                                 @NotNull String label, @NotNull String[] args) {
            // Same order as /msgtoggle: feature, then player sender, then permission.
            if (!plugin.featureEnabled("social-spy")) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.feature-disabled")));
                return true;
            }

            if (!(sender instanceof Player p)) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.console-only-players")));
                return true;
            }

            if (!p.hasPermission("sendmsg.spy")) {
                p.sendMessage(AMP.deserialize(plugin.msg("messages.no-permission")));
                return true;
            }

            boolean nowOn = plugin.toggleSpy(p.getUniqueId());
            if (nowOn) {
                p.sendMessage(AMP.deserialize(plugin.msg("messages.spy-enabled")));
            } else {
                p.sendMessage(AMP.deserialize(plugin.msg("messages.spy-disabled")));
            }
            return true;
        }
    }

    // ======================================================
    // ===================== /sendmsg =======================
    // ======================================================

    private record AdminCommand(SendMSG plugin) implements CommandExecutor {

        /**
         * No argument or help prints help, reload re-reads config and the language, lang alone
         * lists languages, lang <code> switches; anything else gets the unknown-subcommand
         * message.
         */
        @Override
        public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                                 @NotNull String label, @NotNull String[] args) {
            if (!sender.hasPermission("sendmsg.admin")) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.no-permission")));
                return true;
            }

            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.admin-help-header")));
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.admin-help-lang", "cmd", label)));
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.admin-help-reload", "cmd", label)));
                return true;
            }

            if (args[0].equalsIgnoreCase("reload")) {
                // Runs reloadAll only; ignores.yml, the purge timer and the log file set up at
                // enable are not reloaded.
                plugin.reloadAll();
                sender.sendMessage(AMP.deserialize(plugin.msg("messages.reload-success")));
                return true;
            }

            if (args[0].equalsIgnoreCase("lang")) {
                if (args.length < 2) {
                    sender.sendMessage(AMP.deserialize(plugin.msg("messages.lang-list-header")));

                    plugin.getAvailableLangs().forEach((code, name) -> {
                        // The check mark is appended after placeholder substitution, so it follows
                        // the translated entry text.
                        String marker = code.equals(plugin.getCurrentLang()) ? " &a✔" : "";
                        sender.sendMessage(AMP.deserialize(
                                plugin.msg("messages.lang-list-entry", "code", code, "name", name) + marker
                        ));
                    });
                    return true;
                }

                String requested = args[1];
                String resolved = resolveShortCode(requested);

                // An unknown code leaves the active language in place; on success loadLang has
                // already saved the code to config.yml.
                if (!plugin.loadLang(resolved)) {
                    String available = String.join(", ", plugin.getAvailableLangs().keySet());
                    sender.sendMessage(AMP.deserialize(
                            plugin.msg("messages.lang-invalid", "available", available)
                    ));
                    return true;
                }

                sender.sendMessage(AMP.deserialize(
                        plugin.msg("messages.lang-changed", "lang", resolved)
                ));
                return true;
            }

            sender.sendMessage(AMP.deserialize(plugin.msg("messages.admin-unknown-subcommand", "cmd", label)));
            return true;
        }

        /**
         * Two-letter shortcuts match in any case, e.g. ua gives uk-UA; other input passes
         * unchanged and must then exactly match a key of AVAILABLE_LANGS.
         */
        private String resolveShortCode(String input) {
            return switch (input.toUpperCase()) {
                case "RU" -> "ru-RU";
                case "UA" -> "uk-UA";
                case "EN" -> "en-EN";
                default -> input;
            };
        }
    }

    private record AdminTabCompleter(SendMSG plugin) implements TabCompleter {

        @Override
        public @NotNull List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                                   @NotNull String label, @NotNull String[] args) {
            // Without the admin permission nothing is suggested.
            if (!sender.hasPermission("sendmsg.admin")) return List.of();

            if (args.length == 1) {
                // Subcommands are matched by prefix against the lower-cased input.
                return Stream.of("lang", "reload", "help")
                        .filter(s -> s.startsWith(args[0].toLowerCase()))
                        .collect(Collectors.toList());
            }

            // Offers both the shortcuts and the full codes for the second argument of lang.
            if (args.length == 2 && args[0].equalsIgnoreCase("lang")) {
                return Stream.of("RU", "UA", "EN", "ru-RU", "uk-UA", "en-EN")
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }

            return List.of();
        }
    }
}
