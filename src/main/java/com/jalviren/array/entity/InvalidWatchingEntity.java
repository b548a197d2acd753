package com.jalviren.array.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The watching Invalid: a still figure that stands far off and looks on, built like
 * InvalidBaseEntity with no goals and no despawn. Nothing in the mod spawns it on its own; it
 * comes through its entity type (a summon) and Tenebris leaves it out of its hunts.
 */
public class InvalidWatchingEntity extends Monster {

    public InvalidWatchingEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,           1.0)
                .add(Attributes.MOVEMENT_SPEED,       0.0)
                .add(Attributes.FOLLOW_RANGE,         128.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override public void checkDespawn() {}
    @Override public boolean isPushable() { return false; }
    @Override protected void registerGoals() {}
}
