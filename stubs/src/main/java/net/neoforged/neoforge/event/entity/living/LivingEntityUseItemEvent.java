// Stand-in for NeoForge's LivingEntityUseItemEvent (host).
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
}
