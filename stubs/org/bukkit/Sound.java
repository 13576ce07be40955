package org.bukkit;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
// Несколько настоящих звуков с их namespaced-ключами.
public enum Sound implements Keyed {
    /**
     * Only three sounds exist here, unlike the server.
     */
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = new NamespacedKey("minecraft", key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
