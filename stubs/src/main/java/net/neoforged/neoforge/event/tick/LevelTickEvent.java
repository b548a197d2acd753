// Stand-in for NeoForge's LevelTickEvent (host).
package net.neoforged.neoforge.event.tick;

public abstract class LevelTickEvent extends net.neoforged.bus.api.Event {
}
