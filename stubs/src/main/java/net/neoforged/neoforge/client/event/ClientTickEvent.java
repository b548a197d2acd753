// Stand-in for NeoForge's ClientTickEvent (host).
package net.neoforged.neoforge.client.event;

public abstract class ClientTickEvent extends net.neoforged.bus.api.Event {
}
