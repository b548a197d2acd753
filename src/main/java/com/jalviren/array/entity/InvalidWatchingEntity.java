package com.jalviren.array.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The watching Invalid: a still figure that floats far off, high above the ground, and turns to
 * watch the nearest player, built like InvalidBaseEntity with no goals and no despawn. The spawn
 * director brings it 48 to 55 blocks out and 40 to 60 blocks above the surface; Tenebris leaves it
 * out of its hunts.
 */
public class InvalidWatchingEntity extends Monster {

    public InvalidWatchingEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        this.setNoGravity(true);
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

    @Override
    public void tick() {
        super.tick();
        Player player = level().getNearestPlayer(this, getAttributeValue(Attributes.FOLLOW_RANGE));
        if (player == null) return;
        // The yaw InvalidBaseEntity faces a player with; the body turns with the head.
        float yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - getZ(), player.getX() - getX())) - 90.0);
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.setYHeadRot(yaw);
    }
}
