// Stand-in for NeoForge's EntityAttributeCreationEvent (host).
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
