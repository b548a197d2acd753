// Stand-in for NeoForge's BlockEvent (host).
package net.neoforged.neoforge.event.level;

public abstract class BlockEvent extends net.neoforged.bus.api.Event {
}
