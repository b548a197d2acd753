/*
 * When a server-side player changes dimension into the algorithm dimension, this handler gives
 * them 15 seconds of near-total damage resistance and of slow falling.
 */
package com.jalviren.array.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "brokenarray")
public class AlgorithmSpawnHandler {

    private static final ResourceKey<Level> ALGORITHM_DIMENSION = AlgorithmDimension.ALGORITHM_DIM;
    private static final int EFFECT_TICKS = 300; // 15 seconds

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Anything other than a ServerPlayer is ignored, and the pattern variable carries the
        // player into the effects call.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!event.getTo().equals(ALGORITHM_DIMENSION)) return;

        giveEntryEffects(player);
    }

    private static void giveEntryEffects(ServerPlayer player) {
        // Amplifier 254 is Resistance level 255, and at 20% reduction per level anything from
        // level 5 up blocks all damage. The two false flags make this effect non-ambient and hide
        // its particles, while slow falling below shows them.
        player.addEffect(new MobEffectInstance(
                MobEffects.DAMAGE_RESISTANCE,
                EFFECT_TICKS,
                254, // full damage resistance on entry
                false,
                false
        ));
        player.addEffect(new MobEffectInstance(
                MobEffects.SLOW_FALLING,
                EFFECT_TICKS,
                0,
                false,
                true
        ));
    }
}
