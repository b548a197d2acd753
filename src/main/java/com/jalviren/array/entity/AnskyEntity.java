/*
 * A server-driven pursuer that waits motionless until a survival or adventure player comes within
 * 20 blocks, then after a 30-tick countdown chases that player at a speed chosen by whether they
 * already hold a given advancement. tick runs every step on the server: a 40-tick pause after
 * creation, then either tickIdle, which scans for players every fifth tick and arms the countdown,
 * or tickChase, which re-paths every fifth tick, watches for lack of progress, runs the aura every
 * tenth tick and despawns after 1200 chase ticks. Two AI goals run alongside: one lays cobblestone
 * when water or lava is near, and one clears blocks on the line toward the target. The chase flag
 * lives in a server field and is mirrored into synced entity data, so the client's animation
 * controller can pick the chase or idle loop. A player who gets within 3 blocks of the box during
 * an aura pass is either killed or moved to another dimension.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A Monster with GeckoLib animation that ignores ordinary damage and gives no knockback or
 * experience, driven by its own tick logic rather than vanilla attack goals.
 */
public class AnskyEntity extends Monster implements GeoEntity {

    /**
     * Per-instance animation state that GeckoLib reads back through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache =
            GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation ANIM_IDLE =
            RawAnimation.begin().thenLoop("animation.ansky.idle");
    private static final RawAnimation ANIM_CHASE =
            RawAnimation.begin().thenLoop("animation.ansky.chase");

    /**
     * Synced copy of isChasing_, readable on the client, where the server-only field is never
     * updated; the animation predicate reads it through isChasing.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_CHASING =
            SynchedEntityData.defineId(AnskyEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * A base speed of zero keeps the entity still while idle; startChasing overwrites the base
     * value with CHASE_SPEED or ENRAGED_SPEED, and every moveTo call uses a multiplier of 1.0, so
     * the base value is the actual chase speed.
     */
    private static final double SLOW_SPEED       = 0.0D;
    private static final double CHASE_SPEED      = 0.55D;
    private static final double ENRAGED_SPEED    = 0.68D;

    /**
     * DETECT_RANGE starts aggro, CHASE_TRACK_RANGE keeps a chase alive, AURA_RANGE bounds the aura
     * and the culling box, and TELEPORT_RANGE is the contact distance, measured to the nearest
     * point of the bounding box.
     */
    private static final double DETECT_RANGE         = 20.0D;
    private static final double CHASE_TRACK_RANGE    = 64.0D;
    private static final double FOLLOW_RANGE         = 64.0D;
    private static final double AURA_RANGE           = 15.0D;
    private static final double TELEPORT_RANGE       = 3.0D;

    /**
     * CHASE_TIMEOUT_TICKS is 60 seconds at 20 ticks per second. AURA_DAMAGE_INTERVAL counts
     * tickAura passes, not ticks: a pass runs every 10 ticks, so damage lands once per 400 ticks.
     * STUCK_TIMEOUT counts consecutive chase ticks without movement.
     */
    private static final int    CHASE_TIMEOUT_TICKS  = 1200;
    private static final int    AURA_DAMAGE_INTERVAL = 40;
    private static final int    STUCK_TIMEOUT        = 30;
    private static final double STUCK_TELEPORT_RANGE = 10.0D;

    /**
     * The aggro countdown drops by one each idle tick. NAV_REFRESH_INTERVAL paces both the idle
     * player scan and the chase re-pathing.
     */
    private static final int AGGRO_DELAY_TICKS  = 30;
    private static final int NAV_REFRESH_INTERVAL = 5;

    private static final double CLEANUP_SOUND_RANGE = 64.0D;

    /**
     * Server-side flag that selects tickIdle or tickChase; it is saved to NBT and pushed into
     * DATA_IS_CHASING with setChasing.
     */
    private boolean isChasing_ = false;
    private int chaseTicks     = 0;
    private int auraDamageTick = 0;

    /**
     * Not saved, so every fresh or reloaded instance starts with a 40-tick pause.
     */
    private int     spawnImmunityTicks  = 40;
    /**
     * Limits the jumpscare to one per aggro; it is cleared whenever a new countdown is armed or
     * disarmed.
     */
    private boolean jumpscareTriggered  = false;
    /**
     * Once set, tick does nothing more and cleanupAndDespawn will not run again.
     */
    private boolean isDespawning        = false;

    /**
     * Greater than zero means a countdown is armed; zero means no aggro is pending.
     */
    private int       aggroDelayCounter = 0;
    /**
     * Player chosen during the countdown, held as a UUID and looked up again only when the
     * countdown ends.
     */
    @Nullable
    private UUID      aggroTargetUUID   = null;

    private int lookCheckTimer  = 0;
    private int navTimer        = 0;
    private int auraCheckTimer  = 0;
    private int stuckTimer      = 0;
    private double lastDistToTarget = Double.MAX_VALUE;

    /**
     * Position from the previous chase tick, compared each tick to detect that the entity is not
     * moving.
     */
    private Vec3 lastTickPos = Vec3.ZERO;
    private int  noProgressTimer = 0;

    /**
     * -1 means unset; only the setter and the NBT loader change it. elapsedAliveTicks counts ticks
     * after the spawn pause, excluding ticks after despawning starts.
     */
    private long spawnGameTime      = -1L;
    private long elapsedAliveTicks  = 0L;

    private boolean lastAnimChasing = false;
    private boolean lastAnimMoving = false;

    public long getSpawnGameTime()         { return spawnGameTime; }
    public void setSpawnGameTime(long t)   { spawnGameTime = t; }
    public long getElapsedAliveTicks()     { return elapsedAliveTicks; }
    public void setElapsedAliveTicks(long t) { elapsedAliveTicks = t; }

    /**
     * xpReward 0 drops no experience, and setPersistenceRequired keeps the entity from being
     * despawned by distance from players.
     */
    public AnskyEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * 2048 health, an attack damage of 10000 and full knockback resistance; movement speed starts
     * at zero (see SLOW_SPEED).
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,         2048.0D)
                .add(Attributes.MOVEMENT_SPEED,     SLOW_SPEED)
                .add(Attributes.FOLLOW_RANGE,       FOLLOW_RANGE)
                .add(Attributes.ATTACK_DAMAGE,      10000.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_CHASING, false);
    }

    public boolean isChasing() { return this.entityData.get(DATA_IS_CHASING); }
    private void setChasing(boolean v) { this.entityData.set(DATA_IS_CHASING, v); }

    /**
     * The culling box is grown by 15 blocks on each side, so the client keeps rendering the entity
     * while any part of that margin is in view.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(AURA_RANGE);
    }

    /**
     * Ground navigation that may open and pass doors, swims in water and may visit twice the
     * default number of nodes when searching for long paths.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        nav.setMaxVisitedNodesMultiplier(2.0F);
        return nav;
    }

    /**
     * Returning 0 for blocked cells and closed doors removes their penalty, so paths are planned
     * straight through them; the block-breaking code or door handling then has to clear the way.
     */
    @Override
    public float getPathfindingMalus(PathType nodeType) {
        return switch (nodeType) {
            case BLOCKED, DOOR_WOOD_CLOSED, DOOR_IRON_CLOSED -> 0.0F;
            default -> super.getPathfindingMalus(nodeType);
        };
    }

    /**
     * Lets the pathfinder plan drops of up to 20 blocks.
     */
    @Override
    public int getMaxFallDistance() {
        return 20;
    }

    /**
     * Neither goal sets control flags, so the bridge and block-break goals can run in the same
     * tick without displacing each other.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new AnskyCobbleBridgeGoal(this));
        this.goalSelector.addGoal(1, new AnskyBlockBreakGoal(this));
    }

    /**
     * Only damage tagged as bypassing invulnerability reaches super.hurt; all other damage is
     * refused. A projectile's velocity is negated, so an arrow bounces back along the path it
     * came.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        if (source.getDirectEntity() instanceof Projectile p)
            p.setDeltaMovement(p.getDeltaMovement().scale(-1.0D));
        return false;
    }

    /**
     * Saves the chase, aggro and lifetime state; the target UUID is written only when present, so
     * loading leaves it null otherwise.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AnskyIsChasing",       isChasing_);
        tag.putInt("AnkyChaseTicks",            chaseTicks);
        tag.putInt("AnskyAggroCounter",         aggroDelayCounter);
        tag.putBoolean("AnskyJumpscareDone",    jumpscareTriggered);
        tag.putBoolean("AnskyIsDespawning",     isDespawning);
        tag.putLong("AnskySpawnGameTime",       spawnGameTime);
        tag.putLong("AnskyElapsedAliveTicks",   elapsedAliveTicks);
        if (aggroTargetUUID != null) tag.putUUID("AnskyAggroTarget", aggroTargetUUID);
    }

    /**
     * Each key is read only if present, so a tag missing a key keeps that field's default; synced
     * data is not restored from the tag, so setChasing copies the loaded flag into it at the end.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("AnskyIsChasing"))       isChasing_             = tag.getBoolean("AnskyIsChasing");
        if (tag.contains("AnkyChaseTicks"))        chaseTicks             = tag.getInt("AnkyChaseTicks");
        if (tag.contains("AnskyAggroCounter"))     aggroDelayCounter      = tag.getInt("AnskyAggroCounter");
        if (tag.contains("AnskyJumpscareDone"))    jumpscareTriggered     = tag.getBoolean("AnskyJumpscareDone");
        if (tag.contains("AnskyIsDespawning"))     isDespawning           = tag.getBoolean("AnskyIsDespawning");
        if (tag.contains("AnskySpawnGameTime"))    spawnGameTime          = tag.getLong("AnskySpawnGameTime");
        if (tag.contains("AnskyElapsedAliveTicks")) elapsedAliveTicks    = tag.getLong("AnskyElapsedAliveTicks");
        if (tag.contains("AnskyAggroTarget"))      aggroTargetUUID        = tag.getUUID("AnskyAggroTarget");
        setChasing(isChasing_);
    }

    /**
     * super.tick runs on both sides; all AI below runs only on the server. The despawn check comes
     * before the spawn pause, and elapsedAliveTicks stays at 0 for the first 40 ticks.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        if (isDespawning) return;

        if (spawnImmunityTicks > 0) {
            spawnImmunityTicks--;
            return;
        }

        elapsedAliveTicks++;

        if (!isChasing_) tickIdle();
        else             tickChase();
    }

    /**
     * Navigation is stopped every idle tick so the entity never drifts while waiting.
     */
    private void tickIdle() {
        getNavigation().stop();

        // The countdown runs every tick, independent of the scan interval; when it reaches zero
        // the chase starts and the scan is skipped for that tick.
        if (aggroDelayCounter > 0) {
            aggroDelayCounter--;
            if (aggroDelayCounter <= 0) {
                resolveAndChase();
                return;
            }
        }

        // Scans every fifth tick. Example: a player enters range on a scan tick, the counter is
        // set to 30, and 30 ticks later resolveAndChase runs, provided no scan in between found
        // the area empty.
        if (++lookCheckTimer < NAV_REFRESH_INTERVAL) return;
        lookCheckTimer = 0;

        Player found = findNearbyPlayer();
        if (found != null) {
            // A new sighting arms the countdown and allows a jumpscare; during a running countdown
            // the target is only switched to whoever is now closest, without restarting the count.
            if (aggroDelayCounter == 0) {
                aggroTargetUUID   = found.getUUID();
                aggroDelayCounter = AGGRO_DELAY_TICKS;
                jumpscareTriggered = false;
            } else {
                aggroTargetUUID = found.getUUID();
            }
        } else if (aggroDelayCounter > 0) {
            aggroDelayCounter  = 0;
            aggroTargetUUID    = null;
            jumpscareTriggered = false;
        }
    }

    /**
     * The box query inflates by 20 blocks per axis, so it reaches corners about 34.6 blocks away;
     * the exact distance check trims that to a 20-block sphere. Returns the closest living player
     * not in creative or spectator mode, or null.
     */
    @Nullable
    private Player findNearbyPlayer() {
        AABB box = getBoundingBox().inflate(DETECT_RANGE);
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player p : level().getEntitiesOfClass(Player.class, box,
                pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
            double dist = distanceTo(p);
            if (dist <= DETECT_RANGE && dist < bestDist) {
                bestDist = dist;
                best = p;
            }
        }
        return best;
    }

    /**
     * The UUID and counter are cleared before the target is checked, so a player who logged off,
     * died or changed game mode simply ends the aggro with no chase. The lookup searches only this
     * level's players.
     */
    private void resolveAndChase() {
        if (!(level() instanceof ServerLevel sl)) return;
        if (aggroTargetUUID == null) { aggroDelayCounter = 0; return; }
        Player target = sl.getPlayerByUUID(aggroTargetUUID);
        aggroTargetUUID   = null;
        aggroDelayCounter = 0;
        if (target == null || !target.isAlive()
                || target.isCreative() || target.isSpectator()) return;

        if (!jumpscareTriggered && target instanceof ServerPlayer sp) {
            triggerJumpscare(sp);
            jumpscareTriggered = true;
        }
        startChasing(target);
    }

    /**
     * Per chase tick, in order: pick a target, look at it, re-path, check for lack of progress,
     * run the aura and check the timeout. With no valid target the entity despawns at once.
     */
    private void tickChase() {
        Player target = findChaseTarget();
        if (target == null) {
            cleanupAndDespawn();
            return;
        }

        getLookControl().setLookAt(target, 30.0F, 30.0F);

        if (++navTimer >= NAV_REFRESH_INTERVAL) {
            navTimer = 0;
            // moveTo returns false when no path is found; the entity is then pushed straight at
            // the target instead.
            boolean pathFound = getNavigation().moveTo(
                    target.getX(), target.getY(), target.getZ(), 1.0D);
            if (!pathFound) {
                moveDirectlyToward(target);
            }
        }

        // Stuck means moving under 0.05 blocks since the last tick while more than 5 blocks from
        // the target. Example: 30 such ticks in a row trigger handleStuck and restart the count;
        // one tick of real movement or coming within 5 blocks resets it.
        Vec3 currentPos = position();
        double movedDist = currentPos.distanceTo(lastTickPos);
        lastTickPos = currentPos;
        double distToTarget = distanceTo(target);

        if (movedDist < 0.05D && distToTarget > 5.0D) {
            noProgressTimer++;
            if (noProgressTimer >= STUCK_TIMEOUT) {
                noProgressTimer = 0;
                handleStuck(target);
            }
        } else {
            noProgressTimer = 0;
        }

        // The aura runs every tenth chase tick, so slowness is refreshed well before its 60-tick
        // duration runs out.
        if (++auraCheckTimer >= 10) {
            auraCheckTimer = 0;
            tickAura();
        }

        // chaseTicks is saved, so the 1200-tick limit survives reloads; reaching it despawns the
        // entity even if the target is still in range.
        if (++chaseTicks >= CHASE_TIMEOUT_TICKS) {
            cleanupAndDespawn();
        }
    }

    /**
     * The direction is normalised in three dimensions but only x and z are used, so horizontal
     * push shrinks when the target is far above or below. At speed 0.55 a level target gives a
     * horizontal velocity of 1.1 blocks per tick.
     */
    private void moveDirectlyToward(Player target) {
        Vec3 direction = target.position().subtract(position()).normalize();
        double speed = getAttributeValue(Attributes.MOVEMENT_SPEED);
        setDeltaMovement(
                direction.x * speed * 2.0,
                getDeltaMovement().y,
                direction.z * speed * 2.0
        );

        // A hop of 0.5 upward velocity when the target stands more than half a block higher and
        // the entity is on the ground.
        if (target.getY() > getY() + 0.5 && onGround()) {
            setDeltaMovement(getDeltaMovement().x, 0.5, getDeltaMovement().z);
        }
    }

    /**
     * With block breaking enabled it clears a shell one block wider than the box on x and z.
     * Example: feet at y 64.0 with the top at 66.9 gives y from 65 to 67, so the floor row stays
     * intact. It then asks for a new path. With breaking disabled it teleports near the target
     * instead.
     */
    private void handleStuck(Player target) {
        if (Config.ENABLE_BLOCK_BREAKING.get()) {
            AABB entityBox = getBoundingBox();
            int minX = (int) Math.floor(entityBox.minX - 1.0);
            int maxX = (int) Math.floor(entityBox.maxX + 1.0);
            int minY = (int) Math.floor(entityBox.minY) + 1;
            int maxY = (int) Math.floor(entityBox.maxY + 1.0);
            int minZ = (int) Math.floor(entityBox.minZ - 1.0);
            int maxZ = (int) Math.floor(entityBox.maxZ + 1.0);
            for (int x = minX; x <= maxX; x++)
                for (int y = minY; y <= maxY; y++)
                    for (int z = minZ; z <= maxZ; z++)
                        tryBreakBlock(new BlockPos(x, y, z));

            getNavigation().moveTo(
                    target.getX(), target.getY(), target.getZ(), 1.0D);
        } else {
            teleportTowardTarget(target);
        }
    }

    /**
     * Skips air, liquids, the three cobblestone kinds laid by the bridge goal, unbreakable blocks
     * (hardness below 0) and blocks of hardness 50 or more, such as obsidian. The block is
     * destroyed without drops.
     */
    private void tryBreakBlock(BlockPos pos) {
        if (!Config.ENABLE_BLOCK_BREAKING.get()) return;
        BlockState st = level().getBlockState(pos);
        if (st.isAir() || st.liquid()) return;
        if (st.is(Blocks.COBBLESTONE) || st.is(Blocks.MOSSY_COBBLESTONE)
                || st.is(Blocks.COBBLED_DEEPSLATE)) return;
        float h = st.getDestroySpeed(level(), pos);
        if (h < 0 || h >= 50) return;
        level().destroyBlock(pos, false);
    }

    /**
     * Keeps the current target while it is a valid player in the same level within 64 blocks.
     * Otherwise it picks the nearest valid player in this level within range and stores them as
     * the target, or clears the target and returns null.
     */
    @Nullable
    private Player findChaseTarget() {
        LivingEntity current = getTarget();
        if (current instanceof Player cp &&
                cp.isAlive() && !cp.isCreative() && !cp.isSpectator()
                && cp.level() == level() && distanceTo(cp) <= CHASE_TRACK_RANGE) return cp;
        if (level() instanceof ServerLevel sl) {
            Player nearest = null; double nearestDst = Double.MAX_VALUE;
            for (ServerPlayer sp : sl.players()) {
                if (!sp.isAlive() || sp.isCreative() || sp.isSpectator()) continue;
                double d = distanceTo(sp);
                if (d <= CHASE_TRACK_RANGE && d < nearestDst) { nearestDst = d; nearest = sp; }
            }
            if (nearest != null) { setTarget(nearest); return nearest; }
        }
        setTarget(null); return null;
    }

    /**
     * Tries up to 8 random points on a 10-block circle around the target. Example: an angle of
     * pi/2 gives the target's x and z plus 10. The height comes from the WORLD_SURFACE heightmap,
     * points whose feet block holds fluid or whose ground is not solid are rejected, and if all 8
     * fail nothing happens until the next stuck trigger.
     */
    private void teleportTowardTarget(Player target) {
        RandomSource random = level().getRandom();
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle   = random.nextDouble() * Math.PI * 2.0D;
            double teleX   = target.getX() + Math.cos(angle) * STUCK_TELEPORT_RANGE;
            double teleZ   = target.getZ() + Math.sin(angle) * STUCK_TELEPORT_RANGE;
            int    surfaceY = level().getHeight(Heightmap.Types.WORLD_SURFACE,
                    (int) Math.floor(teleX), (int) Math.floor(teleZ));
            if (surfaceY <= 0 || surfaceY > 319) continue;
            BlockPos telePos   = new BlockPos((int) Math.floor(teleX), surfaceY, (int) Math.floor(teleZ));
            BlockState feetState   = level().getBlockState(telePos);
            BlockState groundState = level().getBlockState(telePos.below());
            if (!feetState.getFluidState().isEmpty()
                    || feetState.is(Blocks.WATER)
                    || feetState.is(Blocks.LAVA)
                    || !groundState.isSolid()) continue;
            teleportTo(teleX, surfaceY, teleZ);
            this.getNavigation().stop();
            lastDistToTarget = distanceTo(target);
            return;

        }
    }

    /**
     * The lore entry is unlocked on every call, even when a chase is already running; the resets
     * and speed choice happen only when a chase begins.
     */
    private void startChasing(Player player) {
        if (player instanceof ServerPlayer sp) LoreBookEvents.unlock(sp, "ansky");
        if (isChasing_) return;
        isChasing_        = true;
        chaseTicks        = 0;
        navTimer          = 0;
        stuckTimer        = 0;
        noProgressTimer   = 0;
        lastTickPos       = position();
        lastDistToTarget  = Double.MAX_VALUE;
        setChasing(true);

        // A player who already has the advancement, meaning they were sent away once before, is
        // chased at 0.68 instead of 0.55.
        double speed = hasWhatWasThatAdvancement(player) ? ENRAGED_SPEED : CHASE_SPEED;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(speed);
        setTarget(player);
        getNavigation().moveTo(
                player.getX(), player.getY(), player.getZ(), 1.0D);
    }

    /**
     * Guarded by isDespawning so it runs once. Players within 64 blocks get the kill packet here,
     * and again from setRemoved when discard runs.
     */
    private void cleanupAndDespawn() {
        if (isDespawning) return;
        isDespawning = true;
        if (!level().isClientSide() && level() instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.players()) {
                if (distanceTo(sp) <= CLEANUP_SOUND_RANGE)
                    ModNetwork.sendAnskyKillPacket(sp);
            }
        }
        setChasing(false);
        setTarget(null);
        getNavigation().stop();
        discard();
    }

    /**
     * Each pass applies Slowness II for 60 ticks without particles to every eligible player within
     * 15 blocks. It deals 1 magic damage when the pass counter has reached 40, and tells the
     * client to turn toward the entity's mid-height.
     */
    private void tickAura() {
        auraDamageTick++;
        AABB box = getBoundingBox().inflate(AURA_RANGE);
        for (Player player : level().getEntitiesOfClass(Player.class, box,
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, 60, 1, false, false));
            if (auraDamageTick >= AURA_DAMAGE_INTERVAL)
                player.hurt(level().damageSources().magic(), 1.0F);
            if (player instanceof ServerPlayer sp) {
                ModNetwork.sendAnskyForceLookPacket(sp, getX(), getY() + getBbHeight() / 2.0, getZ());
            }
            // Clamping the player's position into the box gives the box's nearest point. Example:
            // box x from 10 to 11 and player at x 13 gives cx 11, a distance of 2, which counts as
            // contact.
            AABB ab = getBoundingBox();
            double cx = Math.max(ab.minX, Math.min(player.getX(), ab.maxX));
            double cy = Math.max(ab.minY, Math.min(player.getY(), ab.maxY));
            double cz = Math.max(ab.minZ, Math.min(player.getZ(), ab.maxZ));
            double dist = player.position().distanceTo(new Vec3(cx, cy, cz));
            if (dist <= TELEPORT_RANGE) {
                if (hasWhatWasThatAdvancement(player))
                    killPlayer((ServerPlayer) player);
                else
                    teleportPlayerToArray((ServerPlayer) player);
                // Ends the pass on the first contact, so later players in the list and the counter
                // reset below are skipped.
                return;
            }
        }
        // The reset happens after the loop, so every player in range takes damage on the same
        // pass.
        if (auraDamageTick >= AURA_DAMAGE_INTERVAL) auraDamageTick = 0;
    }

    /**
     * The advancement is granted first, so a later encounter with this player uses the enraged
     * speed and kills instead of teleporting. If the target dimension is not present, the method
     * returns after granting and the entity stays.
     */
    private void teleportPlayerToArray(ServerPlayer player) {
        grantWhatWasThatAdvancement(player);
        ResourceKey<Level> arrayKey = ResourceKey.create(
                Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("brokenarray", "the_array"));
        ServerLevel arrayLevel = player.getServer().getLevel(arrayKey);
        if (arrayLevel == null) return;
        ModNetwork.sendAnskyKillPacket(player);
        player.teleportTo(arrayLevel, 27.5, -60.0, 10.5,
                player.getYRot(), player.getXRot());
        this.discard();
    }

    /**
     * Sends the kill packet, then a stop-sound packet with no source and no sound, which stops all
     * sounds for every player on the server.
     */
    private void killPlayer(ServerPlayer player) {
        if (level() instanceof ServerLevel sl) {
            ModNetwork.sendAnskyKillPacket(player);

            if (level().getServer() != null) {
                for (ServerPlayer sp : level().getServer().getPlayerList().getPlayers()) {
                    sp.connection.send(new ClientboundStopSoundPacket(null, null));
                }
            }

            // Invulnerability frames, absorption and effects are cleared so the 1-damage hit at 1
            // health is not absorbed and the death is credited to the custom damage type; if the
            // player is still alive afterwards, health is forced to 0 and die is called.
            DamageSource killSource = ModDamageTypes.anskyVoid(sl);
            player.invulnerableTime = 0;
            player.setAbsorptionAmount(0.0F);
            player.removeAllEffects();

            player.setHealth(1.0F);
            player.hurt(killSource, 1.0F);

            if (player.isAlive()) {
                player.setHealth(0.0F);
                player.die(killSource);
            }

            this.discard();
        }
    }

    /**
     * This override covers every removal reason, including chunk unload and dimension change, which
     * reach setRemoved without going through remove(). Players within 64 blocks get the kill packet
     * however the entity leaves.
     */
    @Override
    public void setRemoved(Entity.RemovalReason reason) {
        if (!level().isClientSide()
                && level() instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.players()) {
                if (distanceTo(sp) <= CLEANUP_SOUND_RANGE)
                    ModNetwork.sendAnskyKillPacket(sp);
            }
        }
        super.setRemoved(reason);
    }
    /**
     * The jumpscare packet is sent only when screen flashes are enabled in the config.
     */
    private void triggerJumpscare(ServerPlayer player) {
        if (Config.ENABLE_SCREEN_FLASHES.get())
            ModNetwork.sendAnskyJumpscarePacket(player);
    }

    /**
     * False for a non-server player, on a client level, or when the advancement is not loaded;
     * otherwise it reports whether the player has completed it.
     */
    private boolean hasWhatWasThatAdvancement(Player player) {
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!(level() instanceof ServerLevel sl)) return false;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "what_was_that");
        AdvancementHolder adv = sl.getServer().getAdvancements().get(id);
        if (adv == null) return false;
        return sp.getAdvancements().getOrStartProgress(adv).isDone();
    }

    /**
     * Completes the advancement by awarding each remaining criterion; does nothing if it is
     * already done or not loaded.
     */
    private void grantWhatWasThatAdvancement(ServerPlayer player) {
        if (!(level() instanceof ServerLevel sl)) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "what_was_that");
        AdvancementHolder adv = sl.getServer().getAdvancements().get(id);
        if (adv == null) return;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(adv);
        if (progress.isDone()) return;
        for (String c : progress.getRemainingCriteria())
            player.getAdvancements().award(adv, c);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Five-tick blend between loops. The chase loop plays only while the synced flag is set
        // and the entity is moving; a chasing entity standing still shows the idle loop.
        registrar.add(new AnimationController<>(this, "controller", 5, state -> {
            boolean chasing = isChasing();
            boolean moving  = state.isMoving();
            if (chasing && moving) {
                lastAnimChasing = true;
                lastAnimMoving  = true;
                return state.setAndContinue(ANIM_CHASE);
            }
            lastAnimChasing = false;
            lastAnimMoving  = moving;
            return state.setAndContinue(ANIM_IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Active while water or lava is near the feet; every fourth tick it lays cobblestone under,
     * ahead of and around the entity so it can cross fluids.
     */
    static class AnskyCobbleBridgeGoal extends Goal {
        private final AnskyEntity ansky;
        private int placeTimer = 0;
        private static final int  PLACE_INTERVAL = 4;
        private static final int  PLATFORM_MIN   = -2;  // 5x5 area = -2 to 2
        private static final int  PLATFORM_MAX   =  2;

        AnskyCobbleBridgeGoal(AnskyEntity ansky) {
            this.ansky = ansky;
        }

        @Override
        public boolean canUse() {
            return isInOrNearFluid();
        }

        @Override
        public boolean canContinueToUse() {
            return isInOrNearFluid();
        }

        /**
         * Only the water and lava blocks themselves count, so a waterlogged block does not
         * activate the goal.
         */
        private boolean isInOrNearFluid() {
            // Check 3x3x3 area around ansky's feet for fluid
            BlockPos feet = ansky.blockPosition();
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockState state = ansky.level().getBlockState(feet.offset(dx, dy, dz));
                        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) {
                            return true;
                        }
                    }
            return false;
        }

        @Override
        public void tick() {
            // Placement runs once every PLACE_INTERVAL ticks while the goal is active.
            if (++placeTimer < PLACE_INTERVAL) return;
            placeTimer = 0;

            BlockPos feet = ansky.blockPosition();

            // Determine direction toward target for forward bridge
            int stepX = 0;
            // Both steps stay 0 with no target or a target within 0.1 blocks horizontally, which
            // skips the forward platform. Signum makes small offsets count, so dx 5 and dz -0.3
            // give a diagonal step of (1, -1).
            int stepZ = 0;
            LivingEntity target = ansky.getTarget();
            if (target != null) {
                double dx = target.getX() - ansky.getX();
                double dz = target.getZ() - ansky.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0.1) {
                    stepX = (int) Math.signum(dx);
                    stepZ = (int) Math.signum(dz);
                }
            }

            // Place solid 5x5 platform below feet
            BlockPos platformY = feet.below();
            for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++) {
                for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++) {
                    placeCobble(platformY.offset(dx, 0, dz));
                }
            }

            // Place another 5x5 platform shifted one block toward the target
            if (stepX != 0 || stepZ != 0) {
                // Shifted one block toward the target, so the two platforms together reach six
                // blocks in that direction.
                BlockPos ahead = feet.offset(stepX, -1, stepZ);
                for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++) {
                    for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++) {
                        placeCobble(ahead.offset(dx, 0, dz));
                    }
                }
            }

            // Place 5x5 at feet level where ansky is (removes fluid around her)
            for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++) {
                for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++) {
                    BlockPos atFeet = feet.offset(dx, 0, dz);
                    // Cells that overlap the entity's own box are skipped so it is never sealed
                    // inside cobblestone.
                    if (new AABB(atFeet).intersects(ansky.getBoundingBox())) continue;
                    BlockState s = ansky.level().getBlockState(atFeet);
                    if (s.is(Blocks.WATER) || s.is(Blocks.LAVA)) {
                        placeCobble(atFeet);
                    }
                }
            }
        }

        /**
         * Only water, lava or air is replaced; flag 3 updates neighbouring blocks and sends the
         * change to clients.
         */
        private void placeCobble(BlockPos pos) {
            BlockState current = ansky.level().getBlockState(pos);
            if (current.is(Blocks.WATER) || current.is(Blocks.LAVA) || current.isAir()) {
                ansky.level().setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Clears a corridor toward the target every 40 ticks while a chase is running; it reads the
     * server chase field directly.
     */
    static class AnskyBlockBreakGoal extends Goal {
        private final AnskyEntity ansky;
        private int cooldown = 0;

        AnskyBlockBreakGoal(AnskyEntity e) { ansky = e; }

        @Override
        public boolean canUse() {
            return ansky.isChasing_ && ansky.getTarget() != null;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void tick() {
            // Does nothing until 40 ticks have passed since the last clear.
            if (++cooldown < 40) return;
            cooldown = 0;
            LivingEntity t = ansky.getTarget();
            if (t == null) return;

            // The direction includes height, so horizontal reach shrinks when the target is far
            // above or below; perp is the horizontal perpendicular used for side offsets.
            Vec3 from = ansky.position();
            Vec3 dir  = t.position().subtract(from).normalize();
            Vec3 perp = new Vec3(-dir.z, 0, dir.x).normalize();
            int  feetY = (int) Math.floor(from.y);

            // Break blocks along the line toward the target, up to 4 blocks ahead
            for (double s = 0.5; s <= 4.0; s += 0.5) {
                // Centre line plus half-block offsets to either side
                for (double lat : new double[]{ 0.0, 0.5, -0.5 }) {
                    // Eight samples from 0.5 to 4.0 blocks ahead at three side offsets. Example:
                    // from (0.5, 64, 0.5) toward +x, s 4 and lat 0.5 give block (4, 1). At each
                    // sample the four blocks above feet level are tried, so the floor stays.
                    double cx = from.x + dir.x * s + perp.x * lat;
                    double cz = from.z + dir.z * s + perp.z * lat;
                    int bx = (int) Math.floor(cx);
                    int bz = (int) Math.floor(cz);
                    // Break the 4 blocks above feet level
                    for (int dy = 1; dy <= 4; dy++) {
                        tryBreak(new BlockPos(bx, feetY + dy, bz));
                    }
                }
            }

            // Also break anything currently inside ansky's bounding box
            AABB box = ansky.getBoundingBox();
            // Clears the entity's own columns from one block above its feet to one block above the
            // top of its box.
            for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX); bx++)
                for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ); bz++)
                    for (int by = feetY + 1; by <= (int) Math.floor(box.maxY) + 1; by++)
                        tryBreak(new BlockPos(bx, by, bz));
        }

        /**
         * The same filters as tryBreakBlock: the config flag, no air or liquid, no cobblestone
         * kinds, and hardness from 0 up to just below 50.
         */
        private void tryBreak(BlockPos pos) {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return;
            BlockState st = ansky.level().getBlockState(pos);
            if (st.isAir() || st.liquid()) return;
            if (st.is(Blocks.COBBLESTONE) || st.is(Blocks.MOSSY_COBBLESTONE)
                    || st.is(Blocks.COBBLED_DEEPSLATE)) return;
            float h = st.getDestroySpeed(ansky.level(), pos);
            if (h < 0 || h >= 50) return;
            ansky.level().destroyBlock(pos, false);
        }
    }

    /**
     * The entity makes no ambient, hurt or death sounds, is removed in peaceful difficulty, cannot
     * be pushed and never shows a name tag.
     */
    @Override protected @Nullable SoundEvent getAmbientSound()            { return null; }
    @Override protected @Nullable SoundEvent getHurtSound(DamageSource s) { return null; }
    @Override protected @Nullable SoundEvent getDeathSound()              { return null; }
    @Override protected boolean shouldDespawnInPeaceful()                 { return true; }
    @Override public boolean isPushable()                                 { return false; }
    @Override public boolean shouldShowName()                             { return false; }
}
