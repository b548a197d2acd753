// Stand-in for Minecraft's GoalSelector (host): goals by priority, started and stopped by their flags each tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<Entry> availableGoals = new ArrayList<>();
    private final Map<Goal.Flag, Entry> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public GoalSelector() { }

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new Entry(priority, goal));
        availableGoals.sort(Comparator.comparingInt(e -> e.priority));
    }

    private void stop(Entry e) {
        e.running = false;
        e.goal.stop();
        lockedFlags.values().removeIf(x -> x == e);
    }

    public void tick() {
        // Ticks every running goal on each call, ignoring requiresUpdateEveryTick, which
        // Minecraft's selector checks on the ticks it skips.
        for (Entry e : List.copyOf(availableGoals)) {
            if (e.running && !e.goal.canContinueToUse()) stop(e);
        }
        for (Entry e : List.copyOf(availableGoals)) {
            if (e.running || !canReplaceAll(e) || !e.goal.canUse()) continue;
            for (Goal.Flag flag : e.goal.getFlags()) {
                Entry other = lockedFlags.get(flag);
                if (other != null && other.running) stop(other);
                lockedFlags.put(flag, e);
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : List.copyOf(availableGoals)) {
            if (e.running) e.goal.tick();
        }
    }

    private boolean canReplaceAll(Entry e) {
        for (Goal.Flag flag : e.goal.getFlags()) {
            Entry other = lockedFlags.get(flag);
            if (other != null && other.running && (other.priority <= e.priority || !other.goal.isInterruptable())) return false;
        }
        return true;
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
