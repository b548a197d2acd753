// Stand-in for NeoForge's LivingEvent (host).
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
}
