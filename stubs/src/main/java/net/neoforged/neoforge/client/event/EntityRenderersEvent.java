// Stand-in for NeoForge's EntityRenderersEvent (host).
package net.neoforged.neoforge.client.event;

public abstract class EntityRenderersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
