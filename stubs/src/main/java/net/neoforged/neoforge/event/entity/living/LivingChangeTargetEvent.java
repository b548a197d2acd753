// Stand-in for NeoForge's LivingChangeTargetEvent (host).
package net.neoforged.neoforge.event.entity.living;

public class LivingChangeTargetEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
}
