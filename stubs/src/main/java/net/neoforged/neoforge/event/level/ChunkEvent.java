// Stand-in for NeoForge's ChunkEvent (host).
package net.neoforged.neoforge.event.level;

public abstract class ChunkEvent extends LevelEvent {
}
