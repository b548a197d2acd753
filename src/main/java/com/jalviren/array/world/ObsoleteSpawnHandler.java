/*
 * Gives every server player who changes into the Obsolete dimension two timed effects. The
 * dimension-change handler filters by player type and destination, then calls giveEntryEffects.
 * That method is public, so other code can grant the same effects.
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
public class ObsoleteSpawnHandler {

    private static final ResourceKey<Level> OBSOLETE = ObsoleteDimension.OBSOLETE_DIM;

    // Grants the entry effects when a player arrives in the Obsolete dimension
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {

        // Effects are only added on the server side, where addEffect on a ServerPlayer takes
        // effect.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        if (!event.getTo().equals(OBSOLETE)) return;

        giveEntryEffects(sp);
    }

    public static void giveEntryEffects(ServerPlayer player) {
        // 300 ticks of slow falling, 15 seconds at 20 ticks per second; the two false flags make
        // it non-ambient and hide its particles.
        player.addEffect(new MobEffectInstance(
                MobEffects.SLOW_FALLING, 300, 0, false, false));
        // Amplifier 254 is Resistance level 255, far past the five levels that already block all
        // resistible damage, for 200 ticks (10 seconds).
        player.addEffect(new MobEffectInstance(
                MobEffects.DAMAGE_RESISTANCE, 200, 254, false, false));
    }
}
