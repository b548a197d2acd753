package com.jalviren.array.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The figure of Don't Turn Back. DontTurnBackEvent spawns it behind the player, moves it every
 * tick and removes it, so it has no AI of its own, cannot be hurt or pushed, and never despawns.
 */
public class ShadowEntity extends Monster {

    public ShadowEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setSilent(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,           20.0)
                .add(Attributes.MOVEMENT_SPEED,       0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override protected void registerGoals() {}
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public void checkDespawn() {}
    @Override public boolean isPushable() { return false; }
}
