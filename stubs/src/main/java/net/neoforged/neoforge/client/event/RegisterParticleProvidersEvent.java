// Stand-in for NeoForge's RegisterParticleProvidersEvent (host).
package net.neoforged.neoforge.client.event;

public class RegisterParticleProvidersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
