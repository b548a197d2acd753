// Stand-in for Minecraft's AbstractArrow (host): flies under gravity, damages the first entity it hits, sticks in blocks.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private static final int GROUND_LIFETIME = 1200;
    private double baseDamage = 2.0;
    private boolean critArrow;
    protected boolean inGround;
    protected int inGroundTime;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    public void setNoPhysics(boolean noPhysics) {
        this.noPhysics = noPhysics;
    }

    @Override
    public void tick() {
        super.tick();
        // Once stuck, this stub stays put until it despawns; the real arrow starts falling again
        // when the block it is stuck in is removed.
        if (inGround) {
            if (!level().isClientSide && ++inGroundTime >= GROUND_LIFETIME) discard();
            return;
        }
        if (!noPhysics && !level().isClientSide) {
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                onHit(hit);
                if (isRemoved() || inGround) return;
            }
        }
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        // Air drag only: the real arrow slows by 0.6 instead of 0.99 each tick while in water.
        motion = motion.scale(0.99);
        if (!isNoGravity() && !noPhysics) motion = motion.add(0.0, -0.05, 0.0);
        setDeltaMovement(motion);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        int damage = Mth.ceil(Mth.clamp(getDeltaMovement().length() * baseDamage, 0.0, Integer.MAX_VALUE));
        if (critArrow) damage += random.nextInt(damage / 2 + 2);
        Entity owner = getOwner();
        // Unlike the real arrow, no pickup, piercing, knockback or setting the target on fire
        // happens on a hit.
        if (target.hurt(damageSources().arrow(this, owner), (float) damage)) {
            if (target instanceof LivingEntity living) doPostHurtEffects(living);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            if (getDeltaMovement().lengthSqr() < 1.0E-7) discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 motion = getDeltaMovement();
        Vec3 at = result.getLocation().subtract(motion.normalize().scale(0.05));
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        critArrow = false;
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.putBoolean("inGround", inGround);
        tag.putInt("life", inGroundTime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        critArrow = tag.getBoolean("crit");
        inGround = tag.getBoolean("inGround");
        inGroundTime = tag.getInt("life");
    }
}
