package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public abstract class JavaPlugin implements Plugin {

    private File dataFolder;
    private PluginDescriptionFile description;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    // вызывает сервер при загрузке, до onEnable
    public final void init(File dataFolder, PluginDescriptionFile description, Logger logger) {
        this.dataFolder = dataFolder;
        this.description = description;
        this.logger = logger;
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Looks up the exact key only; Bukkit also lowercases the name and resolves aliases.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * If the jar has no config.yml, this throws, whereas Bukkit just skips setting defaults.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        // как на сервере: недостающие ключи берутся из config.yml в jar
        config.setDefaults(YamlConfiguration.loadConfiguration(
                new InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8)));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config.yml", ex);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        // Returns silently here; Bukkit logs a warning that the file already exists.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("No resource " + name);
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + name, ex);
        }
    }
}
