// Stand-in for Minecraft's Difficulty (host): the difficulty levels with their ids and keys.
package net.minecraft.world;

import java.util.Locale;

public enum Difficulty {
    PEACEFUL(0),
    EASY(1),
    NORMAL(2),
    HARD(3);

    private final int id;

    Difficulty(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
