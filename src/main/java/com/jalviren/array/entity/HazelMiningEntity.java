/*
 * A server-side mob that copies a random online player's armor and syncs that player's UUID to
 * clients. It tunnels through a fixed set of stone and ore blocks toward the nearest survival
 * player within 70 blocks, or along a random horizontal heading when none is near. tick drives
 * everything: after a 40-tick grace period it handles lava, water and blocked space, mines at
 * random 4–39 tick intervals, then attacks, builds up or digs down, and moves. Nearly any damage
 * it does not ignore removes it at once, as does killing a player. miningDir and lastKnownDir are
 * shared headings that setupMimicry seeds, targeting overwrites and NBT persists.
 */
package com.jalviren.array.entity;

import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HazelMiningEntity extends PathfinderMob {

    /**
     * Holds the mimicked player's UUID as text so clients can read it; onAddedToLevel runs
     * setupMimicry only while this is still empty.
     */
    private static final EntityDataAccessor<String> DATA_MIMICKED_UUID =
            SynchedEntityData.defineId(HazelMiningEntity.class, EntityDataSerializers.STRING);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MIMICKED_UUID, "");
    }

    public String getMimickedPlayerUUID() { return entityData.get(DATA_MIMICKED_UUID); }
    /**
     * Accepts any string as given; nothing here parses it back into a UUID.
     */
    public void setMimickedPlayerUUID(String uuid) { entityData.set(DATA_MIMICKED_UUID, uuid); }

    /**
     * Counted by aliveTicks, which only advances once spawnImmunity reaches zero. Without a reload
     * the entity is removed on roughly its 1240th server tick (40 grace plus 1200).
     */
    private static final int DESPAWN_TICKS = 1200;
    /**
     * Registered as the attribute and also passed directly to target.hurt in attackPlayer, so a
     * change here affects both.
     */
    private static final float ATTACK_DAMAGE = 10.0f;
    /**
     * Compared against the full 3D distanceTo, so height difference counts toward the reach.
     */
    private static final double ATTACK_RANGE = 2.0;
    private static final double WALK_SPEED = 0.2;
    /**
     * Used to inflate the bounding box, so the search area is a cube; a player in a corner can be
     * about 1.7 times this far away and still be found.
     */
    private static final double DETECT_RANGE = 70.0;

    /**
     * Ticks between hits; attackPlayer resets it to this value and tick counts it down.
     */
    private static final int ATTACK_COOLDOWN = 20;
    /**
     * Only controls how long isSwinging stays set; the visible swing comes from swing().
     */
    private static final int SWING_DURATION = 6;

    /**
     * The next interval is MIN + nextInt(MAX − MIN), i.e. 4 + nextInt(36), giving 4..39 ticks
     * because nextInt excludes its bound.
     */
    private static final int MINE_INTERVAL_MIN = 4;
    private static final int MINE_INTERVAL_MAX = 40;

    /**
     * While chasing, the path is recomputed every 5 ticks. A stuck condition is reached after 30
     * consecutive ticks that each move less than 0.02 blocks while the target is more than 3
     * blocks away.
     */
    private static final int NAV_REFRESH_TICKS = 5;
    private static final int STUCK_THRESHOLD = 30;
    private static final double STUCK_MIN_MOVE = 0.02;

    /**
     * The only blocks tryMineBlock will break. Cobblestone is absent and also explicitly skipped,
     * so the cobblestone this mob places for pillars and lava bridges stays. handleStuck does not
     * consult this list.
     */
    private static final Block[] MINEABLE_BLOCKS = {
            Blocks.STONE, Blocks.GRANITE, Blocks.DIORITE, Blocks.ANDESITE,
            Blocks.DEEPSLATE, Blocks.TUFF, Blocks.CALCITE, Blocks.DRIPSTONE_BLOCK,
            Blocks.COBBLED_DEEPSLATE, Blocks.MOSSY_COBBLESTONE,
            Blocks.NETHERRACK, Blocks.BASALT, Blocks.SMOOTH_BASALT,
            Blocks.BLACKSTONE,
            Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE,
            Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE,
            Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE,
            Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE, Blocks.NETHER_GOLD_ORE,
            Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE,
            Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
            Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE,
            Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE,
            Blocks.NETHER_QUARTZ_ORE,
            Blocks.ANCIENT_DEBRIS,
            Blocks.GLOWSTONE,
            Blocks.NETHER_BRICKS,
    };

    /**
     * Vanilla ambient sound ids; playCaveSound picks one uniformly at random.
     */
    private static final ResourceLocation[] CAVE_SOUNDS = {
            ResourceLocation.withDefaultNamespace("ambient.cave"),
            ResourceLocation.withDefaultNamespace("ambient.basalt_deltas.mood"),
            ResourceLocation.withDefaultNamespace("ambient.soul_sand_valley.mood"),
            ResourceLocation.withDefaultNamespace("ambient.crimson_forest.mood"),
            ResourceLocation.withDefaultNamespace("ambient.warped_forest.mood"),
    };

    /**
     * Only aliveTicks is saved among these counters; the mining, cooldown and swing timers restart
     * from their initial values after a reload.
     */
    private int aliveTicks = 0;
    private int mineTimer = 0;
    private int mineInterval = 20;
    private int attackCooldown = 0;
    private int swingTimer = 0;
    private boolean isSwinging = false;
    /**
     * Not saved, so an entity loaded from disk gets another 40 idle ticks.
     */
    private int spawnImmunity = 40;
    /**
     * Saved one-shot flags that stop the cave sound or lore unlock from repeating for this entity.
     */
    private boolean caveSoundPlayed = false;
    private boolean loreUnlocked = false;

    /**
     * Stuck-detection state, updated only while a target exists; lastPos is not cleared when the
     * target is lost.
     */
    private int navTimer = 0;
    private int stuckTimer = 0;
    private Vec3 lastPos = null;

    /**
     * miningDir steers tunnelling and wandering; lastKnownDir is kept equal to it wherever it is
     * assigned and serves as the fallback for tickMining and tickWaterSwim.
     */
    private Vec3 lastKnownDir = null;
    private Vec3 miningDir = null;

    /**
     * Written each tick a target is found and persisted under MinerTarget; findNearestPlayer
     * chooses by distance alone and does not read it.
     */
    @Nullable private UUID trackedPlayerUUID = null;

    public HazelMiningEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        // Every instance carries a diamond pickaxe in the main hand, whether or not mimicry later
        // copies armor.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_PICKAXE));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0);
    }

    /**
     * Ground navigation that never opens or passes doors and can float.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanPassDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    /**
     * Picks uniformly from every player on the server, not just this level, and copies each
     * non-empty armor slot as a separate stack. With no players online the UUID stays empty, so
     * the next onAddedToLevel calls this again; the cave sound still plays only once because its
     * flag is already set.
     */
    public void setupMimicry(ServerLevel sl) {
        List<ServerPlayer> players = sl.getServer().getPlayerList().getPlayers();
        if (!players.isEmpty()) {
            ServerPlayer chosen = players.get(sl.getRandom().nextInt(players.size()));
            setMimickedPlayerUUID(chosen.getUUID().toString());
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
                    ItemStack armor = chosen.getItemBySlot(slot);
                    if (!armor.isEmpty()) {
                        setItemSlot(slot, armor.copy());
                    }
                }
            }
        }
        // A random angle in [0, 2π) gives a unit heading in the XZ plane; an angle of π/2 gives
        // about (0, 0, 1).
        double angle = sl.getRandom().nextDouble() * Math.PI * 2;
        miningDir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        lastKnownDir = miningDir;
        playCaveSound();
    }

    private void playCaveSound() {
        // The flag is set before the client check, so the sound is attempted at most once for this
        // entity even across reloads.
        if (caveSoundPlayed) return;
        caveSoundPlayed = true;
        if (level().isClientSide()) return;
        ResourceLocation chosen = CAVE_SOUNDS[random.nextInt(CAVE_SOUNDS.length)];
        SoundEvent sound = SoundEvent.createVariableRangeEvent(chosen);
        // A null player argument lets every nearby client hear the sound.
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.AMBIENT, 2.0F, 1.0F);
    }

    /**
     * Natural despawning is disabled; the entity leaves only through discard in tick, hurt or
     * attackPlayer.
     */
    @Override public void checkDespawn() {}
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldShowName() { return false; }
    @Override public int getMaxFallDistance() { return 20; }
    @Override public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }

    @Override public boolean isInWall() { return false; }
    /**
     * No goals are registered; all behaviour comes from tick.
     */
    @Override protected void registerGoals() {}

    /**
     * The amount is ignored, so any hit that passes the filters removes the mob at once and health
     * never matters. Generic kill damage discards it silently without a sound or lore unlock.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide()) return false;
        if (source.is(DamageTypes.GENERIC_KILL)) { discard(); return true; }
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.LAVA) || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION)
                || source.is(DamageTypes.DROWN) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.FALLING_BLOCK) || source.is(DamageTypes.FALLING_ANVIL)
                || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.FREEZE) || source.is(DamageTypes.LIGHTNING_BOLT)) {
            return false;
        }
        // The lore unlock runs only when the damage traces back to a ServerPlayer; other mobs or
        // projectiles without an owner remove it with only the sound.
        if (source.getEntity() instanceof ServerPlayer sp) tryUnlockLore(sp);
        playDeceiveSound();
        discard();
        return true;
    }

    @Override public boolean fireImmune() { return true; }
    /**
     * Returns true for exactly the sources that hurt ignores; edit both lists together so the two
     * stay consistent.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.LAVA) || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION)
                || source.is(DamageTypes.DROWN) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.FALLING_BLOCK) || source.is(DamageTypes.FALLING_ANVIL)
                || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.FREEZE)
                || source.is(DamageTypes.LIGHTNING_BOLT)) return true;
        return super.isInvulnerableTo(source);
    }

    /**
     * Runs on every add, including after a load; a saved non-empty mimic UUID prevents the player
     * and armor from being chosen again.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level().isClientSide()) return;
        if (getMimickedPlayerUUID().isEmpty() && level() instanceof ServerLevel sl) {
            setupMimicry(sl);
        }
    }

    /**
     * One unlock per entity, not per player: after the first player unlocks it, later players who
     * hit or are hit by the same mob get nothing.
     */
    private void tryUnlockLore(ServerPlayer player) {
        if (loreUnlocked) return;
        loreUnlocked = true;
        LoreBookEvents.unlock(player, "hazel");
    }

    /**
     * Headings are saved as x and z only, since both are kept horizontal.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("MinerAlive", aliveTicks);
        tag.putString("MinerMimicUUID", getMimickedPlayerUUID());
        tag.putBoolean("MinerCaveSound", caveSoundPlayed);
        tag.putBoolean("MinerLore", loreUnlocked);
        if (lastKnownDir != null) {
            tag.putDouble("MinerDirX", lastKnownDir.x);
            tag.putDouble("MinerDirZ", lastKnownDir.z);
        }
        if (miningDir != null) {
            tag.putDouble("MineDirX", miningDir.x);
            tag.putDouble("MineDirZ", miningDir.z);
        }
        if (trackedPlayerUUID != null) {
            tag.putUUID("MinerTarget", trackedPlayerUUID);
        }
    }

    /**
     * Every key is optional; anything missing keeps its field default. Headings are renormalised
     * on load and rebuilt with y = 0.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("MinerAlive")) aliveTicks = tag.getInt("MinerAlive");
        if (tag.contains("MinerMimicUUID")) {
            setMimickedPlayerUUID(tag.getString("MinerMimicUUID"));
        }
        if (tag.contains("MinerCaveSound")) caveSoundPlayed = tag.getBoolean("MinerCaveSound");
        if (tag.contains("MinerLore")) loreUnlocked = tag.getBoolean("MinerLore");
        if (tag.contains("MinerDirX") && tag.contains("MinerDirZ")) {
            lastKnownDir = new Vec3(tag.getDouble("MinerDirX"), 0, tag.getDouble("MinerDirZ")).normalize();
        }
        if (tag.contains("MineDirX") && tag.contains("MineDirZ")) {
            miningDir = new Vec3(tag.getDouble("MineDirX"), 0, tag.getDouble("MineDirZ")).normalize();
        }
        if (tag.hasUUID("MinerTarget")) {
            trackedPlayerUUID = tag.getUUID("MinerTarget");
        }
    }

    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide()) return;

        // Returning here skips aging, so the grace ticks do not count toward DESPAWN_TICKS.
        if (spawnImmunity > 0) { spawnImmunity--; return; }

        // The pre-increment means aliveTicks reaches 1200 on the 1200th active tick, and the mob
        // is discarded on that tick.
        if (++aliveTicks >= DESPAWN_TICKS) { discard(); return; }

        if (attackCooldown > 0) attackCooldown--;
        if (isSwinging) { swingTimer++; if (swingTimer >= SWING_DURATION) { isSwinging = false; swingTimer = 0; } }

        // Covers an entity loaded without the MineDir keys, which setupMimicry would otherwise
        // have set.
        if (miningDir == null) {
            double angle = random.nextDouble() * Math.PI * 2;
            miningDir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            lastKnownDir = miningDir;
        }

        // Lava, water and obstruction handling run every tick, before periodic mining and before
        // targeting.
        tickLavaBridge();
        tickWaterSwim();
        tickClearStuckBlocks();

        mineTimer++;
        if (mineTimer >= mineInterval) {
            mineTimer = 0;
            mineInterval = MINE_INTERVAL_MIN + random.nextInt(MINE_INTERVAL_MAX - MINE_INTERVAL_MIN);
            tickMining();
        }

        Player target = findNearestPlayer();

        if (target != null) {
            Vec3 toPlayer = target.position().subtract(position());
            double horizDist = Math.sqrt(toPlayer.x * toPlayer.x + toPlayer.z * toPlayer.z);
            // Needs more than one block of horizontal separation. When the player is almost
            // straight above or below, the old heading is kept so digging does not aim along a
            // near-zero vector.
            if (horizDist > 1.0) {
                miningDir = new Vec3(toPlayer.x, 0, toPlayer.z).normalize();
                lastKnownDir = miningDir;
            }
            trackedPlayerUUID = target.getUUID();

            double dist = distanceTo(target);
            // A successful attack ends the tick, so on that tick there is no towering, digging or
            // navigation.
            if (dist <= ATTACK_RANGE && attackCooldown <= 0) {
                attackPlayer(target);
                return;
            }

            // A player more than 2 blocks above triggers pillaring; more than 2 below triggers
            // digging. Within ±2 neither runs.
            if (target.getY() > getY() + 2.0) {
                tickTowerUp();
            }
            if (target.getY() < getY() - 2.0) {
                tickDigDown();
            }

            faceEntity(target);
        }

        tickNavigate(target);
    }

    /**
     * With a target it follows a path with stuck recovery. Without one it pushes along miningDir
     * by setting velocity and stops the navigator so no old path fights that push.
     */
    private void tickNavigate(@Nullable Player target) {
        if (target != null) {
            double dist = distanceTo(target);

            navTimer++;
            if (navTimer >= NAV_REFRESH_TICKS) {
                navTimer = 0;
                if (dist > ATTACK_RANGE) {
                    // moveTo returns false when no path is found; the mob then sets its velocity
                    // straight toward the player.
                    boolean found = getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
                    if (!found) moveDirectlyToward(target);
                } else {
                    getNavigation().stop();
                }
            }

            Vec3 currentPos = position();
            if (lastPos != null) {
                double moved = currentPos.distanceTo(lastPos);
                // Closeness below 3 blocks resets the counter, so standing next to the target
                // never counts as stuck. For example, creeping 0.01 blocks per tick for 30 ticks
                // at range 10 fires handleStuck.
                if (moved < STUCK_MIN_MOVE && dist > 3.0) {
                    stuckTimer++;
                    if (stuckTimer >= STUCK_THRESHOLD) {
                        stuckTimer = 0;
                        handleStuck(target);
                    }
                } else {
                    stuckTimer = 0;
                }
            }
            lastPos = currentPos;

            faceEntity(target);
        } else {
            if (miningDir != null) {
                double speed = getAttribute(Attributes.MOVEMENT_SPEED).getValue();
                Vec3 currentVel = getDeltaMovement();
                // Horizontal speed is 1.2 times the movement attribute, 0.24 blocks per tick with
                // the base 0.2. The current vertical velocity is kept so gravity and jumps still
                // apply.
                setDeltaMovement(miningDir.x * speed * 1.2, currentVel.y, miningDir.z * speed * 1.2);
                hasImpulse = true;
                getNavigation().stop();
            }
            if (miningDir != null) {
                // Converts an XZ heading into Minecraft yaw, where 0 faces +Z: heading (0, 0, 1)
                // gives atan2 of 90°, minus 90, giving 0. Setting yRotO as well prevents
                // interpolation from an older angle.
                float yaw = (float)(Math.toDegrees(Math.atan2(miningDir.z, miningDir.x)) - 90);
                setYRot(yaw);
                this.yRotO = yaw;
                setYHeadRot(yaw);
            }
        }
    }

    /**
     * The direction is normalised in 3D, so a target far above shrinks the horizontal push. Speed
     * is doubled, 0.4 with the base attribute, and a 0.42 jump is added when the player is more
     * than half a block higher and the mob is grounded.
     */
    private void moveDirectlyToward(Player target) {
        Vec3 direction = target.position().subtract(position()).normalize();
        double speed = getAttribute(Attributes.MOVEMENT_SPEED).getValue();
        setDeltaMovement(direction.x * speed * 2.0, getDeltaMovement().y, direction.z * speed * 2.0);
        if (target.getY() > getY() + 0.5 && onGround()) {
            setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
        }
    }

    /**
     * Clears a shell one block wider on each side and one block taller than the hitbox, ignoring
     * MINEABLE_BLOCKS and dropping nothing. Only blocks with hardness from 0 up to 49.9 break, so
     * bedrock (−1) and obsidian (50) stay. It then requests a fresh path.
     */
    private void handleStuck(Player target) {
        AABB box = getBoundingBox();
        // With a hitbox from x 10.2 to 10.8, this scans x 9 to 11. minY is not lowered, so the
        // floor under the feet is kept.
        int minX = (int) Math.floor(box.minX - 1.0);
        int maxX = (int) Math.floor(box.maxX + 1.0);
        int minY = (int) Math.floor(box.minY);
        int maxY = (int) Math.floor(box.maxY + 1.0);
        int minZ = (int) Math.floor(box.minZ - 1.0);
        int maxZ = (int) Math.floor(box.maxZ + 1.0);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState st = level().getBlockState(pos);
                    if (st.isAir() || st.liquid()) continue;
                    float h = st.getDestroySpeed(level(), pos);
                    if (h >= 0 && h < 49.9f) level().destroyBlock(pos, false);
                }
            }
        }
        getNavigation().stop();
        getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
    }

    /**
     * Runs every tick. It breaks listed solid blocks at feet and head, then two steps ahead at
     * both heights along whichever axis dominates the heading.
     */
    private void tickClearStuckBlocks() {
        BlockPos feet = blockPosition();
        BlockPos head = feet.above();

        if (level().getBlockState(feet).isSolid()) tryMineBlock(feet);
        if (level().getBlockState(head).isSolid()) tryMineBlock(head);

        if (miningDir != null) {
            // Ties go to X: heading (0.6, 0, 0.8) gives step (0, 1), while (0.7, 0, 0.7) gives (1,
            // 0).
            int stepX = Math.abs(miningDir.x) >= Math.abs(miningDir.z) ? (miningDir.x >= 0 ? 1 : -1) : 0;
            int stepZ = Math.abs(miningDir.z) > Math.abs(miningDir.x) ? (miningDir.z >= 0 ? 1 : -1) : 0;
            if (stepX == 0 && stepZ == 0) stepX = 1;

            for (int depth = 1; depth <= 2; depth++) {
                BlockPos fwdFeet = feet.offset(stepX * depth, 0, stepZ * depth);
                BlockPos fwdHead = fwdFeet.above();
                if (level().getBlockState(fwdFeet).isSolid()) tryMineBlock(fwdFeet);
                if (level().getBlockState(fwdHead).isSolid()) tryMineBlock(fwdHead);
            }
        }
    }

    /**
     * Carves a tunnel 4 deep, 2 wide and 2 high (16 positions) along the dominant axis. Only
     * listed blocks actually break.
     */
    private void tickMining() {
        if (level().isClientSide()) return;

        BlockPos center = blockPosition();
        Vec3 dir = miningDir != null ? miningDir : (lastKnownDir != null ? lastKnownDir : new Vec3(1, 0, 0));
        int stepX = Math.abs(dir.x) >= Math.abs(dir.z) ? (dir.x >= 0 ? 1 : -1) : 0;
        int stepZ = Math.abs(dir.z) > Math.abs(dir.x) ? (dir.z >= 0 ? 1 : -1) : 0;
        if (stepX == 0 && stepZ == 0) stepX = 1;

        // The width axis is perpendicular to the step axis, and width runs −1..0. For step (1, 0)
        // the tunnel covers x+1..x+4, z−1..z and y..y+1.
        int perpX = stepZ != 0 ? 1 : 0;
        int perpZ = stepX != 0 ? 1 : 0;

        for (int depth = 1; depth <= 4; depth++) {
            for (int width = -1; width <= 0; width++) {
                for (int height = 0; height <= 1; height++) {
                    int bx = center.getX() + stepX * depth + perpX * width;
                    int by = center.getY() + height;
                    int bz = center.getZ() + stepZ * depth + perpZ * width;
                    tryMineBlock(new BlockPos(bx, by, bz));
                }
            }
        }
        swing(InteractionHand.MAIN_HAND);
        isSwinging = true;
        swingTimer = 0;
    }

    /**
     * Breaks the two blocks above the head and fills air or liquid underfoot with cobblestone.
     * When grounded it places cobblestone at its own feet and jumps 0.42, climbing one block per
     * repetition. Being briefly inside that block costs nothing because isInWall is false and
     * IN_WALL damage is ignored.
     */
    private void tickTowerUp() {
        BlockPos feet = blockPosition();
        tryMineBlock(feet.above(2));
        tryMineBlock(feet.above(3));

        BlockPos below = feet.below();
        if (level().getBlockState(below).isAir() || level().getBlockState(below).liquid()) {
            // Flag 3 both updates neighbours and sends the change to clients.
            level().setBlock(below, Blocks.COBBLESTONE.defaultBlockState(), 3);
        }
        if (onGround()) {
            if (level().getBlockState(feet).isAir()) {
                level().setBlock(feet, Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
            setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
            hasImpulse = true;
        }
        swing(InteractionHand.MAIN_HAND);
    }

    /**
     * Breaks the two blocks below. Unlike the other methods it steps by the sign of both heading
     * components, so (0.6, 0, 0.8) also clears the diagonal (1, 1) column and widens the shaft.
     */
    private void tickDigDown() {
        BlockPos feet = blockPosition();
        BlockPos below = feet.below();
        BlockPos belowBelow = below.below();
        tryMineBlock(below);
        tryMineBlock(belowBelow);
        if (miningDir != null) {
            int stepX = (int) Math.signum(miningDir.x);
            int stepZ = (int) Math.signum(miningDir.z);
            if (stepX != 0 || stepZ != 0) {
                tryMineBlock(below.offset(stepX, 0, stepZ));
                tryMineBlock(belowBelow.offset(stepX, 0, stepZ));
            }
        }
        swing(InteractionHand.MAIN_HAND);
    }

    /**
     * Air, liquid and cobblestone are rejected before a linear scan of MINEABLE_BLOCKS. Destroyed
     * blocks drop their items.
     */
    private void tryMineBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.isAir() || state.liquid()) return;
        if (state.is(Blocks.COBBLESTONE)) return;

        boolean mineable = false;
        for (Block b : MINEABLE_BLOCKS) {
            if (state.is(b)) { mineable = true; break; }
        }
        if (!mineable) return;

        level().destroyBlock(pos, true);
    }

    /**
     * While in lava, replaces lava in the 3×3 area at foot level and the layer below with
     * cobblestone, then adds 0.15 upward velocity each tick.
     */
    private void tickLavaBridge() {
        if (!isInLava()) return;

        BlockPos feet = blockPosition();

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos below = feet.offset(dx, -1, dz);
                if (level().getBlockState(below).is(Blocks.LAVA)) {
                    level().setBlock(below, Blocks.COBBLESTONE.defaultBlockState(), 3);
                }
                BlockPos atFeet = feet.offset(dx, 0, dz);
                if (level().getBlockState(atFeet).is(Blocks.LAVA)) {
                    level().setBlock(atFeet, Blocks.COBBLESTONE.defaultBlockState(), 3);
                }
            }
        }

        setDeltaMovement(getDeltaMovement().add(0, 0.15, 0));
    }

    /**
     * Overwrites all velocity, not adding to it: 0.3 horizontally along the heading and a steady
     * 0.05 upward. Air is refilled every tick, on top of the DROWN immunity.
     */
    private void tickWaterSwim() {
        if (!isInWater()) return;

        Vec3 dir = miningDir;
        if (dir == null && lastKnownDir != null) dir = lastKnownDir;
        if (dir == null) return;

        setDeltaMovement(dir.x * 0.3, 0.05, dir.z * 0.3);
        setAirSupply(getMaxAirSupply());
    }

    private void attackPlayer(Player target) {
        attackCooldown = ATTACK_COOLDOWN;
        swing(InteractionHand.MAIN_HAND);
        boolean wasAlive = target.isAlive();
        // Clearing the player's post-hit immunity window lets every hit land, giving 10 damage
        // every 20 ticks.
        target.invulnerableTime = 0;
        target.hurt(level().damageSources().mobAttack(this), ATTACK_DAMAGE);
        level().playSound(null, blockPosition(),
                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.0F, 1.0F);
        if (target instanceof ServerPlayer sp) tryUnlockLore(sp);
        // Only a hit that actually kills the player removes the mob; a player already dead
        // beforehand does not trigger it.
        if (wasAlive && !target.isAlive()) {
            playDeceiveSound();
            discard();
        }
    }

    private void playDeceiveSound() {
        // Each of the three sounds has equal odds from nextInt(3).
        SoundEvent sound = switch (random.nextInt(3)) {
            case 0 -> ModSounds.PLAYER_DECEIVE_1.get();
            case 1 -> ModSounds.PLAYER_DECEIVE_2.get();
            default -> ModSounds.PLAYER_DECEIVE_3.get();
        };
        if (level() instanceof ServerLevel sl) {
            // The position is copied into locals before scheduling because the entity may already
            // be discarded when the task runs.
            double px = getX(), py = getY(), pz = getZ();
            // Played one tick later so it is still heard after the entity is discarded
            sl.getServer().tell(new TickTask(
                    sl.getServer().getTickCount() + 1,
                    () -> sl.playSound(null, px, py, pz, sound, SoundSource.HOSTILE, 3.0F, 1.0F)));
        }
    }

    /**
     * Filters to living players who are neither creative nor spectator. It compares squared
     * distances to avoid a square root, and on ties keeps the first player listed. It returns null
     * when none qualify.
     */
    @Nullable
    private Player findNearestPlayer() {
        List<Player> players = level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(DETECT_RANGE),
                player -> player.isAlive() && !player.isCreative() && !player.isSpectator()
        );
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * Uses the same yaw formula as wandering, here aimed at the target's position, and also sets
     * the previous yaw so the turn is not interpolated.
     */
    private void faceEntity(Entity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90);
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.setYHeadRot(yaw);
    }

    /**
     * The ambient, hurt and death sounds are all null; the cave and deceive sounds are played
     * explicitly instead.
     */
    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound() { return null; }
}
