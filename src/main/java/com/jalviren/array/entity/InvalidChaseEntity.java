package com.jalviren.array.entity;

import com.jalviren.array.lorebook.LoreBookEvents;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Invalid Chase Entity
 *
 * Chases its target player for a limited time, bridges over water and lava with
 * Netherrack, cannot be damaged by players (only knocked back), and kills the
 * target when it gets close enough.
 */
public class InvalidChaseEntity extends Monster {

    /**
     * Used both as the attribute default and as the base value forced in onAddedToLevel.
     */
    private static final double CHASE_SPEED = 0.35D;
    private static final int    CHASE_DURATION = 600; // 30 seconds at 20 TPS
    private static final double KILL_RANGE = 1.2D;
    private static final int    FAKE_DAMAGE_INTERVAL = 10;
    private static final int    FORCE_LOOK_INTERVAL = 2;
    private static final int    PARTICLE_INTERVAL = 3;
    private static final int    NAV_INTERVAL = 4;
    private static final int    SPAWN_IMMUNITY = 0;
    private static final float  STEP_HEIGHT = 5.0f;
    private static final int    KNOCKBACK_IMMUNITY_TICKS = 20;

    private int chaseTicks = 0;
    private int spawnImmunityTicks = 0;
    private boolean hasKilled = false;
    private boolean chaseSoundPlayed = false;
    private boolean loreUnlocked = false;
    private int fakeDamageTimer = 0;
    private int forceLookTimer = 0;
    private int particleTimer = 0;
    private int navTimer = 0;
    private int knockbackImmunity = 0;

    @Nullable
    private java.util.UUID targetUUID = null;

    // ── Construction ──────────────────────────────────────────────────────────

    public InvalidChaseEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // No experience on death, and persistence keeps it from despawning by distance.
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 9999.0D)
                .add(Attributes.MOVEMENT_SPEED, CHASE_SPEED)
                .add(Attributes.FOLLOW_RANGE, 128.0D)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                // Step height set very high so it climbs over 5-block walls
                .add(Attributes.STEP_HEIGHT, STEP_HEIGHT);
    }

    // ── Navigation — can open doors and float ─────────────────────────────────

    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        // Allow paths that go through water
        nav.setCanFloat(true);
        return nav;
    }

    // ── Properties ────────────────────────────────────────────────────────────

    @Override
    public void checkDespawn() { }

    /**
     * Together with the empty checkDespawn, distance never removes it. Only the rules in tick()
     * and hurt() do.
     */
    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public boolean isPushable() { return true; }

    @Override
    public boolean shouldShowName() { return false; }

    @Override
    public int getMaxFallDistance() { return 100; }

    /**
     * Matches the STEP_HEIGHT attribute so both step checks agree.
     */
    @Override
    public float maxUpStep() { return STEP_HEIGHT; }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    // ── Damage handling ───────────────────────────────────────────────────────
    // Player attacks never damage it; they only play the hurt animation and knock it back.
    // Damage that bypasses invulnerability removes the entity.

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability (for example /kill) removes the entity outright
        // instead of letting it die, so no death handling or drops run. Returning true reports the
        // hit as applied.
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            this.discard();
            return true;
        }
        // If hit by a player, take no damage, but play the hurt animation and apply knockback
        if (source.getEntity() instanceof Player) {
            // Check if we are currently ignoring knockback to prevent spam
            if (knockbackImmunity > 0) {
                // During the 20-tick window after a player hit, further player hits are ignored
                // entirely, with no animation and no knockback.
                return false;
            }

            // Set 1-second (20 tick) immunity
            knockbackImmunity = KNOCKBACK_IMMUNITY_TICKS;

            this.hurtTime = 10;
            this.hurtDuration = 10;
            if (level() instanceof ServerLevel sl) {
                // Build the hurt packet
                net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket animatePacket =
                        new net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket(this);
                // Broadcast to all nearby players so the player actually sees it
                sl.getChunkSource().broadcastAndSend(this, animatePacket);
            }
            // Pushes away from the attacker horizontally at 0.5 with a fixed upward 0.3. If both
            // stand at the same point, the normalized vector is zero, so only the upward part
            // applies.
            Vec3 knockback = this.position().subtract(source.getEntity().position()).normalize();
            this.setDeltaMovement(knockback.x * 0.5, 0.3, knockback.z * 0.5);
            this.hasImpulse = true;
        }
        // Returning false tells the caller no damage was taken, so health stays at its maximum of
        // 9999.
        return false;
    }

    // ── Goals — bridge over water ─────────────────────────────────────────────

    @Override
    protected void registerGoals() {
        // Priority 0 = highest. Bridge water whenever standing in or near it.
        this.goalSelector.addGoal(0, new InvalidNetherrackBridgeGoal(this));
        // No other goals — tick() drives all pathfinding.
    }

    /**
     * When in or near water or lava, place Netherrack blocks beneath to solidify the ground.
     * Runs every 4 ticks to avoid lag. Places blocks in a 3x3 area one block below the feet.
     */
    static class InvalidNetherrackBridgeGoal extends net.minecraft.world.entity.ai.goal.Goal {

        private final InvalidChaseEntity entity;
        private int placeTimer = 0;

        InvalidNetherrackBridgeGoal(InvalidChaseEntity entity) {
            this.entity = entity;
        }

        @Override
        public boolean canUse() {
            // Only active when in or adjacent to water/lava
            return isInOrNearFluid();
        }

        @Override
        public boolean canContinueToUse() {
            return isInOrNearFluid();
        }

        private boolean isInOrNearFluid() {
            BlockPos feet = entity.blockPosition();
            // Check the entity's block and the 3x3x3 area around it
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockState bs = entity.level().getBlockState(feet.offset(dx, dy, dz));
                        if (bs.is(Blocks.WATER) || bs.is(Blocks.LAVA)) return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void tick() {
            placeTimer++;
            // placeTimer is not reset when the goal stops, so the count resumes on the next
            // activation.
            if (placeTimer < 4) return; // Place blocks every 4 ticks
            placeTimer = 0;

            // Place a 3x3 floor of Netherrack around the entity at feet level - 1
            BlockPos feet = entity.blockPosition();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Only the layer below the feet is filled. The fluid scan also covers the
                    // layers at and above the feet, so the goal can run while nothing is placed.
                    BlockPos floorPos = feet.offset(dx, -1, dz);
                    BlockState floorState = entity.level().getBlockState(floorPos);
                    // Only replace fluid blocks or air so we don't destroy existing terrain
                    if (floorState.is(net.minecraft.world.level.block.Blocks.WATER) ||
                            floorState.is(net.minecraft.world.level.block.Blocks.LAVA) ||
                            floorState.isAir()) {
                        // Flag 3 notifies neighbours and sends the change to clients.
                        entity.level().setBlock(floorPos,
                                net.minecraft.world.level.block.Blocks.NETHERRACK.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    // ── NBT ───────────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Target is written only when set. Reading uses contains checks, so a missing key keeps
        // the field's default.
        tag.putInt("InvalidChaseTicks", chaseTicks);
        tag.putBoolean("InvalidChaseKilled", hasKilled);
        tag.putBoolean("InvalidChaseLore", loreUnlocked);
        if (targetUUID != null) tag.putUUID("InvalidChaseTarget", targetUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("InvalidChaseTicks"))  chaseTicks = tag.getInt("InvalidChaseTicks");
        if (tag.contains("InvalidChaseKilled")) hasKilled = tag.getBoolean("InvalidChaseKilled");
        if (tag.contains("InvalidChaseLore"))   loreUnlocked = tag.getBoolean("InvalidChaseLore");
        if (tag.hasUUID("InvalidChaseTarget"))  targetUUID = tag.getUUID("InvalidChaseTarget");
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // A target read from NBT is loaded before this runs, so only fresh spawns pick the nearest
        // player.
        if (level().isClientSide()) return;

        if (targetUUID == null) {
            // Nearest alive non-spectator within 128 blocks. If none is found the target stays
            // null and the first tick discards the entity.
            Player nearest = findNearestPlayer();
            if (nearest != null) targetUUID = nearest.getUUID();
        }

        ServerPlayer target = getTargetPlayer();
        if (target != null) {
            if (target.isCreative()) target.setGameMode(GameType.SURVIVAL);
            // loreUnlocked is saved, so the unlock fires once per entity even across reloads.
            if (!loreUnlocked) {
                loreUnlocked = true;
                com.jalviren.array.lorebook.LoreBookEvents.unlock(target, "invalid");
            }
        }

        if (!chaseSoundPlayed) {
            chaseSoundPlayed = true;
            if (level() instanceof ServerLevel sl) {
                // One seed is shared by every listener. The sound plays at each player's own
                // position at volume 5, so it is heard regardless of distance.
                long seed = sl.getRandom().nextLong();
                for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                    if (sp.connection == null) continue;
                    sp.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                            net.minecraft.core.Holder.direct(com.jalviren.array.sound.ModSounds.INVALID_CHASE.get()),
                            net.minecraft.sounds.SoundSource.HOSTILE,
                            sp.getX(), sp.getY(), sp.getZ(),
                            5.0f, 1.0f, seed));
                }
            }
        }

        // Force speed attribute every time
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        // 1. Peaceful mode — despawn
        if (level() instanceof ServerLevel sl0 && sl0.getDifficulty() == Difficulty.PEACEFUL) {
            this.discard();
            return;
        }

        // 2. If the player leaves the overworld surface (other dimension, more than 1 block
        //    below the heightmap, or no sky above), the Invalid is instantly deleted.
        if (level() instanceof ServerLevel sl0) {
            ServerPlayer homeTarget = getTargetPlayer();
            if (homeTarget != null) {
                // Checks the target's position, not this entity's. It runs before the hasKilled
                // check and only while the target is online.
                if (!isAtSurface(homeTarget.serverLevel(), homeTarget.blockPosition())) {
                    stopAllSounds();
                    this.discard(); // Instantly despawn
                    return;
                }
            }
        }

        // Normal chase logic
        if (hasKilled) return;

        // Tick down the knockback immunity
        if (knockbackImmunity > 0) {
            knockbackImmunity--;
        }

        // Incremented before the limit check, so the entity lives at most 600 ticks. The count is
        // saved, so it carries over a reload.
        chaseTicks++;
        if (chaseTicks >= CHASE_DURATION) {
            stopAllSounds();
            this.discard();
            return;
        }

        ServerPlayer target = getTargetPlayer();
        if (target == null || !target.isAlive()) {
            stopAllSounds();
            this.discard();
            return;
        }

        if (target.isCreative()) target.setGameMode(GameType.SURVIVAL);

        // Instantly face the player
        facePlayer(target);

        // Instantly look at the target's eyes (AI level)
        this.getLookControl().setLookAt(target, 30.0f, 30.0f);

        // 3. Pathfinding
        navTimer++;
        // Repaths every 4 ticks. Speed modifier 1.0 means moving at the base 0.35.
        if (navTimer >= NAV_INTERVAL) {
            navTimer = 0;
            this.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0D);
        }

        // 4. Force the player to look at the Invalid
        forceLookTimer++;
        // Every 2 ticks the player's view is turned toward this entity.
        if (forceLookTimer >= FORCE_LOOK_INTERVAL) {
            forceLookTimer = 0;
            forceLookAtMe(target);
        }

        // 5. Fake Damage - 0.01 Magic damage, then immediately reset HP so health does not change.
        //    This triggers hurt sounds/animations without actually harming them.
        fakeDamageTimer++;
        // Health is captured before the hit and restored after it, so the 0.01 damage never
        // accumulates.
        if (fakeDamageTimer >= FAKE_DAMAGE_INTERVAL) {
            fakeDamageTimer = 0;
            float currentHealth = target.getHealth();

            // Clear invulnerability timer so the hit always registers
            target.invulnerableTime = 0;

            // Deal micro damage
            target.hurt(level().damageSources().magic(), 0.01f);

            // Immediately reset health to NO change
            target.setHealth(currentHealth);
        }

        // 6. Particles
        particleTimer++;
        // Each burst is 6 single particles with no spread or speed. They sit on a ring 1.0 to 2.5
        // blocks out and 0 to 2.5 blocks up.
        if (particleTimer >= PARTICLE_INTERVAL && level() instanceof ServerLevel sl) {
            particleTimer = 0;
            for (int i = 0; i < 6; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double dist = 1.0 + random.nextDouble() * 1.5;
                double hOffset = random.nextDouble() * 2.5;
                sl.sendParticles(
                        com.jalviren.array.particle.ModParticles.INVALID_SQUARE.get(),
                        this.getX() + Math.cos(angle) * dist,
                        this.getY() + hOffset,
                        this.getZ() + Math.sin(angle) * dist,
                        1, 0, 0, 0, 0);
            }
        }

        // Every 10 ticks, turn water in the surrounding 3x3x3 area into Netherrack
        if (chaseTicks % 10 == 0) {
            BlockPos pos = this.blockPosition();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        BlockPos targetPos = pos.offset(dx, dy, dz);
                        if (this.level().getBlockState(targetPos).is(net.minecraft.world.level.block.Blocks.WATER)) {
                            this.level().setBlock(targetPos, net.minecraft.world.level.block.Blocks.NETHERRACK.defaultBlockState(), 3);
                        }
                    }
                }
            }
        }

        // 8. Kill in range
        if (this.distanceTo(target) <= KILL_RANGE) killPlayer(target);
    }

    /**
     * Surface check — player must be at most 1 block below the surface heightmap and see the sky.
     * If they are in a cave/basement, return false and the Invalid will despawn.
     * Also returns false for non-overworld dimensions entirely.
     */
    private static boolean isAtSurface(ServerLevel level, net.minecraft.core.BlockPos pos) {
        // Only overworld has a surface concept
        if (!level.dimension().equals(Level.OVERWORLD)) return false;
        // Must not be below Y=0
        if (pos.getY() < 0) return false;

        // This heightmap gives the first free Y above the highest motion-blocking non-leaf block.
        // With a surface at 64, a player at Y 63 passes and one at Y 62 fails.
        int surfaceY = level.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ());

        // Player must not be more than 1 block below the surface (allows slight edge cases)
        if (pos.getY() < surfaceY - 1) return false;

        // Finally the player must be able to see the sky
        return level.canSeeSky(pos);
    }

    private void facePlayer(Player player) {
        double dx = player.getX() - this.getX();
        double dz = player.getZ() - this.getZ();
        // atan2 measures from +X, while Minecraft yaw 0 faces +Z, hence the -90. A player straight
        // along +Z gives atan2 = 90 degrees, so yaw is 0.
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        // Setting the previous-tick values as well makes the turn snap instead of interpolating
        // from the old rotation.
        this.yRotO = yaw;
        this.yBodyRot = yaw;
        this.yBodyRotO = yaw;
        this.setYHeadRot(yaw);
    }

    private void forceLookAtMe(ServerPlayer sp) {
        // Aims at the middle of this entity's box from the player's eyes. A positive dy gives a
        // negative pitch, which means looking up.
        double targetY = this.getY() + this.getBbHeight() * 0.5;
        double dx = this.getX() - sp.getX();
        double dy = targetY - sp.getEyeY();
        double dz = this.getZ() - sp.getZ();
        double distH = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float)(-Math.toDegrees(Math.atan2(dy, distH)));
        // Teleporting the player to their own coordinates changes only their view rotation.
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), yaw, pitch);
    }

    private void killPlayer(ServerPlayer sp) {
        // Guard so the kill runs once even if called again in the same tick.
        if (hasKilled) return;
        hasKilled = true;
        stopAllSounds();

        if (!loreUnlocked) {
            loreUnlocked = true;
            LoreBookEvents.unlock(sp, "invalid");
        }

        if (level() instanceof ServerLevel sl) {
            // The kill sound is queued two server ticks ahead, so it goes out after the stop-sound
            // packets sent above. It runs even though this entity is discarded below.
            sl.getServer().tell(new net.minecraft.server.TickTask(
                    sl.getServer().getTickCount() + 2, () -> {
                long seed = sl.getRandom().nextLong();
                for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) {
                    if (p.connection == null) continue;
                    p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                            net.minecraft.core.Holder.direct(com.jalviren.array.sound.ModSounds.INVALID_KILL.get()),
                            net.minecraft.sounds.SoundSource.HOSTILE,
                            p.getX(), p.getY(), p.getZ(),
                            5.0f, 1.0f, seed));
                }
            }));
        }

        DamageSource kill = (level() instanceof ServerLevel sl)
                ? com.jalviren.array.damage.ModDamageTypes.invalidKill(sl, this)
                : level().damageSources().magic();

        // Forcefully reset every bit of damage processing state
        sp.invulnerableTime = 0;
        // Absorption is cleared so the 1.0 hit below cannot be soaked up.
        sp.setAbsorptionAmount(0F);

        // Clear all effects so they can't survive on them
        sp.removeAllEffects();

        // Set health manually to 1 first so vanilla damage handling registers a hurt event
        sp.setHealth(1F);
        // With health at 1, a 1.0 hit goes through normal damage handling and is lethal unless
        // something cancels or survives it.
        sp.hurt(kill, 1.0f);

        // Ensure the player is actually dead if the hurt didn't kill them
        if (sp.isAlive()) {
            // Fallback when the hit did not kill, forcing death with the same source.
            sp.setHealth(0F);
            sp.die(kill);
        }

        // Removed right after the kill, so the chase never resumes.
        discard();
    }

    private void stopAllSounds() {
        if (level() instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
                // A stop packet with no sound and no source stops every sound on each client, not
                // only this entity's.
                sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
            }
        }
    }

    @Nullable
    private ServerPlayer getTargetPlayer() {
        // Returns null on the client, with no target, or when the target is offline.
        if (targetUUID == null || level().getServer() == null) return null;
        return level().getServer().getPlayerList().getPlayer(targetUUID);
    }

    @Nullable
    private Player findNearestPlayer() {
        java.util.List<Player> players = level().getEntitiesOfClass(
                Player.class, this.getBoundingBox().inflate(128.0D),
                p -> p.isAlive() && !p.isSpectator());
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            // Squared distance is enough for comparing. On a tie the earlier player is kept.
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * All three sounds are null, so it is silent apart from packets sent by hand.
     */
    @Nullable
    @Override protected SoundEvent getAmbientSound()                         { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src)  { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                 { return null; }
}
