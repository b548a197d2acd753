// Stand-in for NeoForge's ViewportEvent (host).
package net.neoforged.neoforge.client.event;

public abstract class ViewportEvent extends net.neoforged.bus.api.Event {
}
