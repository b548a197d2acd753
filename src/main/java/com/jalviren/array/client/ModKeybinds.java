/*
 * Registers three in-game key mappings, defaulting to Z, X and C under one shared category, when
 * the mod bus fires the registration event on the client.
 */
package com.jalviren.array.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ModKeybinds {

    /**
     * Translation key for the controls-menu group holding all three bindings.
     */
    public static final String CATEGORY = "key.categories.brokenarray";

    /**
     * Null until onRegisterKeyMappings runs, so code reading these fields must run after
     * registration.
     */
    public static KeyMapping TENDRIL_SLAM;
    public static KeyMapping SKY_JUDGEMENT;
    public static KeyMapping SUMMON_TRANSMIT;

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // IN_GAME limits conflict checks to other bindings active during play.
        TENDRIL_SLAM = new KeyMapping(
                "key.brokenarray.tendril_slam",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_Z,
                CATEGORY
        );

        SKY_JUDGEMENT = new KeyMapping(
                "key.brokenarray.sky_judgement",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_X,
                CATEGORY
        );

        SUMMON_TRANSMIT = new KeyMapping(
                "key.brokenarray.summon_transmit",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_C,
                CATEGORY
        );

        // Building a KeyMapping does not add it to the controls by itself; registering it with the
        // event does.
        event.register(TENDRIL_SLAM);
        event.register(SKY_JUDGEMENT);
        event.register(SUMMON_TRANSMIT);
    }
}
