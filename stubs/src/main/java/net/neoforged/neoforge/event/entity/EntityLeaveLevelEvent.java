// Stand-in for NeoForge's EntityLeaveLevelEvent (host).
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent extends EntityEvent {
}
