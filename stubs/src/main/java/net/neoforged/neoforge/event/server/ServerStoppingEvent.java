// Stand-in for NeoForge's ServerStoppingEvent (host).
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent extends ServerLifecycleEvent {
}
