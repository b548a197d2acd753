// Stand-in for Minecraft's OwnableEntity (host): an entity that may have an owner.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();
}
