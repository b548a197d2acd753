// Stand-in for NeoForge's RegisterSpawnPlacementsEvent (host): keeps each type's natural-spawn rule.
package net.neoforged.neoforge.event.entity;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    private final Map<EntityType<?>, SpawnPredicate<?>> predicates;

    public RegisterSpawnPlacementsEvent(Map<EntityType<?>, SpawnPredicate<?>> predicates) {
        this.predicates = predicates;
    }

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate, Operation operation) {
        predicates.put(entityType, predicate);
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random);
    }

    public enum Operation {
        REPLACE
    }
}
