package org.bukkit.event.player;

import org.bukkit.entity.Player;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public class PlayerJoinEvent {

    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
