// Stand-in for NeoForge's EntityJoinLevelEvent (host).
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent extends EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
}
