// Stand-in for NeoForge's ServerLifecycleEvent (host).
package net.neoforged.neoforge.event.server;

public abstract class ServerLifecycleEvent extends net.neoforged.bus.api.Event {
}
