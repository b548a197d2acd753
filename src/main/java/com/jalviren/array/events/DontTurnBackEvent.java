package com.jalviren.array.events;

import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.ShadowEntity;
import com.jalviren.array.network.DontTurnBackPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * DontTurnBack — server-side event manager.
 *
 * Footsteps first, then a shadow spawns behind the player and follows them.
 * Raycasts along the player's look direction; if the ray segment crosses the
 * shadow's box, the player is blinded and the event ends.
 */
public class DontTurnBackEvent {

    /**
     * One event per player UUID. An entry stays until tickAll's removeIf drops it or onPlayerLeft
     * removes it. A trigger for a player who already has an entry is ignored.
     */
    private static final Map<UUID, ShadowEventState> ACTIVE = new HashMap<>();

    /**
     * Counted in server ticks from the shadow's spawn, because the timer is reset on entering
     * SHADOW_ACTIVE. At 20 ticks per second this is 11 s; the 60-tick footsteps phase is 3 s.
     */
    private static final int BEHIND_YOU_DURATION = 220;
    private static final double BEHIND_DISTANCE = 2.5;
    // Raycast maximum distance (blocks) — how far to check for intersection
    private static final double RAYCAST_REACH = 12.0;

    public static void trigger(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (ACTIVE.containsKey(uuid))
            return;
        DontTurnBackPacket.sendToClient(player, DontTurnBackPacket.Phase.START_FOOTSTEPS);
        ACTIVE.put(uuid, new ShadowEventState(player));
        System.out.println("[BrokenArray] DontTurnBack triggered for " + player.getName().getString());
    }

    public static void onPlayerLeft(ServerPlayer player) {
        // If the player's level is not a ServerLevel, the entry stays until tickAll prunes it once
        // the player lookup returns null.
        if (player.level() instanceof ServerLevel sl) {
            ShadowEventState state = ACTIVE.remove(player.getUUID());
            if (state != null) {
                cleanup(sl, state);
                System.out
                        .println("[BrokenArray] Shadow cleaned up on disconnect for " + player.getName().getString());
            }
        }
    }

    public static void tickAll(MinecraftServer server) {
        // Returning true removes the entry. tickEvent returns true whenever the event has finished
        // for any reason.
        ACTIVE.entrySet().removeIf(entry -> {
            UUID playerUUID = entry.getKey();
            ShadowEventState state = entry.getValue();

            net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayer(playerUUID);
            // Player offline or dead — fully clean up and self-prune from ACTIVE
            if (player == null || !player.isAlive()) {
                if (state.shadowUUID != null) {
                    // The player is gone, so their level cannot be used and every loaded level is
                    // searched for the shadow.
                    for (net.minecraft.server.level.ServerLevel sl : server.getAllLevels()) {
                        ShadowEntity s = findShadow(sl, state.shadowUUID);
                        if (s != null) {
                            s.remove(Entity.RemovalReason.DISCARDED);
                            break;
                        }
                    }
                }
                return true; // always prune
            }

            // Returning false keeps the state, so the check is retried on the next tick.
            if (!(player.level() instanceof net.minecraft.server.level.ServerLevel playerLevel))
                return false;

            return tickEvent(player, state, playerLevel);
        });
    }

    private static boolean tickEvent(net.minecraft.server.level.ServerPlayer player,
            ShadowEventState state, net.minecraft.server.level.ServerLevel level) {
        // The timer is incremented before the checks, so the footsteps phase switches on its 60th
        // tick.
        state.timer++;
        switch (state.phase) {
            case FOOTSTEPS -> {
                if (state.timer >= 60) {
                    state.phase = Phase.SHADOW_ACTIVE;
                    state.timer = 0;
                    // If spawning fails, shadowUUID stays null. The next tick then finds no shadow
                    // and ends the event with END.
                    spawnShadow(player, state, level);
                    DontTurnBackPacket.sendToClient(player, DontTurnBackPacket.Phase.START_SHADOW);
                    System.out.println("[BrokenArray] Shadow spawned — phase: SHADOW_ACTIVE");
                }
            }

            case SHADOW_ACTIVE -> {
                // Only the player's current level is searched. A dimension change therefore also
                // lands in the missing-shadow branch.
                ShadowEntity shadowEntity = findShadow(level, state.shadowUUID);

                if (shadowEntity == null) {
                    // The shadow may still be loaded in the level the player just left.
                    for (net.minecraft.server.level.ServerLevel sl : level.getServer().getAllLevels()) {
                        ShadowEntity s = findShadow(sl, state.shadowUUID);
                        if (s != null) {
                            s.remove(Entity.RemovalReason.DISCARDED);
                            break;
                        }
                    }
                    System.out.println("[BrokenArray] Shadow missing — ending event");
                    DontTurnBackPacket.sendToClient(player, DontTurnBackPacket.Phase.END);
                    return true;
                }

                // ── Seen by player? Raycast-based check ───────────────────────────────
                if (isLookingAtHitbox(player, shadowEntity)) {
                    handlePlayerSaw(player, state, level);
                    return true;
                }

                // If player is roughly facing shadow, keep it where it is.
                // If player is NOT facing shadow, snap it to the correct Behind position
                if (!isPlayerRoughlyFacing(player, shadowEntity)) {
                    repositionShadow(player, state, level, shadowEntity);
                }

                // This comes after the sight check, so seeing the shadow on the last tick still
                // blinds the player.
                if (state.timer >= BEHIND_YOU_DURATION) {
                    System.out.println("[BrokenArray] Shadow duration expired — player survived");
                    cleanup(level, state);
                    DontTurnBackPacket.sendToClient(player, DontTurnBackPacket.Phase.END);
                    return true;
                }
            }

            case ENDING -> {
                return true;
            }
        }
        return false;
    }

    private static void spawnShadow(ServerPlayer player, ShadowEventState state,
            net.minecraft.server.level.ServerLevel level) {
        Vec3 behindPos = getBehindPosition(player);
        ShadowEntity entity = ModEntities.SHADOW.get().create(level);
        if (entity == null) {
            System.out.println("[BrokenArray] Shadow entity creation returned null!");
            return;
        }

        float yaw = player.getYRot();
        entity.moveTo(behindPos.x, player.getY(), behindPos.z, yaw, 0f);
        // With no gravity it keeps the player's foot height even over drops.
        entity.setNoGravity(true);
        // Natural despawning is turned off, so only cleanup or the offline branch removes the
        // shadow.
        entity.setPersistenceRequired();

        level.addFreshEntity(entity);
        state.shadowUUID = entity.getUUID();
        System.out.println("[BrokenArray] Shadow spawned at " +
                String.format("%.2f %.2f %.2f", behindPos.x, player.getY(), behindPos.z) +
                " | Player yaw: " + player.getYRot() +
                " | Shadow UUID: " + entity.getUUID());
    }

    private static void repositionShadow(ServerPlayer player,
            ShadowEventState state,
            net.minecraft.server.level.ServerLevel level,
            ShadowEntity entity) {
        Vec3 behindPos = getBehindPosition(player);
        entity.setPos(behindPos.x, player.getY(), behindPos.z);
        // Sync body AND head to player yaw — keeps shadow facing the same direction
        // the player is looking
        float yaw = player.getYRot();
        entity.setYRot(yaw);
        // The previous-tick yaw is set as well, so no turn is interpolated from the old facing.
        entity.yRotO = yaw;
        entity.setYHeadRot(yaw); // keep head in sync with body
        // Broadcast the movement to all nearby clients
        level.getChunkSource().broadcastAndSend(entity, new ClientboundTeleportEntityPacket(entity));
    }

    private static Vec3 getBehindPosition(ServerPlayer player) {
        // Minecraft's forward vector is (-sin yaw, cos yaw). With yaw 0 the player faces +Z and
        // the shadow goes to z - 2.5. With yaw 90 forward is -X, so it goes to x + 2.5.
        double rad = Math.toRadians(player.getYRot());
        double fwdX = -Math.sin(rad);
        double fwdZ = Math.cos(rad);
        return new Vec3(
                player.getX() - fwdX * BEHIND_DISTANCE,
                player.getY(),
                player.getZ() - fwdZ * BEHIND_DISTANCE);
    }

    /**
     * Raycast hit-check:
     * Casts a ray from the player's eyes in their look direction up to RAYCAST_REACH
     * blocks.
     * Returns true if the ray segment intersects the box around the shadow
     * (0.9 each side horizontally, from 0.2 below its feet to 2.3 above).
     */
    private static boolean isLookingAtHitbox(ServerPlayer player, ShadowEntity shadow) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The segment runs from the eyes and is 12 blocks long, so a shadow farther away is never
        // hit.
        Vec3 end = eye.add(look.scale(RAYCAST_REACH));

        double cx = shadow.getX();
        double cz = shadow.getZ();
        double cy = shadow.getY(); // feet

        // We start slightly lower than the feet (-0.2) to allow looking at feet approximately
        AABB hitbox = new AABB(
            cx - 0.9, cy - 0.2, cz - 0.9,
            cx + 0.9, cy + 2.3, cz + 0.9
        );

        // Check intersection — return true if the ray line segment hits the box bounds
        boolean hit = hitbox.clip(eye, end).isPresent();
        if (hit) {
            System.out.println("[BrokenArray] *** SHADOW HITBOX HIT ***");
        }
        return hit;
    }

    private static boolean isPlayerRoughlyFacing(ServerPlayer player, ShadowEntity shadow) {
        double dx = shadow.getX() - player.getX();
        double dz = shadow.getZ() - player.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Below 0.1 the shadow counts as seen, which also avoids dividing by a near-zero distance.
        if (dist < 0.1)
            return true; // shadow practically on top of the player
        Vec3 playerToShadow = new Vec3(dx / dist, 0, dz / dist);
        Vec3 look = player.getLookAngle();
        double horizLen = Math.sqrt(look.x * look.x + look.z * look.z);
        // With pitch near ±90° the horizontal look is too short to normalise. Returning false lets
        // the shadow snap behind.
        if (horizLen < 0.1)
            return false; // player looking straight down/up

        Vec3 horizLook = new Vec3(look.x / horizLen, 0, look.z / horizLen);
        double dot = playerToShadow.x * horizLook.x + playerToShadow.z * horizLook.z;

        // Threshold of 0.3 means within ~70 degrees of center FOV
        // If returns true, it IS roughly within FOV, so we don't snap.
        return dot > 0.3;
    }

    private static void handlePlayerSaw(ServerPlayer player, ShadowEventState state,
            net.minecraft.server.level.ServerLevel level) {
        System.out.println("[BrokenArray] Shadow SEEN by " + player.getName().getString()
                + " — applying blindness");
        // 100 ticks is 5 s; amplifier 1 is Blindness II.
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 1));
        cleanup(level, state);
        DontTurnBackPacket.sendToClient(player, DontTurnBackPacket.Phase.END);
        // The caller returns true straight away, so this state is removed before ENDING is ever
        // ticked.
        state.phase = Phase.ENDING;
    }

    private static void cleanup(net.minecraft.server.level.ServerLevel level, ShadowEventState state) {
        // Clearing shadowUUID makes a second call a no-op.
        if (state.shadowUUID == null)
            return;
        ShadowEntity entity = findShadow(level, state.shadowUUID);
        if (entity != null) {
            entity.remove(Entity.RemovalReason.DISCARDED);
            System.out.println("[BrokenArray] Shadow entity removed");
        }
        state.shadowUUID = null;
    }

    @Nullable
    private static ShadowEntity findShadow(net.minecraft.server.level.ServerLevel level,
            @Nullable UUID uuid) {
        if (uuid == null)
            return null;
        // An entity with this UUID that is not a ShadowEntity also yields null.
        return level.getEntity(uuid) instanceof ShadowEntity se ? se : null;
    }

    enum Phase {
        FOOTSTEPS, SHADOW_ACTIVE, ENDING
    }

    static class ShadowEventState {
        final UUID playerUUID;
        Phase phase = Phase.FOOTSTEPS;
        int timer = 0;
        @Nullable
        UUID shadowUUID = null;

        ShadowEventState(ServerPlayer player) {
            this.playerUUID = player.getUUID();
        }
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }
}
