// Stand-in for NeoForge's ClientPlayerNetworkEvent (host).
package net.neoforged.neoforge.client.event;

public abstract class ClientPlayerNetworkEvent extends net.neoforged.bus.api.Event {
}
