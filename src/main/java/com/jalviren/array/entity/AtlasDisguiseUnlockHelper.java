/*
 * Unlocks the "atlas" lore-book entry for each survival-mode player near an entity, treating those
 * players as witnesses.
 */
package com.jalviren.array.entity;

import com.jalviren.array.lorebook.LoreBookEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class AtlasDisguiseUnlockHelper {

    // 目撃者として扱うプレイヤーの範囲
    private  static final double WITNESS_RANGE = 32.0;

    private  AtlasDisguiseUnlockHelper(){}

    public static void unlockForNearbyPlayers(Entity entity) {
        if (entity.level().isClientSide()) return;

        // inflate grows the box by 32 blocks on every side, so the search area is a cube around
        // the entity, not a sphere.
        AABB searchBox = entity.getBoundingBox().inflate(WITNESS_RANGE);

        entity.level()
                .getEntitiesOfClass(
                        Player.class,
                        searchBox,
                        p -> p.isAlive()
                                && !p.isCreative()
                                && !p.isSpectator()
                )
                .forEach(p -> {
                    // Only server-side players can be unlocked; the client-side early return keeps
                    // this branch on the server.
                    if (p instanceof ServerPlayer sp) {
                        LoreBookEvents.unlock(sp, "atlas");
                    }
                });
    }
}
