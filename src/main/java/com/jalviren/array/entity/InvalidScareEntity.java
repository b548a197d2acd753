/*
 * Provides a short-lived jump-scare mob that exists only at the Overworld surface. On its first
 * server tick fireScare picks the nearest non-creative, non-spectator player in its level and
 * teleports the mob just in front of them. It then turns every non-spectator's view toward the
 * mob, plays a sound to all players and deals magic damage. Meanwhile tick refreshes a cached
 * nearest player every third tick and keeps the mob turned toward it. After 20 ticks it discards
 * itself, first rolling a 5% chance to spawn the entity registered as INVALID_HEREIAM; tick,
 * travel and FreezeGoal together hold its motion at zero.
 */
package com.jalviren.array.entity;

import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class InvalidScareEntity extends Monster {

    /**
     * aliveTicks reaches 1 on the first tick, so the mob is discarded on the 20th processed tick.
     */
    private static final int LIFETIME = 20;
    private static final float SCARE_DAMAGE = 4.0f;
    /**
     * The scan timer starts at 0, so the first rescan happens on tick 3; until then only the
     * teleport's own turn sets the heading.
     */
    private static final int SCAN_INTERVAL = 3;

    private int aliveTicks = 0;
    /**
     * Limits fireScare to the first tick; it is set even when no victim is found, so a scare that
     * finds nobody is not retried.
     */
    private boolean scareFired = false;
    @Nullable
    private Player cachedNearest = null;
    private int scanTimer = 0;

    public InvalidScareEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        this.setNoGravity(true);
    }

    /**
     * With hurt refusing ordinary damage, the single health point never drops.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Both despawn paths are shut: checkDespawn does nothing and removeWhenFarAway returns false.
     */
    @Override
    public void checkDespawn() { }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean shouldShowName() { return false; }

    @Override
    public boolean removeWhenFarAway(double dist) { return false; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            this.discard();
            return true;
        }
        return false;
    }

    @Override
    public void travel(Vec3 travelVector) {
        // Completely ignore all movement input
        this.setDeltaMovement(Vec3.ZERO);
        this.setNoGravity(true);
    }

    /**
     * FreezeGoal runs at top priority and claims the MOVE and JUMP flags.
     */
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FreezeGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        // Runs before the scare, so a mob spawned underground, on peaceful or in another dimension
        // disappears without scaring anyone.
        if (this.level() instanceof ServerLevel sl && sl.getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) {
            this.discard(); return;
        }
        if (this.level() instanceof ServerLevel sl2 && !isAtSurface(sl2, this.blockPosition())) {
            this.discard(); return;
        }

        if (!this.getDeltaMovement().equals(Vec3.ZERO)) {
            this.setDeltaMovement(Vec3.ZERO);
        }
        this.setNoGravity(true);
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        scanTimer++;
        if (scanTimer >= SCAN_INTERVAL) {
            scanTimer = 0;
            cachedNearest = findNearestPlayer();
        }
        // The cached player can die between scans, so liveness is checked before turning.
        if (cachedNearest != null && cachedNearest.isAlive()) {
            facePlayer(cachedNearest);
        }

        if (!scareFired) {
            scareFired = true;
            fireScare(serverLevel);
        }

        aliveTicks++;
        if (aliveTicks >= LIFETIME) {
            // Rolled once, when the lifetime ends: nextFloat is uniform in [0, 1), so values below
            // 0.05 give a 1-in-20 chance.
            if (this.random.nextFloat() < 0.05f) {
                if (this.level() instanceof ServerLevel sl3) {
                    // If create returns null nothing is spawned, but the scare still discards
                    // itself below.
                    Entity hereiam = ModEntities.INVALID_HEREIAM.get().create(sl3);
                    if (hereiam != null) {
                        // Placed at this mob's position and rotation, which after fireScare is in
                        // front of the victim, and marked persistent before it is added.
                        hereiam.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
                        if (hereiam instanceof net.minecraft.world.entity.Mob mob) {
                            mob.setPersistenceRequired();
                        }
                        sl3.addFreshEntity(hereiam);
                    }
                }
            }
            this.discard();
        }
    }

    /**
     * Same surface test as the kill entity: Overworld, Y of at least 0, at most one block below
     * the heightmap value, and open sky.
     */
    private static boolean isAtSurface(ServerLevel level, BlockPos pos) {
        if (!level.dimension().equals(Level.OVERWORLD)) return false;
        if (pos.getY() < 0) return false;
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        if (pos.getY() < surfaceY - 1) return false;
        return level.canSeeSky(pos);
    }

    /**
     * The victim is the closest player in this dimension who is not in creative or spectator mode,
     * with no range limit. If there is none, nothing else happens: no teleport, look, sound,
     * damage or lore unlock.
     */
    private void fireScare(ServerLevel serverLevel) {
        ServerPlayer closest = null;
        double closestDist = Double.MAX_VALUE;
        for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
            if (sp.isCreative() || sp.isSpectator()) continue;
            if (sp.level() != serverLevel) continue;
            // Uses true distance rather than squared; only the comparison matters, so the winner
            // is the same either way.
            double dist = this.distanceTo(sp);
            if (dist < closestDist) { closestDist = dist; closest = sp; }
        }
        if (closest == null) return;

        // Teleports first so that the view turn and sounds below use the mob's new position.
        teleportInFrontOfPlayer(closest);

        for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
            if (sp.isSpectator()) continue;
            forceLookAtMe(sp);
        }

        for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
            // Played at each player's own position, so every online player hears it, not only the
            // victim.
            sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                    ModSounds.INVALID_SCARE.get(), SoundSource.HOSTILE, 5f, 1f);
        }

        // Clearing the hurt cooldown lets the 4 damage land even if the victim was just hit.
        closest.invulnerableTime = 0;
        closest.hurt(level().damageSources().magic(), SCARE_DAMAGE);

        // Only the victim gets the lore entry, whereas the kill sequence unlocks it for every
        // non-spectator.
        LoreBookEvents.unlock(closest, "invalid");
    }

    /**
     * Places the mob 1.5 blocks ahead along the player's horizontal look direction, with its
     * vertical centre at their eye height, then turns it toward them. Example: a player at (0, 64,
     * 0) looking along +X with eyes at 65.62, and a mob 2 blocks tall, gives (1.5, 64.62, 0); then
     * dx is -1.5, dz is 0, atan2 is 180°, so yaw is 90 and the mob faces back toward -X.
     */
    private void teleportInFrontOfPlayer(ServerPlayer sp) {
        Vec3 look = sp.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0, look.z).normalize();
        double spawnX = sp.getX() + flatLook.x * 1.5;
        double spawnY = sp.getEyeY() - this.getBbHeight() * 0.5;
        double spawnZ = sp.getZ() + flatLook.z * 1.5;
        this.teleportTo(spawnX, spawnY, spawnZ);
        double dx = sp.getX() - spawnX;
        double dz = sp.getZ() - spawnZ;
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.yBodyRot = yaw;
        this.yBodyRotO = yaw;
        this.setYHeadRot(yaw);
    }

    /**
     * Same yaw math as facePlayer, plus pitch, where a negative value means looking up;
     * teleporting to the player's own position changes only their rotation.
     */
    private void forceLookAtMe(ServerPlayer sp) {
        double targetY = this.getY() + this.getBbHeight() * 0.5;
        double dx = this.getX() - sp.getX();
        double dy = targetY - sp.getEyeY();
        double dz = this.getZ() - sp.getZ();
        double distH = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, distH));
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), yaw, pitch);
    }

    /**
     * Also writes the previous-tick rotation fields so clients show the new heading without easing
     * from the old one.
     */
    private void facePlayer(Player player) {
        double dx = player.getX() - this.getX();
        double dz = player.getZ() - this.getZ();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.yBodyRot = yaw;
        this.yBodyRotO = yaw;
        this.setYHeadRot(yaw);
    }

    @Nullable
    private Player findNearestPlayer() {
        // Unlike fireScare, this scan stops 64 blocks beyond the bounding box and compares squared
        // distances; it returns null when nobody qualifies, which leaves the heading unchanged.
        List<Player> players = this.level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(64.0),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
        );
        Player nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestDist) { nearestDist = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * Null sounds keep the mob silent apart from the scare sound sent in fireScare.
     */
    @Nullable @Override
    protected SoundEvent getAmbientSound() { return null; }
    @Nullable @Override
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable @Override
    protected SoundEvent getDeathSound() { return null; }

    /**
     * Always active, since canUse and canContinueToUse both return true; each tick it stops
     * pathfinding and zeroes velocity, backing up tick and travel.
     */
    static class FreezeGoal extends Goal {
        private final InvalidScareEntity e;
        FreezeGoal(InvalidScareEntity e) { this.e = e; setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP)); }
        public boolean canUse() { return true; }
        public boolean canContinueToUse() { return true; }
        public void tick() {
            e.getNavigation().stop();
            e.setDeltaMovement(Vec3.ZERO);
        }
    }
}
