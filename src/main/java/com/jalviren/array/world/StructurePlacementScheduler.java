package com.jalviren.array.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs structure placement tasks, and other delayed tasks such as an
 * item's particle trail or a sound after its entity is gone, on the server
 * thread after a delay in server ticks.
 *
 * Usage:
 *   StructurePlacementScheduler.schedule(delayTicks, () -> placeAll(...));
 */
@EventBusSubscriber(modid = "brokenarray")
public class StructurePlacementScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(StructurePlacementScheduler.class);

    /**
     * runAtTick is an absolute value of currentTick, not a delay.
     */
    private record ScheduledTask(int runAtTick, Runnable runnable) {}

    private static final Deque<ScheduledTask> QUEUE = new ArrayDeque<>();
    /**
     * Counts post-ticks since the last server stop; it is not world time.
     */
    private static int currentTick = 0;

    /**
     * Schedules a task to run after delayTicks server ticks.
     */
    public static void schedule(int delayTicks, Runnable task) {
        // With currentTick 50 and a delay of 100, the task runs on tick 150. A delay of 0 or less
        // runs on the next tick.
        QUEUE.add(new ScheduledTask(currentTick + delayTicks, task));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        currentTick++;

        // A task that throws is logged and still removed, so it runs at most once.
        List<ScheduledTask> due = new ArrayList<>();
        QUEUE.removeIf(task -> {
            if (currentTick >= task.runAtTick()) {
                due.add(task);
                return true;
            }
            return false;
        });
        for (ScheduledTask task : due) {
            try {
                task.runnable().run();
            } catch (Exception e) {
                LOGGER.error("[BrokenArray] Scheduled structure task failed", e);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Tasks still pending at shutdown are dropped without running.
        currentTick = 0;
        QUEUE.clear();
    }
}
