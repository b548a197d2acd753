// Stand-in for Minecraft's GameType (host): the game modes with their ids and names.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL(0),
    CREATIVE(1),
    ADVENTURE(2),
    SPECTATOR(3);

    private final int id;

    GameType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static GameType byId(int id) {
        for (GameType type : values()) if (type.id == id) return type;
        return SURVIVAL;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

}
