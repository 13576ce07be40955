/*
 * Routes static calls to one StandInServer; getOnlinePlayers copies, where Bukkit returns a live
 * view.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public final class Bukkit {

    static StandInServer server;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(server.players.values());
    }

    // как в Bukkit: имя без учёта регистра
    public static Player getPlayerExact(String name) {
        return server.players.get(name.toLowerCase(Locale.ROOT));
    }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }
}
