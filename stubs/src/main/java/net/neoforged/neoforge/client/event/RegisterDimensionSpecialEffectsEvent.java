// Stand-in for NeoForge's RegisterDimensionSpecialEffectsEvent (host).
package net.neoforged.neoforge.client.event;

public class RegisterDimensionSpecialEffectsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
