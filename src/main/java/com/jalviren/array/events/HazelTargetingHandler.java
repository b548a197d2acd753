package com.jalviren.array.events;

import com.jalviren.array.entity.HazelEntity;

import net.minecraft.world.entity.animal.IronGolem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Stops iron golems from targeting a player-tamed HazelEntity.
 */
@EventBusSubscriber(modid = "brokenarray")
public class HazelTargetingHandler {

    /**
     * Cancelling keeps the golem's current target. Only iron golems are affected, and an untamed
     * Hazel can still be targeted.
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof IronGolem))
            return;

        // If the new target is a player-tamed HazelEntity, prevent any IronGolem from
        // targeting it
        if (event.getNewAboutToBeSetTarget() instanceof HazelEntity hazel) {
            if (hazel.isTamedByPlayer()) {
                event.setCanceled(true);
            }
        }
    }
}
