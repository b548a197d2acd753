// Stand-in for NeoForge's MobEffectEvent (host).
package net.neoforged.neoforge.event.entity.living;

public abstract class MobEffectEvent extends LivingEvent {
}
