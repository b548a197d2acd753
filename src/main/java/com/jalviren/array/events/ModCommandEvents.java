/*
 * Passes the server's command dispatcher to BrokenArrayCommand.register whenever commands are
 * registered on the game bus, then logs that it did.
 */
package com.jalviren.array.events;

import com.jalviren.array.commands.BrokenArrayCommand;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "brokenarray", bus = EventBusSubscriber.Bus.GAME)
public class ModCommandEvents {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        BrokenArrayCommand.register(event.getDispatcher());
        System.out.println("[BrokenArray] Commands registered");
    }
}
