/*
 * Wakes every sleeping non-creative, non-spectator player while at least one living AnskyEntity or
 * VexorathEntity is found in any server level. A first pass looks across all levels for each
 * entity type and stops once both are found. A second pass wakes the sleepers, gives them a
 * zero-damage magic hit, a chat line and two seconds of darkness, then logs each case. The class
 * subscribes to no events, so tick runs only when other code calls it.
 */
package com.jalviren.array.events;

import com.jalviren.array.entity.AnskyEntity;
import com.jalviren.array.entity.VexorathEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class SleepPreventionHandler {

    private static final Component MSG_ANSKY = Component.literal("You feel a galaxy-like presence around you...")
            .withStyle(style -> style.withColor(ChatFormatting.WHITE).withItalic(true));
    private static final Component MSG_VEXORATH = Component.literal("You feel like you are being watched...")
            .withStyle(style -> style.withColor(ChatFormatting.WHITE).withItalic(true));

    /**
     * Runs the whole search on every call. A player who returns to bed is woken again on the next
     * call while either entity exists.
     */
    public static void tick(MinecraftServer server) {
        boolean anskyExists = false;
        boolean vexorathExists = false;

        // Search area spanning the whole world, regardless of player location
        net.minecraft.world.phys.AABB worldBox = new net.minecraft.world.phys.AABB(
            -30_000_000, -64, -30_000_000, 30_000_000, 320, 30_000_000);

        for (var level : server.getAllLevels()) {
            // Once a type has been found, later levels skip that query.
            if (!anskyExists) {
                anskyExists = !level.getEntitiesOfClass(
                    AnskyEntity.class, worldBox,
                    e -> e.isAlive() && !e.isRemoved()
                ).isEmpty();
            }
            
            if (!vexorathExists) {
                vexorathExists = !level.getEntitiesOfClass(
                    VexorathEntity.class, worldBox,
                    e -> e.isAlive() && !e.isRemoved()
                ).isEmpty();
            }
            
            // The scan stops early once both types have been found.
            if (anskyExists && vexorathExists) break;
        }

        // With neither entity present, nothing is changed and nothing is logged.
        if (!anskyExists && !vexorathExists) return;

        for (var level : server.getAllLevels()) {
            for (ServerPlayer player : level.players()) {
                if (player.isCreative() || player.isSpectator()) continue;
                if (!player.isSleeping()) continue;

                player.stopSleepInBed(true, false);
                // Clearing the post-hit invulnerability window keeps the zero-damage magic hit
                // below from being ignored because of a recent hit.
                player.invulnerableTime = 0;
                player.hurt(level.damageSources().magic(), 0.0F);
                
                // Send appropriate message based on which entity is present
                if (vexorathExists) {
                    player.sendSystemMessage(MSG_VEXORATH);
                } else {
                    player.sendSystemMessage(MSG_ANSKY);
                }
                
                // Darkness lasts 40 ticks (2 seconds) at amplifier 0, with the ambient, particle
                // and icon flags all false.
                player.addEffect(new MobEffectInstance(
                    MobEffects.DARKNESS, 40, 0, false, false, false));

                // Writes one line to standard output per player woken, with both presence flags.
                System.out.println("[BrokenArray] Sleep blocked for "
                        + player.getName().getString()
                        + " (vexorath=" + vexorathExists + ", ansky=" + anskyExists + ")");
            }
        }
    }
}
