/*
 * Implements a stationary mob driven by one synced integer state that the server advances each
 * tick and GeckoLib reads on the client to choose an animation. Each server tick increments the
 * shared stateTimer, turns the entity toward the nearest eligible player and dispatches to a
 * per-state tick method. Every begin method goes through setState, which resets that timer and
 * resizes the hitbox when entering or leaving the rooted state. Players reach one of two endings:
 * a flower offered while idle or blinking drops loot from tiered tables and removes the entity,
 * while a lethal player hit clamps health and runs jitter and then hereiam, after which nearby
 * players are moved to another dimension and the entity is removed. While rooted, idle or blinking
 * it also converts nearby grass into a mod block, up to a saved cap.
 */
package com.jalviren.array.entity;

import com.jalviren.array.block.ModBlocks;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.particle.ModParticles;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.ObsoleteDimension;
import com.jalviren.array.world.ObsoleteSpawnHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Iris - a rooted entity.
 *
 *  - Rooted and untouchable until a player comes within 8 blocks, then emerges
 *  - Idles and occasionally blinks, slowly turning nearby grass into empty space
 *  - Accepts a flower: blinds the giver, drops a random reward and vanishes
 *  - Hit down to zero health by a player: jitters, then sends nearby players
 *    to the Obsolete dimension and vanishes
 */
public class IrisEntity extends Animal implements GeoEntity {

    // GeckoLib
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Looping clips (rooted, idle, hereiam) repeat for as long as their state lasts, while
     * play-and-hold clips run once and freeze on their last frame until the state changes. The
     * name strings here must match those returned by animNameFor, because the controller compares
     * names to decide when to switch.
     */
    private static final RawAnimation ANIM_ROOTED  = RawAnimation.begin().thenLoop("animation.iris.rooted");
    private static final RawAnimation ANIM_EMERGE  = RawAnimation.begin().thenPlayAndHold("animation.iris.emerge");
    private static final RawAnimation ANIM_IDLE    = RawAnimation.begin().thenLoop("animation.iris.idle");
    private static final RawAnimation ANIM_BLINK   = RawAnimation.begin().thenPlayAndHold("animation.iris.blink");
    private static final RawAnimation ANIM_STARE   = RawAnimation.begin().thenPlayAndHold("animation.iris.stare");
    private static final RawAnimation ANIM_JITTER  = RawAnimation.begin().thenPlayAndHold("animation.iris.jitter");
    private static final RawAnimation ANIM_HEREIAM = RawAnimation.begin().thenLoop("animation.iris.hereiam");

    // States
    public static final int STATE_ROOTED  = 0;
    /**
     * State codes are stored as plain ints both in DATA_STATE and in the save tag; animFor and
     * animNameFor map any unrecognised value to the rooted clip.
     */
    public static final int STATE_EMERGE  = 1;
    public static final int STATE_IDLE    = 2;
    public static final int STATE_BLINK   = 3;
    public static final int STATE_STARE   = 4;
    public static final int STATE_JITTER  = 5;
    public static final int STATE_HEREIAM = 6;

    /**
     * Synced to clients so that the animation controller and getDefaultDimensions see the state
     * the server set; every new entity starts out rooted.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(IrisEntity.class, EntityDataSerializers.INT);

    // Emergence cycle
    private static final double EMERGE_TRIGGER_RANGE      = 8.0;
    /**
     * Squared so it can be compared with distanceToSqr without a square root: 8 * 8 = 64.
     */
    private static final double EMERGE_TRIGGER_RANGE_SQ   = EMERGE_TRIGGER_RANGE * EMERGE_TRIGGER_RANGE;
    /**
     * Half-width of the box searched for players to move, measured out from the hitbox, so a
     * player near a corner of that box can be well over 35 blocks away along the diagonal.
     */
    private static final double HEREIAM_TELEPORT_RANGE    = 35.0;
    private static final double FACE_PLAYER_RANGE         = 64.0;
    private static final double SOUND_BROADCAST_RANGE     = 128.0;
    /**
     * All durations and intervals below are in server ticks, counted by stateTimer or by their own
     * counters; 30 ticks is 1.5 seconds at the standard 20 ticks per second.
     */
    private static final int EMERGE_DURATION              = 30;
    private static final int JITTER_DURATION              = 30;
    /**
     * Jitter ends when stateTimer reaches JITTER_WAIT_DURATION + JITTER_DURATION, which is 60 + 30
     * = 90 ticks after it began.
     */
    private static final int JITTER_WAIT_DURATION         = 60;
    private static final int HEREIAM_DURATION             = 40;
    private static final int BLINK_DURATION               = 6;
    private static final int BLINK_CHECK_INTERVAL         = 60;
    /**
     * Chance per check. With a check every 60 ticks, a blink starts on average once per 10 checks,
     * which is about 600 ticks of idling.
     */
    private static final double BLINK_CHANCE              = 0.10;
    /**
     * Blindness length in ticks for the flower giver, 3 seconds.
     */
    private static final int BLIND_DURATION               = 60;
    /**
     * The spread counter advances only while rooted, idle or blinking. Every 100 of those ticks
     * one conversion is tried, and conversions stop for good once spreadCount reaches
     * MAX_SPREAD_BLOCKS.
     */
    private static final int SPREAD_INTERVAL              = 100;
    private static final int MAX_SPREAD_BLOCKS             = 20;
    /**
     * Random offsets fall between 1 and 1 + SPREAD_RADIUS = 6 blocks from the entity.
     */
    private static final int SPREAD_RADIUS                = 5;

    // Hitboxes: zero-size while rooted
    private static final EntityDimensions ROOTED_DIMS = EntityDimensions.fixed(0.0F, 0.0F).withEyeHeight(0.0F);
    /**
     * The active box is 1 block wide and 5 tall with eyes at 4.5, and scalable lets it follow the
     * entity's scale. The rooted box stays zero-sized.
     */
    private static final EntityDimensions ACTIVE_DIMS = EntityDimensions.scalable(1.0F, 5.0F).withEyeHeight(4.5F);

    // Runtime
    private int stateTimer = 0;
    /**
     * Idle-only counter toward the next blink roll. beginIdle resets it, so every return from a
     * blink waits a full interval again.
     */
    private int blinkCheckTimer = 0;
    /**
     * Neither this counter nor blinkCheckTimer is written to the save tag, so both restart from 0
     * after a reload.
     */
    private int spreadTimer = 0;
    /**
     * Total grass blocks converted by this entity. It is saved, so the cap of 20 holds across
     * reloads.
     */
    private int spreadCount = 0;
    /**
     * Set before teleporting, so the teleport-and-remove step in tickHereiam runs at most once per
     * hereiam phase; beginHereiam clears it.
     */
    private boolean teleportedPlayers = false;

    /**
     * UUID of the player who last handed over a flower; getFlowerGiver resolves it back to a
     * player in the same level.
     */
    @Nullable private UUID flowerGiverUUID = null;

    /**
     * Gives no experience and is marked persistent from construction, in line with the despawn
     * overrides below.
     */
    public IrisEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Zero movement speed, zero attack damage and full knockback resistance keep the entity still
     * and harmless through its attributes. The 10 health is the pool a player must empty to start
     * the jitter sequence.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    // Entity data
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The parent definitions are added first so the builder holds every accessor the
        // superclasses register, followed by this class's state.
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STATE_ROOTED);
    }

    public int getState() { return this.entityData.get(DATA_STATE); }

    /**
     * Every state change goes through here, so stateTimer always restarts at 0. Dimensions are
     * refreshed only when crossing the rooted boundary, since every other state shares
     * ACTIVE_DIMS. For example, idle to blink keeps the box, while rooted to emerge grows it from
     * zero to 1 by 5.
     */
    private void setState(int state) {
        int old = getState();
        this.entityData.set(DATA_STATE, state);
        this.stateTimer = 0;
        if ((old == STATE_ROOTED) != (state == STATE_ROOTED)) this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Reads the synced state, so client and server pick the same box once the value has
        // arrived.
        return this.getState() == STATE_ROOTED ? ROOTED_DIMS : ACTIVE_DIMS;
    }

    // Culling box grown by 10 blocks on every side so the tall model isn't culled early.
    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(10.0);
    }

    // Render from any distance.
    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        // Always true, so distance never hides the entity from the renderer.
        return true;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    /**
     * No goals are added, so all behaviour comes from the state machine in tick.
     */
    @Override protected void registerGoals() { /* no AI */ }

    /**
     * With no offspring and isFood returning false, the inherited breeding path has nothing to act
     * on.
     */
    @Nullable @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return null; }

    @Override public boolean isFood(ItemStack stack) { return false; }

    @Override public void setLastHurtByMob(@Nullable LivingEntity attacker) { super.setLastHurtByMob(attacker); }

    @Override public boolean displayFireAnimation() { return false; }

    /**
     * A hit that would bring health to 0 or below is turned into health 1 plus the start of
     * jitter, so damage never brings about a vanilla death. For example, at 10 health a 12-damage
     * hit gives -2, so health is set to 1 and jitter begins. Non-lethal hits simply subtract.
     */
    @Override
    protected void actuallyHurt(DamageSource damageSource, float damageAmount) {
        if (this.isInvulnerableTo(damageSource)) return;
        float newHealth = this.getHealth() - damageAmount;
        // The jitter check keeps a second lethal hit from restarting the sequence and its timer.
        if (newHealth <= 0.0F && getState() != STATE_JITTER) {
            this.setHealth(1.0F);
            beginJitter();
            return;
        }
        this.setHealth(newHealth);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is decided only on the server; on the client the hit is reported as not landing.
        if (this.level().isClientSide()) return false;

        // Kill command / generic kill removes Iris outright
        if (source.is(DamageTypes.GENERIC_KILL)) {
            // The removal checks come before any state test, so they work in every state, rooted
            // and jitter included, and skip the jitter sequence and its teleport.
            this.discard();
            return true;
        }
        // Damage that bypasses invulnerability (void, out of world) also removes Iris outright
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            this.discard();
            return true;
        }

        // Only idle and blink accept damage; the rooted, emerging, staring, jittering and hereiam
        // states all ignore it.
        int state = getState();
        if (state == STATE_ROOTED || state == STATE_EMERGE
                || state == STATE_STARE || state == STATE_JITTER
                || state == STATE_HEREIAM) return false;

        // Projectiles are refused even when a player shot them, and damage not traced to a player
        // is refused too, so only non-projectile player attacks reach the health logic.
        if (source.getDirectEntity() instanceof Projectile) return false;
        if (!(source.getEntity() instanceof Player)) return false;

        // The base hurt call applies the hurt cooldown and writes the health once through
        // actuallyHurt, which starts the jitter sequence on a lethal hit.
        return super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // While rooted, ordinary damage is blocked here as well as in hurt, and only the kill and
        // invulnerability-bypassing types get through. Outside the rooted state the inherited rule
        // applies.
        if (this.getState() == STATE_ROOTED) {
            // Generic kill / bypass damage types still go through when rooted
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(DamageTypes.GENERIC_KILL)) return false;
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    // Not targetable while rooted
    @Override public boolean isPickable() { return this.getState() != STATE_ROOTED; }
    /**
     * Together with isPickable, isPushable and canBeCollidedWith, this ties interaction to the
     * state: a rooted entity has a zero-size box and can't be selected, attacked, pushed or
     * collided with.
     */
    @Override public boolean isAttackable() { return this.getState() != STATE_ROOTED; }
    /**
     * Fire, freezing and drowning all leave it untouched.
     */
    @Override public boolean fireImmune() { return true; }
    @Override public boolean canFreeze() { return false; }
    // Never drowns in any fluid
    @Override public boolean canDrownInFluidType(FluidType type) { return false; }
    /**
     * Explosions skip this entity entirely.
     */
    @Override public boolean ignoreExplosion(Explosion explosion) { return true; }

    // Never despawns
    @Override public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
    /**
     * Combined with setPersistenceRequired, removeWhenFarAway and the empty checkDespawn, this
     * means natural despawning never removes the entity.
     */
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override public void checkDespawn() { /* intentionally empty */ }

    // No fall damage
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }

    @Override public boolean isPushable() { return this.getState() != STATE_ROOTED; }

    // Never show a nametag
    @Override public boolean shouldShowName() { return false; }
    @Override public boolean isCustomNameVisible() { return false; }

    // Solid collision only when not rooted
    @Override public boolean canBeCollidedWith() { return this.getState() != STATE_ROOTED; }

    /**
     * Replaces the whole movement step: velocity is cleared instead of applied, so pushes and
     * knockback don't move the entity.
     */
    @Override
    public void travel(Vec3 travelVector) { this.setDeltaMovement(Vec3.ZERO); }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // Delegates unchanged; the new entity starts rooted because of the synced default.
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // State, state timer and spread count are saved. flowerGiverUUID, teleportedPlayers and
        // the blink and spread counters are not.
        super.addAdditionalSaveData(tag);
        tag.putInt("IrisState", getState());
        tag.putInt("IrisStateTimer", stateTimer);
        tag.putInt("IrisSpreadCount", spreadCount);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // setState resets stateTimer, so the saved timer must be read after the state; reversing
        // the order would lose it. Loading a non-rooted state also refreshes dimensions, because
        // the entity starts out rooted.
        if (tag.contains("IrisState")) setState(tag.getInt("IrisState"));
        if (tag.contains("IrisStateTimer")) stateTimer = tag.getInt("IrisStateTimer");
        if (tag.contains("IrisSpreadCount")) spreadCount = tag.getInt("IrisSpreadCount");
    }

    // Flower offer
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The client reports success so the hand swings; the real decision is made on the server.
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        int state = getState();
        // Flowers are taken only while idle or blinking; in other states the interaction passes on
        // to default handling.
        if (state != STATE_IDLE && state != STATE_BLINK) return InteractionResult.PASS;

        ItemStack stack = player.getItemInHand(hand);
        if (!isAcceptedFlower(stack)) return InteractionResult.PASS;

        // Players in creative mode keep their flower.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        this.flowerGiverUUID = player.getUUID();
        acceptFlowerInstant(player);
        return InteractionResult.CONSUME;
    }

    /**
     * An empty stack is refused first. The two exclusions come before the tag test, so those items
     * are refused even if they also carry the flowers tag.
     */
    private boolean isAcceptedFlower(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Hazel's Blossom is never accepted here
        if (stack.is(ModItems.HAZELS_BLOSSOM.get())) return false;
        // Wither roses are refused
        if (stack.is(Items.WITHER_ROSE)) return false;
        return stack.is(ItemTags.FLOWERS);
    }

    /**
     * Blinds the giver, unlocks the lore entry, drops a reward and removes Iris.
     */
    private void acceptFlowerInstant(Player giver) {
        // Blindness lasts BLIND_DURATION ticks at amplifier 0, with no ambient flag and no
        // particles. The lore unlock reaches every eligible player on the server, not only the
        // giver.
        if (giver instanceof ServerPlayer sp) {
            sp.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, BLIND_DURATION, 0, false, false));
            // Unlock the iris lore entry
            unlockLoreForAllPlayers();
        }
        // Both sounds start on the same tick from this position, before the entity is removed.
        broadcastSound(ModSounds.IRIS_ACCEPT.get(), 1.0F, 1.0F);
        broadcastSound(ModSounds.IRIS_RETREAT.get(), 1.0F, 1.0F);
        // Drops and particles are placed at the current position, and then the entity is removed.
        dropRandomReward();
        spawnDespawnParticles();
        this.discard();
    }

    // Tick
    @Override
    public void tick() {
        // noPhysics and zero velocity are applied on both sides before the client return, so a
        // rooted entity neither collides nor drifts on either side.
        super.tick();
        if (getState() == STATE_ROOTED) {
            this.noPhysics = true;
            this.setDeltaMovement(Vec3.ZERO);
        } else {
            this.noPhysics = false;
        }
        if (this.level().isClientSide()) return;

        // The timer advances before dispatch, so a state begun this tick is first checked next
        // tick with stateTimer at 1. STATE_STARE has no case below, so in that state only the
        // timer and the facing update.
        stateTimer++;
        faceNearestPlayer();

        switch (getState()) {
            case STATE_ROOTED -> tickRooted();
            case STATE_EMERGE -> tickEmerge();
            case STATE_IDLE -> tickIdle();
            case STATE_BLINK -> tickBlink();
            case STATE_JITTER -> tickJitter();
            case STATE_HEREIAM -> tickHereiam();
        }
    }

    private void tickRooted() {
        tickBlockSpread();
        // findNearestPlayer skips dead, creative and spectator players, so only a survival or
        // adventure player within 8 blocks starts emergence.
        Player nearest = findNearestPlayer(EMERGE_TRIGGER_RANGE);
        if (nearest != null && nearest.distanceToSqr(this) <= EMERGE_TRIGGER_RANGE_SQ) beginEmerge();
    }

    private void beginEmerge() {
        setState(STATE_EMERGE);
        // A volume above 1 lets clients hear the sound from farther away.
        broadcastSound(ModSounds.IRIS_EMERGE.get(), 1.5F, 1.0F);
    }

    private void tickEmerge() {
        // Emergence lasts 30 counted ticks. After that the entity goes idle, where it can be
        // damaged and can take flowers.
        if (this.stateTimer >= EMERGE_DURATION) beginIdle();
    }

    private void beginIdle() {
        setState(STATE_IDLE);
        // Resetting here means every entry to idle, including the return from a blink, waits a
        // full 60 ticks before the next roll.
        blinkCheckTimer = 0;
    }

    private void tickIdle() {
        tickBlockSpread();
        blinkCheckTimer++;
        // For example, on the 60th idle tick the counter resets to 0 and a single 10% roll decides
        // whether a blink starts.
        if (blinkCheckTimer >= BLINK_CHECK_INTERVAL) {
            blinkCheckTimer = 0;
            if (random.nextDouble() < BLINK_CHANCE) beginBlink();
        }
    }

    private void beginBlink() {
        setState(STATE_BLINK);
    }

    private void tickBlink() {
        tickBlockSpread();
        // Spread keeps running during a blink, and after 6 ticks the entity returns to idle
        // through beginIdle.
        if (this.stateTimer >= BLINK_DURATION) beginIdle();
    }

    // Reward system
    private void dropRandomReward() {
        // Runs only on a server level; spawnAtLocation drops each stack as an item entity at the
        // entity's position.
        if (!(this.level() instanceof ServerLevel sl)) return;
        List<ItemStack> drops = pickRandomRewards();
        for (ItemStack drop : drops) {
            this.spawnAtLocation(drop);
        }
    }

    private List<ItemStack> pickRandomRewards() {
        List<ItemStack> result = new ArrayList<>();
        // One roll in 0..999 picks a tier: 5 values are legendary (0.5%), 35 rare (3.5%), 160
        // uncommon (16%), 400 common (40%) and 400 junk (40%). For example, a roll of 37 fails the
        // first test (37 >= 5) and lands in rare.
        int tierRoll = random.nextInt(1000);

        // Rarity tiers: 0-4 legendary, 5-39 rare, 40-199 uncommon, 200-599 common, 600+ junk
        if (tierRoll < 5) {
            result.addAll(rollLegendary());
        } else if (tierRoll < 40) {
            result.addAll(rollRare());
        } else if (tierRoll < 200) {
            result.addAll(rollUncommon());
        } else if (tierRoll < 600) {
            result.addAll(rollCommon());
        } else {
            result.addAll(rollJunk());
        }

        // 15% chance at 1 extra Hazel's Blossom
        if (random.nextInt(100) < 15) {
            result.add(new ItemStack(ModItems.HAZELS_BLOSSOM.get()));
        }
        return result;
    }

    private List<ItemStack> rollLegendary() {
        List<ItemStack> l = new ArrayList<>();
        // Ten equally likely outcomes, each about 0.05% of all flower rewards (10% of 0.5%). Case
        // 4 adds two stacks, so this tier can return more than one item.
        int r = random.nextInt(10);
        switch (r) {
            case 0 -> l.add(new ItemStack(Items.NETHERITE_INGOT, 2));
            case 1 -> l.add(new ItemStack(Items.ELYTRA));
            case 2 -> l.add(new ItemStack(Items.NETHERITE_SCRAP, 4));
            case 3 -> l.add(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE, 2));
            case 4 -> {
                l.add(new ItemStack(Items.NETHERITE_INGOT));
                l.add(new ItemStack(Items.DIAMOND, 8));
            }
            case 5 -> l.add(new ItemStack(Items.TOTEM_OF_UNDYING));
            case 6 -> l.add(new ItemStack(Items.NETHER_STAR));
            case 7 -> l.add(new ItemStack(Items.DRAGON_EGG));
            case 8 -> l.add(new ItemStack(Items.HEART_OF_THE_SEA));
            default -> l.add(new ItemStack(Items.BEACON));
        }
        return l;
    }

    private List<ItemStack> rollRare() {
        List<ItemStack> l = new ArrayList<>();
        // Fifteen outcomes, with the default branch covering 14; each is 3.5% / 15, about 0.23% of
        // all rewards.
        int r = random.nextInt(15);
        switch (r) {
            case 0 -> l.add(new ItemStack(Items.NETHERITE_SCRAP, 2));
            case 1 -> l.add(new ItemStack(Items.ANCIENT_DEBRIS, 2));
            case 2 -> l.add(new ItemStack(Items.DIAMOND, 6));
            case 3 -> l.add(new ItemStack(Items.EMERALD_BLOCK, 3));
            case 4 -> l.add(new ItemStack(Items.DIAMOND_BLOCK));
            case 5 -> l.add(new ItemStack(Items.GOLDEN_APPLE, 4));
            case 6 -> l.add(new ItemStack(Items.ENDER_PEARL, 8));
            case 7 -> l.add(new ItemStack(Items.BLAZE_ROD, 6));
            case 8 -> l.add(new ItemStack(Items.EXPERIENCE_BOTTLE, 16));
            case 9 -> l.add(new ItemStack(Items.NAUTILUS_SHELL, 3));
            case 10 -> l.add(new ItemStack(Items.SHULKER_SHELL, 4));
            case 11 -> l.add(new ItemStack(Items.END_CRYSTAL, 2));
            case 12 -> l.add(new ItemStack(Items.TRIDENT));
            case 13 -> l.add(new ItemStack(Items.ENCHANTED_BOOK));
            default -> l.add(new ItemStack(Items.GOLD_BLOCK, 4));
        }
        return l;
    }

    private List<ItemStack> rollUncommon() {
        List<ItemStack> l = new ArrayList<>();
        // Twenty-five outcomes, with the default branch covering 24; each is 16% / 25 = 0.64% of
        // all rewards.
        int r = random.nextInt(25);
        switch (r) {
            case 0 -> l.add(new ItemStack(Items.DIAMOND, 2));
            case 1 -> l.add(new ItemStack(Items.EMERALD, 8));
            case 2 -> l.add(new ItemStack(Items.GOLD_INGOT, 12));
            case 3 -> l.add(new ItemStack(Items.IRON_BLOCK, 3));
            case 4 -> l.add(new ItemStack(Items.LAPIS_BLOCK, 4));
            case 5 -> l.add(new ItemStack(Items.REDSTONE_BLOCK, 4));
            case 6 -> l.add(new ItemStack(Items.OBSIDIAN, 8));
            case 7 -> l.add(new ItemStack(Items.CRYING_OBSIDIAN, 4));
            case 8 -> l.add(new ItemStack(Items.ENDER_PEARL, 3));
            case 9 -> l.add(new ItemStack(Items.BLAZE_POWDER, 6));
            case 10 -> l.add(new ItemStack(Items.GHAST_TEAR, 2));
            case 11 -> l.add(new ItemStack(Items.PHANTOM_MEMBRANE, 4));
            case 12 -> l.add(new ItemStack(Items.SLIME_BLOCK, 6));
            case 13 -> l.add(new ItemStack(Items.HONEY_BLOCK, 4));
            case 14 -> l.add(new ItemStack(Items.GLOWSTONE, 6));
            case 15 -> l.add(new ItemStack(Items.SEA_LANTERN, 4));
            case 16 -> l.add(new ItemStack(Items.PRISMARINE_SHARD, 8));
            case 17 -> l.add(new ItemStack(Items.QUARTZ_BLOCK, 8));
            case 18 -> l.add(new ItemStack(Items.AMETHYST_SHARD, 12));
            case 19 -> l.add(new ItemStack(Items.COPPER_BLOCK, 8));
            case 20 -> l.add(new ItemStack(Items.NAME_TAG));
            case 21 -> l.add(new ItemStack(Items.SADDLE));
            case 22 -> l.add(new ItemStack(Items.BOOK, 6));
            case 23 -> l.add(new ItemStack(Items.GOLDEN_CARROT, 8));
            default -> l.add(new ItemStack(Items.EXPERIENCE_BOTTLE, 4));
        }
        return l;
    }

    private List<ItemStack> rollCommon() {
        List<ItemStack> l = new ArrayList<>();
        // Thirty outcomes, with the default branch covering 29; each is 40% / 30, about 1.33% of
        // all rewards.
        int r = random.nextInt(30);
        switch (r) {
            case 0 -> l.add(new ItemStack(Items.IRON_INGOT, 6));
            case 1 -> l.add(new ItemStack(Items.GOLD_INGOT, 4));
            case 2 -> l.add(new ItemStack(Items.COAL, 16));
            case 3 -> l.add(new ItemStack(Items.CHARCOAL, 12));
            case 4 -> l.add(new ItemStack(Items.LAPIS_LAZULI, 12));
            case 5 -> l.add(new ItemStack(Items.REDSTONE, 16));
            case 6 -> l.add(new ItemStack(Items.EMERALD, 2));
            case 7 -> l.add(new ItemStack(Items.QUARTZ, 8));
            case 8 -> l.add(new ItemStack(Items.GLOWSTONE_DUST, 8));
            case 9 -> l.add(new ItemStack(Items.GUNPOWDER, 8));
            case 10 -> l.add(new ItemStack(Items.STRING, 12));
            case 11 -> l.add(new ItemStack(Items.LEATHER, 8));
            case 12 -> l.add(new ItemStack(Items.BONE, 12));
            case 13 -> l.add(new ItemStack(Items.SPIDER_EYE, 6));
            case 14 -> l.add(new ItemStack(Items.ROTTEN_FLESH, 16));
            case 15 -> l.add(new ItemStack(Items.SLIME_BALL, 8));
            case 16 -> l.add(new ItemStack(Items.MAGMA_CREAM, 4));
            case 17 -> l.add(new ItemStack(Items.SUGAR, 8));
            case 18 -> l.add(new ItemStack(Items.EGG, 8));
            case 19 -> l.add(new ItemStack(Items.FEATHER, 12));
            case 20 -> l.add(new ItemStack(Items.APPLE, 8));
            case 21 -> l.add(new ItemStack(Items.BREAD, 12));
            case 22 -> l.add(new ItemStack(Items.COOKED_BEEF, 8));
            case 23 -> l.add(new ItemStack(Items.COOKED_CHICKEN, 8));
            case 24 -> l.add(new ItemStack(Items.COOKED_PORKCHOP, 8));
            case 25 -> l.add(new ItemStack(Items.CAKE));
            case 26 -> l.add(new ItemStack(Items.PUMPKIN_PIE, 6));
            case 27 -> l.add(new ItemStack(Items.HONEY_BOTTLE, 3));
            case 28 -> l.add(new ItemStack(Items.MILK_BUCKET));
            default -> l.add(new ItemStack(Items.ARROW, 32));
        }
        return l;
    }

    private List<ItemStack> rollJunk() {
        List<ItemStack> l = new ArrayList<>();
        // Thirty outcomes, with the default branch covering 29; each is also about 1.33% of all
        // rewards.
        int r = random.nextInt(30);
        switch (r) {
            case 0 -> l.add(new ItemStack(Items.DIRT, 32));
            case 1 -> l.add(new ItemStack(Items.COBBLESTONE, 32));
            case 2 -> l.add(new ItemStack(Items.OAK_LOG, 12));
            case 3 -> l.add(new ItemStack(Items.BIRCH_LOG, 12));
            case 4 -> l.add(new ItemStack(Items.SPRUCE_LOG, 12));
            case 5 -> l.add(new ItemStack(Items.SAND, 24));
            case 6 -> l.add(new ItemStack(Items.GRAVEL, 24));
            case 7 -> l.add(new ItemStack(Items.CLAY_BALL, 16));
            case 8 -> l.add(new ItemStack(Items.STICK, 32));
            case 9 -> l.add(new ItemStack(Items.WHEAT, 16));
            case 10 -> l.add(new ItemStack(Items.WHEAT_SEEDS, 16));
            case 11 -> l.add(new ItemStack(Items.CARROT, 12));
            case 12 -> l.add(new ItemStack(Items.POTATO, 12));
            case 13 -> l.add(new ItemStack(Items.BEETROOT_SEEDS, 8));
            case 14 -> l.add(new ItemStack(Items.MELON_SLICE, 12));
            case 15 -> l.add(new ItemStack(Items.PUMPKIN, 4));
            case 16 -> l.add(new ItemStack(Items.SUGAR_CANE, 12));
            case 17 -> l.add(new ItemStack(Items.KELP, 16));
            case 18 -> l.add(new ItemStack(Items.MOSS_BLOCK, 6));
            case 19 -> l.add(new ItemStack(Items.MUD, 12));
            case 20 -> l.add(new ItemStack(Items.PACKED_MUD, 8));
            case 21 -> l.add(new ItemStack(Items.NETHERRACK, 24));
            case 22 -> l.add(new ItemStack(Items.SOUL_SAND, 12));
            case 23 -> l.add(new ItemStack(Items.SOUL_SOIL, 12));
            case 24 -> l.add(new ItemStack(Items.END_STONE, 16));
            case 25 -> l.add(new ItemStack(Items.SNOWBALL, 16));
            case 26 -> l.add(new ItemStack(Items.ICE, 8));
            case 27 -> l.add(new ItemStack(Items.PAPER, 16));
            case 28 -> l.add(new ItemStack(Items.FLINT, 8));
            default -> l.add(new ItemStack(Items.BOWL, 8));
        }
        return l;
    }

    // Single basic reward pick
    private ItemStack pickRandomReward() {
        // Five equally likely single items, 20% each, with the default branch covering value 4.
        int r = random.nextInt(5);
        return switch (r) {
            case 0 -> new ItemStack(Items.DIAMOND);
            case 1 -> new ItemStack(Items.IRON_INGOT);
            case 2 -> new ItemStack(Items.GOLD_INGOT);
            case 3 -> new ItemStack(Items.COAL);
            default -> new ItemStack(ModItems.HAZELS_BLOSSOM.get());
        };
    }

    // Jitter + Hereiam
    private void beginJitter() {
        // actuallyHurt has already set health to 1. From here the invulnerable flag and the state
        // filter in hurt both keep further hits from landing during jitter and hereiam. The lore
        // entry is unlocked here as well as on flower acceptance.
        setState(STATE_JITTER);
        broadcastSound(ModSounds.IRIS_JITTER.get(), 1.5F, 1.0F);
        this.setInvulnerable(true);
        // Unlock the iris lore entry
        unlockLoreForAllPlayers();
    }

    private void tickJitter() {
        // 90 ticks in total with the current constants.
        int totalDuration = JITTER_WAIT_DURATION + JITTER_DURATION;
        if (this.stateTimer >= totalDuration) beginHereiam();
    }

    private void beginHereiam() {
        setState(STATE_HEREIAM);
        broadcastSound(ModSounds.IRIS_HEREIAM.get(), 2.0F, 1.0F);
        // Cleared so this hereiam phase can make its single teleport.
        this.teleportedPlayers = false;
    }

    private void tickHereiam() {
        if (this.teleportedPlayers) return;
        // After 40 ticks the flag is set first, then players are moved, particles are shown and
        // the entity is removed. The removal happens even if teleportNearbyPlayers returned early.
        if (this.stateTimer >= HEREIAM_DURATION) {
            this.teleportedPlayers = true;
            teleportNearbyPlayers();
            spawnDespawnParticles();
            this.discard();
        }
    }

    private void teleportNearbyPlayers() {
        // If the server or the target dimension is missing, nobody is moved, but the caller still
        // removes the entity.
        if (!(this.level() instanceof ServerLevel sl)) return;
        MinecraftServer server = sl.getServer();
        if (server == null) return;

        // Obsolete dimension must be loaded
        ServerLevel obsolete = server.getLevel(ObsoleteDimension.OBSOLETE_DIM);
        if (obsolete == null) return;

        // Takes alive, non-spectating players in a box 35 blocks larger than the hitbox on each
        // side. Creative players are included here, unlike in the facing and emergence searches.
        List<Player> nearbyPlayers = this.level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(HEREIAM_TELEPORT_RANGE),
                p -> p.isAlive() && !p.isSpectator());
        for (Player p : nearbyPlayers) {
            if (!(p instanceof ServerPlayer sp)) continue;

            // teleportTo(ServerLevel, ...) moves the player across dimensions
            double tx = sp.getX();
            // Fixed arrival height in the Obsolete dimension
            double ty = 110.0;
            // The horizontal position is kept, so a player at x = -17.3 arrives at the same x and
            // z at y 110. That block position becomes a chunk coordinate by flooring and shifting
            // by 4: -17.3 floors to -18, and -18 >> 4 = -2.
            double tz = sp.getZ();

            // Pre-load the target chunk
            obsolete.getChunk(
                Mth.floor(tx) >> 4,
                Mth.floor(tz) >> 4);

            // Rotation is kept, while velocity and fall distance are cleared so no momentum or
            // fall damage carries over from before the move.
            sp.teleportTo(obsolete, tx, ty, tz, sp.getYRot(), sp.getXRot());
            sp.setDeltaMovement(Vec3.ZERO);
            sp.fallDistance = 0.0F;
            // Marked as not on the ground, since the arrival point is used without checking for a
            // floor.
            sp.setOnGround(false);

            // Repeat the teleport two ticks later and apply the entry effects
            MinecraftServer finalServer = server;
            ServerPlayer finalSp = sp;
            // The task is stamped with the current tick count plus 2 and queued on the server.
            // When it runs, it moves the player to the same spot again, clears motion again and
            // applies the entry effects from ObsoleteSpawnHandler.
            finalServer.tell(new TickTask(
                finalServer.getTickCount() + 2, () -> {
                // A player who died in the gap gets neither the second teleport nor the effects.
                if (!finalSp.isAlive()) return;
                finalSp.teleportTo(obsolete, tx, 110.0, tz, finalSp.getYRot(), finalSp.getXRot());
                finalSp.setDeltaMovement(Vec3.ZERO);
                finalSp.fallDistance = 0.0F;
                ObsoleteSpawnHandler.giveEntryEffects(finalSp);
            }));
        }
    }

    // Block spread: turns nearby grass into empty space
    private void tickBlockSpread() {
        // The cap is checked before the timer, so once 20 blocks are converted the timer stops
        // advancing too.
        if (this.spreadCount >= MAX_SPREAD_BLOCKS) return;
        if (!(this.level() instanceof ServerLevel sl)) return;
        spreadTimer++;
        if (spreadTimer < SPREAD_INTERVAL) return;
        spreadTimer = 0;

        // Up to 10 random columns are tried per interval, and the first success returns, so at
        // most one block changes every 100 counted ticks.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Distance is 1 + [0, 1) * 5, so between 1 and 6 blocks; for example, a draw of 0.4
            // gives 3 blocks.
            double dist = 1.0 + random.nextDouble() * SPREAD_RADIUS;
            int x = (int) (this.getX() + Math.cos(angle) * dist);
            int z = (int) (this.getZ() + Math.sin(angle) * dist);
            int y = (int) this.getY();
            BlockPos pos = new BlockPos(x, y, z);
            // Scans from 2 above to 2 below the entity's block height and converts the highest
            // grass block that has air directly above it.
            for (int dy = 2; dy >= -2; dy--) {
                BlockPos check = pos.offset(0, dy, 0);
                BlockState state = sl.getBlockState(check);
                BlockState above = sl.getBlockState(check.above());
                if (state.is(Blocks.GRASS_BLOCK) && above.isAir()) {
                    // Flag 3 both notifies neighbouring blocks and sends the change to clients.
                    sl.setBlock(check, ModBlocks.EMPTYSPACE.get().defaultBlockState(), 3);
                    spreadCount++;
                    return;
                }
            }
        }
    }

    // Despawn VFX
    private void spawnDespawnParticles() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        for (int i = 0; i < 40; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = 0.5 + random.nextDouble() * 2.0;
            // Height is capped by the hitbox height, with a floor of 0.1 so that a zero-height
            // rooted box still spreads its particles slightly upward.
            double heightOffset = random.nextDouble() * Math.max(0.1, this.getBbHeight());
            // Count 1 with zero spread and zero speed places each particle exactly at its computed
            // point.
            sl.sendParticles(ModParticles.INVALID_SQUARE.get(),
                    this.getX() + Math.cos(angle) * dist, this.getY() + heightOffset,
                    this.getZ() + Math.sin(angle) * dist, 1, 0, 0, 0, 0);
        }
    }

    // Unlock the iris lore entry for every non-creative, non-spectator player
    private void unlockLoreForAllPlayers() {
        // Covers every player on the server's player list in any dimension, except those in
        // creative or spectator mode.
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (!sp.isCreative() && !sp.isSpectator()) {
                LoreBookEvents.unlock(sp, "iris");
            }
        }
    }

    // Helpers
    private void faceNearestPlayer() {
        // A rooted entity doesn't turn. The search keeps the closest alive, non-spectator,
        // non-creative player within 64 blocks, comparing squared distances against 64 * 64 =
        // 4096.
        if (getState() == STATE_ROOTED) return;
        Player target = null;
        double closestDistSq = FACE_PLAYER_RANGE * FACE_PLAYER_RANGE;
        for (Player p : this.level().players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            double distSq = p.distanceToSqr(this);
            if (distSq < closestDistSq) { closestDistSq = distSq; target = p; }
        }
        if (target == null) return;
        faceTarget(target);
    }

    private void faceTarget(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // atan2 gives the angle from +x toward +z, and subtracting 90 converts it to Minecraft
        // yaw, where 0 faces +z. A player straight toward +z gives atan2 = 90 degrees and so yaw
        // 0.
        float desiredYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(desiredYaw);
        // Setting the previous angles to the new ones stops the client from interpolating a turn
        // between the old and new rotation.
        this.yRotO = desiredYaw;
        this.setYHeadRot(desiredYaw);
        this.setYBodyRot(desiredYaw);
        // Pitch is held level.
        this.setXRot(0.0F);
        this.xRotO = 0.0F;
    }

    @Nullable
    private Player findNearestPlayer(double range) {
        Player closest = null;
        // Uses the same filter as faceNearestPlayer. The strict less-than means a player exactly
        // at the range is not returned, and null comes back when nobody qualifies.
        double closestDistSq = range * range;
        for (Player p : this.level().players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            double distSq = p.distanceToSqr(this);
            if (distSq < closestDistSq) { closestDistSq = distSq; closest = p; }
        }
        return closest;
    }

    @Nullable
    private Player getFlowerGiver() {
        // Searches this level's players one by one; returns null if no flower was given or the
        // giver isn't in this level.
        if (this.flowerGiverUUID == null) return null;
        for (Player p : this.level().players()) {
            if (p.getUUID().equals(this.flowerGiverUUID)) return p;
        }
        return null;
    }

    // Sound
    private void broadcastSound(SoundEvent sound, float volume, float pitch) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (sound == null) return;
        // One seed is drawn for the single shared packet, so every listener hears the same variant
        // of the sound.
        long seed = sl.getRandom().nextLong();
        ClientboundSoundPacket packet = new ClientboundSoundPacket(
                Holder.direct(sound), SoundSource.HOSTILE,
                this.getX(), this.getY(), this.getZ(), volume, pitch, seed);
        // Only players in this level within 128 blocks (16384 squared) receive the packet, and
        // those without a connection are skipped. HOSTILE routes the sound through each player's
        // hostile-creatures volume setting.
        for (ServerPlayer sp : sl.players()) {
            double distSq = sp.distanceToSqr(this);
            if (distSq > SOUND_BROADCAST_RANGE * SOUND_BROADCAST_RANGE) continue;
            if (sp.connection == null) continue;
            sp.connection.send(packet);
        }
    }

    // GeckoLib
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A transition length of 0 switches clips immediately. Each pass compares the current
        // clip's name with the one the state wants and resets and sets only on a mismatch, so
        // looping clips keep running and held clips stay on their last frame instead of
        // restarting.
        registrar.add(new AnimationController<>(this, "main_controller", 0, state -> {
            AnimationController<IrisEntity> ctrl = state.getController();
            int s = getState();
            RawAnimation desired = animFor(s);
            String desiredName = animNameFor(s);
            if (!isCurrentAnim(ctrl, desiredName)) {
                ctrl.forceAnimationReset();
                ctrl.setAnimation(desired);
            }
            return PlayState.CONTINUE;
        }));
    }

    private RawAnimation animFor(int state) {
        return switch (state) {
            case STATE_EMERGE -> ANIM_EMERGE;
            case STATE_IDLE -> ANIM_IDLE;
            case STATE_BLINK -> ANIM_BLINK;
            case STATE_STARE -> ANIM_STARE;
            case STATE_JITTER -> ANIM_JITTER;
            case STATE_HEREIAM -> ANIM_HEREIAM;
            default -> ANIM_ROOTED;
        };
    }

    /**
     * Must stay in step with the RawAnimation constants. A name that differs from its clip would
     * make isCurrentAnim fail on every pass and restart the clip continuously.
     */
    private String animNameFor(int state) {
        return switch (state) {
            case STATE_EMERGE -> "animation.iris.emerge";
            case STATE_IDLE -> "animation.iris.idle";
            case STATE_BLINK -> "animation.iris.blink";
            case STATE_STARE -> "animation.iris.stare";
            case STATE_JITTER -> "animation.iris.jitter";
            case STATE_HEREIAM -> "animation.iris.hereiam";
            default -> "animation.iris.rooted";
        };
    }

    private boolean isCurrentAnim(AnimationController<?> controller, String animName) {
        // Having no clip yet counts as a mismatch, so the first pass always sets one.
        if (controller.getCurrentAnimation() == null) return false;
        return controller.getCurrentAnimation().animation().name().equals(animName);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * No ambient, hurt or death sounds; all of this entity's audio goes through broadcastSound.
     */
    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound() { return null; }
}
