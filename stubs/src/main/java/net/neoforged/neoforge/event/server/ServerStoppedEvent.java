// Stand-in for NeoForge's ServerStoppedEvent (host).
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent extends ServerLifecycleEvent {
}
