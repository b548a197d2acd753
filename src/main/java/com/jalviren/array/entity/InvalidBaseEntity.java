/*
 * A stationary Overworld surface monster that, on the server, discards itself on Peaceful, when it
 * is not at the surface, or after 10,800 counted ticks. After a 40-tick grace period it rescans
 * every 5 ticks for the nearest survival-mode player within 80 blocks and turns to face them. When
 * that player comes within 14 blocks it fires once: it unlocks the "invalid" lore entry, then
 * either replaces itself with one of three variant entities or vanishes with a sound, particles
 * and visual-only lightning. aliveTicks, hasTriggered and loreUnlocked persist in NBT.
 */
package com.jalviren.array.entity;

import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.particle.ModParticles;
import com.jalviren.array.sound.ModSounds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class InvalidBaseEntity extends Monster {

    /**
     * Compared with distanceTo, which is the true straight-line distance between positions and not
     * squared.
     */
    private static final double  TRIGGER_RANGE  = 14.0;
    /**
     * Inflates the bounding box, so the search area is a box and its corners reach farther than 80
     * blocks.
     */
    private static final double  DETECT_RANGE   = 80.0;
    /**
     * At 20 ticks per second this is 540 seconds, counted only after the grace period and before
     * triggering.
     */
    private static final int     DESPAWN_TICKS  = 10_800; // 9 minutes
    private static final int     SPAWN_IMMUNITY = 40;
    private static final int     SCAN_INTERVAL  = 5;

    private int     aliveTicks     = 0;
    /**
     * Not saved, so a reloaded entity gets a fresh 40-tick grace period.
     */
    private int     spawnImmunityTicks = SPAWN_IMMUNITY;
    private boolean hasTriggered   = false;
    private boolean loreUnlocked   = false;

    /**
     * Kept between scans, so it can be up to 4 ticks stale; tick checks isAlive before using it.
     */
    @Nullable private Player cachedNearest = null;
    private int scanTimer = 0;

    public InvalidBaseEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // One health point, and full knockback resistance with zero speed keeps it in place.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,           1.0)
                .add(Attributes.MOVEMENT_SPEED,       0.0)
                .add(Attributes.FOLLOW_RANGE,         128.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override public void  checkDespawn()                         {}
    @Override public boolean requiresCustomPersistence()           { return true; }
    @Override public boolean isPushable()                          { return false; }
    @Override public boolean shouldShowName()                      { return false; }
    @Override public boolean hurt(DamageSource src, float amt) {
        // Only damage tagged as bypassing invulnerability removes it, by discard; every other
        // source is ignored and reports no damage.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) { this.discard(); return true; }
        return false;
    }
    @Override public boolean causeFallDamage(float dist, float mult, DamageSource src) {
        return false;
    }

    /**
     * No goals at all, so the AI never moves it.
     */
    @Override protected void registerGoals() {}

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // These keys must match the ones readAdditionalSaveData reads.
        tag.putInt("InvalidBaseAlive",     aliveTicks);
        tag.putBoolean("InvalidBaseTriggered", hasTriggered);
        tag.putBoolean("InvalidBaseLore",      loreUnlocked);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The contains guards keep a field's default when its key is missing from the tag.
        if (tag.contains("InvalidBaseAlive"))    aliveTicks    = tag.getInt("InvalidBaseAlive");
        if (tag.contains("InvalidBaseTriggered")) hasTriggered  = tag.getBoolean("InvalidBaseTriggered");
        if (tag.contains("InvalidBaseLore"))      loreUnlocked  = tag.getBoolean("InvalidBaseLore");
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        // The Peaceful and surface checks run before the grace period, so a bad placement is
        // removed on its first server tick.
        if (level() instanceof ServerLevel sl2 && sl2.getDifficulty() == Difficulty.PEACEFUL) {
            this.discard(); return;
        }

        if (level() instanceof ServerLevel sl && !isAtSurface(sl, this.blockPosition())) {
            this.discard(); return;
        }

        // During the grace period there is no ageing, no scanning and no triggering.
        if (spawnImmunityTicks > 0) { spawnImmunityTicks--; return; }
        // After triggering the tick does nothing more; the trigger path itself discards the entity
        // on a server level.
        if (hasTriggered) return;

        if (!this.getDeltaMovement().equals(Vec3.ZERO)) this.setDeltaMovement(Vec3.ZERO);

        this.aliveTicks++;
        if (this.aliveTicks >= DESPAWN_TICKS) { this.discard(); return; }

        // Pre-increment, so the first scan runs on the fifth tick after the grace period, then on
        // every fifth tick.
        if (++scanTimer >= SCAN_INTERVAL) {
            scanTimer    = 0;
            cachedNearest = findNearestPlayer();
        }

        if (cachedNearest != null && cachedNearest.isAlive()) {
            facePlayer(cachedNearest);
            if (this.distanceTo(cachedNearest) <= TRIGGER_RANGE) {
                this.hasTriggered = true;
                // Lore is unlocked before the response, which discards the entity.
                unlockLore(cachedNearest);
                triggerProximityResponse(cachedNearest);
            }
        }
    }

    private static boolean isAtSurface(ServerLevel sl, BlockPos pos) {
        // Passes only in the Overworld at y 0 or above, no more than one block below the
        // MOTION_BLOCKING_NO_LEAVES height, and with open sky; e.g. with surfaceY 64, y 63 passes
        // the height check and y 62 fails.
        if (!sl.dimension().equals(Level.OVERWORLD)) return false;
        if (pos.getY() < 0) return false;
        int surfaceY = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        if (pos.getY() < surfaceY - 1) return false;
        return sl.canSeeSky(pos);
    }

    // Small chance to turn into a variant; otherwise vanish with particles and a visual-only lightning bolt
    private void triggerProximityResponse(Player nearest) {
        if (!(this.level() instanceof ServerLevel sl)) return;

        // The chances are 2% for INVALID_HEREIAM (roll below 0.02), 5% for INVALIDD (0.02 to 0.07)
        // and 15% for INVALID_SCARE (0.07 to 0.22); the remaining 78% vanish.
        float roll = this.random.nextFloat();
        if (roll < 0.02f) {
            spawnVariant(sl, ModEntities.INVALID_HEREIAM.get());
        } else if (roll < 0.07f) {
            spawnVariant(sl, ModEntities.INVALIDD.get());
        } else if (roll < 0.22f) {
            spawnVariant(sl, ModEntities.INVALID_SCARE.get());
        } else {
            broadcastSoundGlobal(sl, ModSounds.INVALID_VANISH.get());
            // Twenty single particles with no spread, placed on a ring 0.3 to 1.8 blocks out and 0
            // to 2 blocks high.
            for (int i = 0; i < 20; i++) {
                double angle = this.random.nextDouble() * Math.PI * 2;
                double dist  = 0.3 + this.random.nextDouble() * 1.5;
                double h     = this.random.nextDouble() * 2.0;
                sl.sendParticles(ModParticles.INVALID_SQUARE.get(),
                        this.getX() + Math.cos(angle) * dist,
                        this.getY() + h,
                        this.getZ() + Math.sin(angle) * dist,
                        1, 0, 0, 0, 0);
            }
            // create can return null, in which case no bolt is spawned but the entity is still
            // discarded.
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
            if (bolt != null) {
                bolt.moveTo(this.getX(), this.getY(), this.getZ());
                bolt.setVisualOnly(true);
                sl.addFreshEntity(bolt);
            }
            this.discard();
        }
    }

    private void spawnVariant(ServerLevel sl, EntityType<?> type) {
        // The variant inherits this entity's position and rotation; if create fails, this entity
        // is still discarded and nothing replaces it.
        Entity e = type.create(sl);
        if (e == null) { this.discard(); return; }
        e.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        if (e instanceof Mob mob) mob.setPersistenceRequired();
        sl.addFreshEntity(e);
        this.discard();
    }

    private void unlockLore(Player player) {
        // Guarded by a persisted flag, so the lore unlocks at most once per entity.
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (player instanceof ServerPlayer sp) {
            LoreBookEvents.unlock(sp, "invalid");
        }
    }

    private void facePlayer(Player player) {
        double dx  = player.getX() - this.getX();
        double dz  = player.getZ() - this.getZ();
        float  yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Setting both the current and previous rotation snaps the turn instead of blending it
        // with the old angle.
        this.setYRot(yaw); this.yRotO = yaw;
        this.yBodyRot = yaw; this.yBodyRotO = yaw;
        this.setYHeadRot(yaw);
    }

    @Nullable
    private Player findNearestPlayer() {
        // Unlike spectators, creative players are also excluded, so they never trigger it.
        List<Player> players = level().getEntitiesOfClass(
                Player.class, this.getBoundingBox().inflate(DETECT_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < best) { best = d; nearest = p; }
        }
        return nearest;
    }

    private void broadcastSoundGlobal(ServerLevel sl, SoundEvent sound) {
        // Plays at every online player's own position in their own level, so the sound reaches
        // everyone on the server, whatever their dimension.
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                    sound, SoundSource.HOSTILE, 4.0f, 1.0f);
        }
    }

    @Nullable @Override protected SoundEvent getAmbientSound()                  { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource source)  { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                    { return null; }
}
