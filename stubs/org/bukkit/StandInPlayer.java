/*
 * Records each message, subtitle and sound in received and echoes it to the server log;
 * permissions set here win over plugin.yml defaults.
 */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.entity.Player;

// Заглушка (stand-in) игрока сервера Paper; хранит всё, что ему отправлено (received), чтобы тест мог это прочитать.
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    public final List<String> received = new ArrayList<>();
    boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    // UUID офлайн-режима: тот же игрок после перезапуска
    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    // выданное право, иначе default из plugin.yml
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.permissionDefault(node, op);
    }

    @Override
    public void sendMessage(Component message) {
        receive(StandInServer.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        // Only the subtitle is kept; Paper also shows the title.
        receive("(subtitle) " + StandInServer.plain(title.subtitle()));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("(sound) " + sound.getKey() + " " + volume + " " + pitch);
    }

    @Override
    public Location getLocation() {
        return new Location();
    }

    private void receive(String line) {
        received.add(line);
        server.print("[" + name + "] " + line);
    }
}
