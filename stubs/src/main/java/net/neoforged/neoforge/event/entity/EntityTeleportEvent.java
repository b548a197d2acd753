// Stand-in for NeoForge's EntityTeleportEvent (host).
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent extends EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
}
