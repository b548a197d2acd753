// Stand-in for NeoForge's EntityTeleportEvent (host): posted before a teleport; cancelling stops it.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * This stub has no target coordinates, while NeoForge's event carries them and lets listeners
 * change them.
 */
public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    public EntityTeleportEvent(Entity entity) {
        super(entity);
    }

    public static class ChorusFruit extends EntityTeleportEvent {
        public ChorusFruit(Entity entity) {
            super(entity);
        }
    }

    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity) {
            super(entity);
        }
    }
}
