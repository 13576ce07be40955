package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.MemorySection;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public abstract class FileConfiguration extends MemorySection implements Configuration {

    protected FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    /**
     * There is no null check here, unlike Bukkit, which rejects null defaults.
     */
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    public abstract void save(File file) throws IOException;
}
