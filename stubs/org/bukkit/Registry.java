package org.bukkit;

import java.util.Arrays;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public interface Registry<T extends Keyed> {

    Registry<Sound> SOUNDS = key -> Arrays.stream(Sound.values())
            .filter(s -> s.getKey().equals(key)).findFirst().orElse(null);

    T get(NamespacedKey key);
}
