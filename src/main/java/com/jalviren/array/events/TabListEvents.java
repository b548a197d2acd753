/*
 * Keeps fake tab-list entries for two entity types and logged-in players in step by queuing
 * FakeTabListManager calls from login, entity join and entity leave events, then running them at
 * the end of each server tick. The queue is drained only after the server has started, and server
 * stopping empties both the queue and every fake entry. Queued calls run in the order they were
 * added, one tick after the event at the latest.
 */
package com.jalviren.array.events;

import com.jalviren.array.entity.HazelEntity;
import com.jalviren.array.entity.passive.AtlasFakePlayerEntity;
import com.jalviren.array.network.FakeTabListManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "brokenarray")
public class TabListEvents {

    /**
     * A concurrent queue lets event handlers add work while the tick handler drains it; it has no
     * size limit.
     */
    private static final Queue<Runnable> PENDING_OPS = new ConcurrentLinkedQueue<>();

    /**
     * Volatile so the tick handler sees start and stop changes made from event callbacks.
     */
    private static volatile boolean serverReady = false;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        serverReady = true;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        serverReady = false;
        // Operations still waiting are discarded rather than run against a stopping server.
        PENDING_OPS.clear();
        FakeTabListManager.clearAll();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!serverReady)
            return;
        Runnable op;
        // Drains until empty, so an op added while draining also runs this tick; a login followed
        // by a Hazel join both run in that order.
        while ((op = PENDING_OPS.poll()) != null) {
            try {
                op.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp))
            return;
        if (!(sp.level() instanceof ServerLevel sl))
            return;

        // The level is captured at login, so the sync targets the level the player was in then.
        PENDING_OPS.add(() -> FakeTabListManager.syncToPlayerDirect(sl, sp));
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide())
            return;
        if (!(event.getLevel() instanceof ServerLevel sl))
            return;

        if (event.getEntity() instanceof AtlasFakePlayerEntity) {
            PENDING_OPS.add(
                    () -> FakeTabListManager.addEntryDirect(sl, FakeTabListManager.JACOB_TAB_UUID, "Jacob"));
        }
        // Hazel gets an entry only if tamed when it joins the level; taming later adds nothing
        // here.
        if (event.getEntity() instanceof HazelEntity hazel && hazel.isTamedByPlayer()) {
            PENDING_OPS.add(
                    () -> FakeTabListManager.addEntryDirect(sl, FakeTabListManager.HAZEL_TAB_UUID, "Hazel"));
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide())
            return;
        if (!(event.getLevel() instanceof ServerLevel sl))
            return;

        if (event.getEntity() instanceof AtlasFakePlayerEntity) {
            PENDING_OPS.add(() -> FakeTabListManager.removeEntry(sl, FakeTabListManager.JACOB_TAB_UUID));
        }
        // Removal does not check the tamed state, so it runs for every Hazel leaving a server
        // level.
        if (event.getEntity() instanceof HazelEntity) {
            PENDING_OPS.add(() -> FakeTabListManager.removeEntry(sl, FakeTabListManager.HAZEL_TAB_UUID));
        }
    }

}
