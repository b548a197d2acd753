// Stand-in for Minecraft's WitherSkull (host): withers what it hits and bursts in a small explosion.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class WitherSkull extends AbstractHurtingProjectile {
    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) {
        super(type, level);
    }

    public WitherSkull(Level level, LivingEntity owner, Vec3 movement) {
        super(EntityType.WITHER_SKULL, owner, movement, level);
    }

    @Override
    protected float getInertia() {
        return 0.73F;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (level().isClientSide) return;
        Entity target = result.getEntity();
        boolean hurt;
        if (getOwner() instanceof LivingEntity owner) {
            hurt = target.hurt(damageSources().witherSkull(this, owner), 8.0F);
            if (hurt && !target.isAlive()) owner.heal(5.0F);
        } else {
            hurt = target.hurt(damageSources().magic(), 5.0F);
        }
        if (hurt && target instanceof LivingEntity living) {
            // Fixed at 200 ticks here; in the real skull the duration depends on difficulty.
            living.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1));
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!level().isClientSide) {
            level().explode(this, getX(), getY(), getZ(), 1.0F, false, Level.ExplosionInteraction.MOB);
            discard();
        }
    }
}
