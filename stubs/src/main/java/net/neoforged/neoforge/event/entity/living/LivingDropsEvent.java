// Stand-in for NeoForge's LivingDropsEvent (host).
package net.neoforged.neoforge.event.entity.living;

public class LivingDropsEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
}
