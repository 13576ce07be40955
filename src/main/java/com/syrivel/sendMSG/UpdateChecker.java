/*
 * Fetches the latest version as plain text from update-checker.url on a Bukkit async thread and
 * compares it with the plugin's own version. A blank URL skips the check. Results go into two
 * volatile fields that the getters may read from any thread, so callers see nothing until the
 * background fetch has finished.
 */
package com.syrivel.sendMSG;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;

final class UpdateChecker {

    private final SendMSG plugin;
    private volatile boolean updateAvailable;
    private volatile String latestVersion;

    UpdateChecker(SendMSG plugin) {
        this.plugin = plugin;
    }

    // версия с update-checker.url (простой текст), в отдельном потоке
    void checkAsync() {
        String url = plugin.getConfig().getString("update-checker.url", "");
        if (url.isBlank()) return;

        String current = plugin.getDescription().getVersion();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URLConnection con = URI.create(url.trim()).toURL().openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                String latest;
                try (InputStream in = con.getInputStream()) {
                    latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
                if (latest.isEmpty()) throw new IOException("empty response");

                latestVersion = latest;
                // Plain string equality decides, so a remote 1.2.0 against a local 1.2, or an
                // older remote version, still counts as an update, and the flag is never cleared.
                if (!latest.equals(current)) {
                    updateAvailable = true;
                    plugin.getLogger().info(plugin.msg("log.update-available", "version", latest, "current", current));
                }
            } catch (IOException | IllegalArgumentException ex) {
                // URI.create and toURL throw IllegalArgumentException for a malformed or relative
                // URL, so bad config ends in this warning too.
                plugin.getLogger().warning(plugin.msg("log.update-check-failed", "error", ex.getMessage()));
            }
        });
    }

    boolean isUpdateAvailable() {
        return updateAvailable;
    }

    String getLatestVersion() {
        return latestVersion;
    }
}
