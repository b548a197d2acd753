// Stand-in for NeoForge's RegisterGuiLayersEvent (host).
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
