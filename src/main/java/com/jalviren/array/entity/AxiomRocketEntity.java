/*
 * A GeckoLib-rendered projectile that flies either a straight line driven by its delta movement or
 * a scripted arc from startPos to targetPos. It bursts into area damage on an entity hit, on
 * entering a non-passable block, or when it runs out of time. The server-side tick advances
 * flightTicks and dispatches to the arc or straight mode. Both modes sweep the move vector and
 * pass any hit to onHit, which the Projectile base routes to onHitEntity or onHitBlock; either way
 * explode runs. startArc selects arc mode; otherwise the rocket travels by whatever delta movement
 * its spawner set. Flight state is written to NBT so a reloaded rocket resumes mid-flight.
 */
package com.jalviren.array.entity;

import com.jalviren.array.sound.ModSounds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AxiomRocketEntity extends Projectile implements GeoEntity {

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Both points default to the origin; arc mode relies on startArc having set them.
     */
    private Vec3 targetPos = Vec3.ZERO;
    private Vec3 startPos  = Vec3.ZERO;
    private int flightTicks = 0;
    /**
     * startArc replaces this value; straight mode ignores it and uses its own fixed 60-tick limit.
     */
    private int maxFlightTicks = 40; // 着弾までの最大tick（約2秒）
    private boolean lockedTarget = false;
    /**
     * Peak blast damage, dealt at zero distance from the rocket.
     */
    private float baseDamage = 9f;

    // 弧形飛行の高さ（ブロック単位）
    private static final double ARC_HEIGHT = 8.0;

    private static final float EXPLOSION_POWER = 2.0f;
    // 着弾時の爆発半径
    private static final double AOE_RANGE = 3.5;

    // 弧形飛行モード（true = 弧軌道、false = 直線）
    private boolean useArcMode = false;

    public AxiomRocketEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        // Gravity is off so the only motion is what tick computes or the spawner-set delta
        // movement.
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /**
     * Only changes the destination; it does not switch the rocket into arc mode.
     */
    public void setTargetPos(Vec3 target) {
        this.targetPos = target;
    }

    public void setBaseDamage(float damage) {
        this.baseDamage = damage;
    }

    // 弧形飛行のセットアップ
    public void startArc(Vec3 start, Vec3 target) {
        this.startPos = start;
        this.targetPos = target;
        this.flightTicks = 0;
        this.useArcMode = true;
        // 飛行時間は距離に比例（最低20tick）
        double dist = start.distanceTo(target);
        // The flight time scales with distance: a 30-block shot gets 45 ticks, while a 10-block
        // shot gives 15, which is raised to the 20-tick floor.
        this.maxFlightTicks = Math.max(20, (int)(dist * 1.5));
    }

    // ロケットが通り抜けられるブロック
    private boolean isPassableBlock(BlockState state) {
        // Only air, light blocks and structure voids let the rocket through; every other state,
        // barrier included, returns false.
        if (state.isAir()) return true;
        if (state.is(Blocks.LIGHT)) return true;
        if (state.is(Blocks.STRUCTURE_VOID)) return true;
        // BarrierやBedrockは貫通不可
        if (state.is(Blocks.BARRIER)) return false;
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Movement and detonation run only on the server; clients follow the synced position.
        if (level().isClientSide()) return;

        // The counter is incremented before dispatch, so the first flight tick sees 1.
        flightTicks++;

        if (useArcMode) {
            tickArcMode();
        } else {
            tickStraightMode();
        }
    }

    /** 弧形飛行 */
    private void tickArcMode() {
        // The rocket gets a 20-tick grace after arrival; with maxFlightTicks 45 and no hit, it
        // explodes on tick 66. Because progress is clamped, it sits at the target meanwhile.
        if (flightTicks > maxFlightTicks + 20) {
            explode();
            return;
        }

        // 正規化した飛行進行度（0.0=発射地点, 1.0=着弾地点）
        double progress = (double) flightTicks / maxFlightTicks;
        progress = Math.min(progress, 1.0);
        // The flag flips once, the first tick progress reaches half.
        if (!lockedTarget && progress >= 0.5) {
            lockedTarget = true; // 半分進んだらこの後は固定
        }

        // 1. 水平面（XZ）における発射地点から着弾地点までの線形補間（lerp）
        double lerpX = startPos.x + (targetPos.x - startPos.x) * progress;
        double lerpZ = startPos.z + (targetPos.z - startPos.z) * progress;

        // 2. 垂直軸（Y）における弧軌道の計算

        // (2-A) 線形補間軌道: 発射点の Y から着弾点の Y へなめらかに遷移します
        double linearY = startPos.y + (targetPos.y - startPos.y) * progress;

        // (2-B) 上方への弧の膨らみ: 正弦波 (sin(progress * PI)) により、飛行途中が最高点（ARC_HEIGHT）となります
        double arcBulge = Math.sin(progress * Math.PI) * ARC_HEIGHT;

        // (2-C) 最終的な予測高度: 基準線形軌道に弧の高さを加算(相加)します
        double arcY = linearY + arcBulge;

        // 3. 瞬間位置の計算とベクトルの充足
        Vec3 newPos = new Vec3(lerpX, arcY, lerpZ);

        // 移動ベクトルの確立（マイクロ・コリジョンの基準）
        Vec3 velocity = newPos.subtract(position());
        // Delta movement is set to this tick's displacement so the hit sweep, run after setPos,
        // checks a same-length segment ahead of the new position.
        setDeltaMovement(velocity);
        setPos(newPos);

        // 4. 着弾判定ロジック
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            return;
        }

        // 固体ブロックに入った場合の強制起爆ロジック
        // 飛行序盤（progress <= 0.3 または 10tick以内）は起爆しない
        BlockPos currentBlock = blockPosition();
        BlockState blockState = level().getBlockState(currentBlock);
        // Early-flight immunity lets the rocket leave a launcher standing in a block. With
        // maxFlightTicks 20, tick 7 already has progress 0.35, but the tick count must also exceed
        // 10, so detonation can come on tick 11 at the earliest.
        if (progress > 0.3 && !isPassableBlock(blockState) && flightTicks > 10) {
            explode();
        }
    }

    /** 直線飛行 */
    private void tickStraightMode() {
        // Straight flight has a fixed 60-tick lifetime regardless of distance.
        if (flightTicks > 60) {
            explode();
            return;
        }
        Vec3 movement = getDeltaMovement();
        // Nothing here changes the delta movement, so the rocket keeps a constant velocity along a
        // straight line.
        setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);

        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            return;
        }

        BlockState blockState = level().getBlockState(blockPosition());
        // Unlike arc mode, there is no early-flight grace, so a launch inside a solid block
        // detonates on the first tick.
        if (!isPassableBlock(blockState)) {
            explode();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Excludes the owner and the Axiom entities and projectiles, so a volley does not detonate
        // on itself or its launcher.
        return super.canHitEntity(entity)
                && entity != getOwner()
                && !(entity instanceof AxiomEXEntity)
                && !(entity instanceof AxiomRocketEntity)
                && !(entity instanceof AxiomBulletEntity)
                && entity.isAlive();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        explode();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        BlockPos pos = result.getBlockPos();
        BlockState state = level().getBlockState(pos);
        // Passable blocks are ignored, matching isPassableBlock's use in both flight modes.
        if (isPassableBlock(state)) return;
        explode();
    }

    /** 着弾時の範囲爆発ダメージ */
    private void explode() {
        if (level().isClientSide()) return;

        // The box query returns a cube; the distance check below trims it to a sphere of radius
        // AOE_RANGE.
        List<LivingEntity> nearby = level().getEntitiesOfClass(
                LivingEntity.class,
                getBoundingBox().inflate(AOE_RANGE),
                e -> e != getOwner() && e.isAlive()
        );

        for (LivingEntity target : nearby) {
            double dist = target.distanceTo(this);
            if (dist > AOE_RANGE) continue;
            // 範囲内は距離が近いほど高いダメージ（最小30%）
            float damageDealt = (float)(baseDamage * (1.0 - dist / AOE_RANGE));
            damageDealt = Math.max(damageDealt, baseDamage * 0.3f);
            // Clearing invulnerability frames lets every rocket in a barrage land, even on a
            // target hurt the same tick.
            target.invulnerableTime = 0;
            // A player owner gets player-attack credit; otherwise the source is an explosion with
            // the rocket as the direct entity and a living owner, or null, as the cause.
            if (getOwner() instanceof Player p) {
                target.hurt(level().damageSources().playerAttack(p), damageDealt);
            } else {
                target.hurt(level().damageSources().explosion(this,
                        getOwner() instanceof LivingEntity le ? le : null), damageDealt);
            }
            // 爆発の衝撃で少し吹き飛ばす
            Vec3 push = target.position().subtract(position()).normalize().scale(0.6);
            target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.2, push.z));
        }

        // 着弾エフェクト
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.EXPLOSION,
                    getX(), getY(), getZ(), 3, 0.5, 0.5, 0.5, 0.0);
            sl.sendParticles(ParticleTypes.SMOKE,
                    getX(), getY(), getZ(), 20, 0.5, 0.5, 0.5, 0.05);
        }
        level().playSound(null, blockPosition(),
                ModSounds.AXIOM_EX_EXPLODE.get(), SoundSource.HOSTILE, 4f, 1f);

        // Removing the rocket after the blast ensures it cannot tick again and detonate twice.
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // All flight state is saved so arc progress and timing survive an unload.
        tag.putDouble("TargetX", targetPos.x);
        tag.putDouble("TargetY", targetPos.y);
        tag.putDouble("TargetZ", targetPos.z);
        tag.putFloat("BaseDamage", baseDamage);
        tag.putBoolean("UseArcMode", useArcMode);
        tag.putDouble("StartX", startPos.x);
        tag.putDouble("StartY", startPos.y);
        tag.putDouble("StartZ", startPos.z);
        tag.putInt("FlightTicks", flightTicks);
        tag.putInt("MaxFlightTicks", maxFlightTicks);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        targetPos = new Vec3(
                tag.getDouble("TargetX"),
                tag.getDouble("TargetY"),
                tag.getDouble("TargetZ")
        );
        // Each key is checked before reading, so a tag without it keeps the field's default; the
        // target is read unconditionally and falls back to zeros.
        if (tag.contains("BaseDamage")) baseDamage = tag.getFloat("BaseDamage");
        if (tag.contains("UseArcMode")) useArcMode = tag.getBoolean("UseArcMode");
        if (tag.contains("StartX")) {
            startPos = new Vec3(
                    tag.getDouble("StartX"),
                    tag.getDouble("StartY"),
                    tag.getDouble("StartZ")
            );
        }
        if (tag.contains("FlightTicks")) flightTicks = tag.getInt("FlightTicks");
        if (tag.contains("MaxFlightTicks")) maxFlightTicks = tag.getInt("MaxFlightTicks");
    }
}
