// Stand-in for Minecraft's EntityGetter (host): entity and player queries by box, class and distance.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Finds entities and players; nearest-player keeps the smallest squared distance, skips removed
 * players and treats a negative distance as unlimited, and the entity overload excludes
 * spectators.
 */
public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB box, Predicate<? super T> filter);

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB box) {
        return getEntitiesOfClass(entityClass, box, e -> true);
    }

    List<? extends Player> players();

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> filter) {
        Player best = null;
        double bestSq = -1.0;
        for (Player p : players()) {
            if (p.isRemoved() || (filter != null && !filter.test(p))) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && (bestSq < 0.0 || d < bestSq)) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, e -> !e.isSpectator());
    }

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (uuid.equals(p.getUUID())) return p;
        }
        return null;
    }
}
