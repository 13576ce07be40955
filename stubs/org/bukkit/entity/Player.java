package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface Player extends CommandSender {

    String getName();

    UUID getUniqueId();

    boolean isOp();

    boolean isOnline();

    void playSound(Location location, Sound sound, float volume, float pitch);

    Location getLocation();

    void showTitle(Title title);
}
