// Stand-in for NeoForge's InputEvent (host).
package net.neoforged.neoforge.client.event;

public abstract class InputEvent extends net.neoforged.bus.api.Event {
}
