// Stand-in for NeoForge's ServerStartedEvent (host).
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent extends ServerLifecycleEvent {
}
