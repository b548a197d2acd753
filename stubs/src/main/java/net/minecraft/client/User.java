// Stand-in for Minecraft's User (host): the signed-in player's name and UUID.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID uuid;

    public User(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

}
