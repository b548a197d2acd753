// Stand-in for NeoForge's LevelEvent (host).
package net.neoforged.neoforge.event.level;

public abstract class LevelEvent extends net.neoforged.bus.api.Event {
}
