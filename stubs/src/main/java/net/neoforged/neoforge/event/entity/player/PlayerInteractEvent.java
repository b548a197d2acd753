// Stand-in for NeoForge's PlayerInteractEvent (host).
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerInteractEvent extends PlayerEvent {
}
