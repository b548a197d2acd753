package com.jalviren.array.events;

import com.jalviren.array.world.ObsoleteDimension;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps the mod's own dimensions (non-vanilla dimensions whose id namespace is brokenarray) free
 * of foreign entities, levitation and most teleports. isProtectedDimension gates every handler.
 * Spawn finalisation cancels natural, patrol, structure and chunk-generation spawns, except for
 * allowed entities in the obsolete dimension. Joining the level is refused for any non-player
 * whose entity type namespace is not listed. Levitation is refused when applied and also stripped
 * on player ticks. Chorus fruit teleports are cancelled, and teleport commands are cancelled
 * unless the entity is a player with permission level 2 or creative mode.
 */
public class DimensionProtectionEvents {

    // Entity namespaces allowed to exist in the protected dimensions.
    private static final Set<String> ALLOWED_NAMESPACES = Set.of(
            "brokenarray",
            "minecraft",
            "thebrokenscript",
            "thebrokenscriptadditions",
            "no_moon",
            "the_broken_script_blackout"
    );

    /**
     * Holds the same namespaces as ALLOWED_NAMESPACES. isAllowedEntity consults this set only in
     * the obsolete dimension, so either list can be changed without touching the other.
     */
    private static final Set<String> OBSOLETE_ALLOWED_NAMESPACES = Set.of(
            "brokenarray",
            "minecraft",
            "thebrokenscript",
            "thebrokenscriptadditions",
            "no_moon",
            "the_broken_script_blackout"
    );

    /**
     * Vanilla dimensions are ruled out first. Otherwise a dimension is protected only when its id
     * namespace is brokenarray: brokenarray:x is protected, othermod:x is not.
     */
    private static boolean isProtectedDimension(Level level) {
        ResourceKey<Level> dim = level.dimension();
        if (dim.equals(Level.OVERWORLD) || dim.equals(Level.NETHER) || dim.equals(Level.END)) {
            return false;
        }
        return dim.location().getNamespace().equals("brokenarray");
    }

    private static boolean isObsoleteDimension(Level level) {
        return level.dimension().equals(ObsoleteDimension.OBSOLETE_DIM);
    }

    /**
     * Judges by the namespace of the entity type's registry id. For example, minecraft:zombie
     * passes because minecraft is listed, whatever mod actually spawns it.
     */
    private static boolean isAllowedEntity(Entity entity, Level level) {
        ResourceLocation entityId = EntityType.getKey(entity.getType());
        String namespace = entityId.getNamespace();
        if (isObsoleteDimension(level)) {
            return OBSOLETE_ALLOWED_NAMESPACES.contains(namespace);
        }
        return ALLOWED_NAMESPACES.contains(namespace);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        if (!isProtectedDimension(sl)) return;

        Entity entity = event.getEntity();

        // Allow entities from allowed mods in the obsolete dimension
        if (isObsoleteDimension(sl) && isAllowedEntity(entity, sl)) return;

        MobSpawnType reason = event.getSpawnType();

        // Outside the obsolete dimension even allowed entities reach this switch, so their natural
        // and generation spawns are cancelled too. Spawn eggs, commands, spawners and other
        // reasons fall to default and go through. onEntityJoinLevel can still refuse those
        // entities if their namespace is not allowed.
        switch (reason) {
            case NATURAL:
            case PATROL:
            case STRUCTURE:
            case CHUNK_GENERATION:
                event.setSpawnCancelled(true);
                break;
            default:
                // All other spawn reasons are allowed
                break;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Players are always admitted. Any other entity needs an allowed namespace, and cancelling
        // the event keeps it out of the level.
        if (event.getLevel().isClientSide()) return;
        if (!isProtectedDimension(event.getLevel())) return;
        if (event.getEntity() instanceof ServerPlayer) return;
        if (isAllowedEntity(event.getEntity(), event.getLevel())) return;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobEffectApply(MobEffectEvent.Applicable event) {
        if (!(event.getEntity().level() instanceof ServerLevel sl)) return;
        if (!isProtectedDimension(sl)) return;
        // Only levitation is refused; every other effect applies normally. This handler covers all
        // living entities, while onPlayerTick covers players only.
        if (event.getEffectInstance().getEffect().equals(MobEffects.LEVITATION)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isProtectedDimension(player.level())) return;
        // Catches levitation that reached the player without passing the check above, such as an
        // effect already active when the player entered the dimension.
        if (player.hasEffect(MobEffects.LEVITATION)) {
            player.removeEffect(MobEffects.LEVITATION);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChorusFruitTeleport(EntityTeleportEvent.ChorusFruit event) {
        if (!(event.getEntity().level() instanceof ServerLevel sl)) return;
        if (!isProtectedDimension(sl)) return;
        // Every chorus fruit teleport here is cancelled, creative players included.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTeleportCommand(EntityTeleportEvent.TeleportCommand event) {
        Entity entity = event.getEntity();
        Level level = entity.level();
        if (entity.level().isClientSide()) return;
        if (!isProtectedDimension(level)) return;
        // Operators at permission level 2 or above and creative players keep teleport commands.
        // Any other entity, player or not, has the command cancelled.
        if (entity instanceof ServerPlayer player
                && (player.hasPermissions(2) || player.isCreative())) return;
        event.setCanceled(true);
    }
}
