// Stand-in for NeoForge's FinalizeSpawnEvent (host).
package net.neoforged.neoforge.event.entity.living;

public class FinalizeSpawnEvent extends MobSpawnEvent implements net.neoforged.bus.api.ICancellableEvent {
}
