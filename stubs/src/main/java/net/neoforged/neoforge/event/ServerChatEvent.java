// Stand-in for NeoForge's ServerChatEvent (host).
package net.neoforged.neoforge.event;

public class ServerChatEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
}
