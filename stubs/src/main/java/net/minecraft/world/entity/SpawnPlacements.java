// Stand-in for Minecraft's SpawnPlacements (host): the spawn rules registered per entity type.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public class SpawnPlacements {
    private static final Map<EntityType<?>, Data> DATA_BY_TYPE = new ConcurrentHashMap<>();

    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement, Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        // A second registration silently overwrites the first here, while Minecraft throws.
        DATA_BY_TYPE.put(type, new Data(heightmap, placement, predicate));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        Data data = DATA_BY_TYPE.get(type);
        boolean rule = data == null || ((SpawnPredicate<T>) data.predicate).test(type, level, spawnType, pos, random);
        MobSpawnEvent.SpawnPlacementCheck check = NeoForge.EVENT_BUS.post(new MobSpawnEvent.SpawnPlacementCheck(type, level, spawnType));
        // A listener's SUCCEED cannot override a failed rule in this stub, unlike NeoForge, where
        // it forces the check to pass.
        return rule && check.getResult() != MobSpawnEvent.SpawnPlacementCheck.Result.FAIL;
    }

    private record Data(Heightmap.Types heightMap, SpawnPlacementType placement, SpawnPredicate<?> predicate) { }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random);
    }
}
