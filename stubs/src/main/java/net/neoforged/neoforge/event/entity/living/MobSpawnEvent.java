// Stand-in for NeoForge's MobSpawnEvent (host).
package net.neoforged.neoforge.event.entity.living;

public abstract class MobSpawnEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
}
