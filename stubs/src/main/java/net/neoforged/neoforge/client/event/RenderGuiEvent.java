// Stand-in for NeoForge's RenderGuiEvent (host).
package net.neoforged.neoforge.client.event;

public abstract class RenderGuiEvent extends net.neoforged.bus.api.Event {
}
