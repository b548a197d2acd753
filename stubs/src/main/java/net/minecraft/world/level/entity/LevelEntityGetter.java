// Stand-in for Minecraft's LevelEntityGetter (host): the entities of a level by id and UUID.
package net.minecraft.world.level.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface LevelEntityGetter<T> {
    @Nullable
    T get(int id);

    @Nullable
    T get(UUID uuid);

    Iterable<T> getAll();
}
