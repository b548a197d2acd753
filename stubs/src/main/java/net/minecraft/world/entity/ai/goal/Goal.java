// Stand-in for Minecraft's Goal (host): one behaviour a goal selector can start, tick and stop.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/**
 * canUse returns false here where Minecraft leaves it abstract; reducedTickDelay halves and rounds
 * up, so 5 gives 3.
 */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public boolean canUse() { return false; }

    public boolean canContinueToUse() { return canUse(); }

    public boolean isInterruptable() { return true; }

    public void start() { }

    public void stop() { }

    public boolean requiresUpdateEveryTick() { return false; }

    public void tick() { }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() { return flags; }

    protected int adjustedTickDelay(int ticks) { return requiresUpdateEveryTick() ? ticks : reducedTickDelay(ticks); }

    protected static int reducedTickDelay(int ticks) { return (ticks + 1) / 2; }

    @Override
    public String toString() { return getClass().getSimpleName(); }

    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }
}
