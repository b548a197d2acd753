/*
 * When a server player arrives in the finale dimension, moves them to a fixed block and gives them
 * a short, very strong resistance effect.
 */
package com.jalviren.array.world;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "brokenarray")
public class FinaleSpawnHandler {

    private static final int SPAWN_X = -33;
    private static final int SPAWN_Y = -59;
    private static final int SPAWN_Z =  53;

    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.getServer() == null) return;
        if (!event.getTo().equals(FinaleDimension.FINALE_DIM)) return;

        ServerLevel finaleLevel = player.getServer().getLevel(FinaleDimension.FINALE_DIM);
        if (finaleLevel == null) return;

        // The empty relative-flag set makes the coordinates absolute. The +0.5 centres the player
        // on block (-33, -59, 53), and the current yaw and pitch are kept.
        player.teleportTo(finaleLevel,
            SPAWN_X + 0.5, SPAWN_Y, SPAWN_Z + 0.5,
            Set.of(), player.getYRot(), player.getXRot());

        // Lasts 100 ticks (5 seconds) at amplifier 254, which is level 255, far past the level at
        // which resistance blocks all damage. The ambient and visible flags are false, so no
        // particles show.
        player.addEffect(new MobEffectInstance(
            MobEffects.DAMAGE_RESISTANCE, 100, 254, false, false));
    }
}
