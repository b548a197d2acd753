// Stand-in for NeoForge's RegisterKeyMappingsEvent (host).
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
