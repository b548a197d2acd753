// Stand-in for NeoForge's BlockEvent (host): a block is broken or placed; cancelling stops it.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;

    protected BlockEvent(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /**
     * This stub has no block state or breaking player, unlike NeoForge's BreakEvent.
     */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        public BreakEvent(LevelAccessor level, BlockPos pos) {
            super(level, pos);
        }
    }

    /**
     * This stub has no placed or placed-against block state, unlike NeoForge.
     */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, Entity entity) {
            super(level, pos);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }
}
