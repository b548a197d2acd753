// Stand-in for NeoForge's ServerTickEvent (host).
package net.neoforged.neoforge.event.tick;

public abstract class ServerTickEvent extends net.neoforged.bus.api.Event {
}
