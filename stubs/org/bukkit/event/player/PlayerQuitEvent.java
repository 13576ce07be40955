package org.bukkit.event.player;

import org.bukkit.entity.Player;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public class PlayerQuitEvent {

    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
