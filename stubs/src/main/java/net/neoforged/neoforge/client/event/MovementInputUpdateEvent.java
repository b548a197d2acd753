// Stand-in for NeoForge's MovementInputUpdateEvent (host).
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent extends net.neoforged.bus.api.Event {
}
