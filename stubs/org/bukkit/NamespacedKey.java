package org.bukkit;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
public record NamespacedKey(String namespace, String key) {

    // "minecraft:block.note_block.pling" или "block.note_block.pling"; неверный ключ -> null
    public static NamespacedKey fromString(String raw) {
        // Empty input gives null here; Bukkit throws IllegalArgumentException.
        String[] parts = raw.split(":", -1);
        if (parts.length > 2) return null;
        NamespacedKey k = parts.length == 2 && !parts[0].isEmpty()
                ? new NamespacedKey(parts[0], parts[1])
                : new NamespacedKey("minecraft", parts[parts.length - 1]);
        return k.namespace.matches("[a-z0-9._-]+") && k.key.matches("[a-z0-9/._-]+") ? k : null;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
