// Stand-in for NeoForge's LivingDamageEvent (host).
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingDamageEvent extends LivingEvent {
}
