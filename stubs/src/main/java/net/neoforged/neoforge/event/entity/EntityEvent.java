// Stand-in for NeoForge's EntityEvent (host).
package net.neoforged.neoforge.event.entity;

public abstract class EntityEvent extends net.neoforged.bus.api.Event {
}
