/*
 * Runs a GeckoLib-animated mob with two phases that share one set of synced flags. Untamed, she is
 * held in place, takes no ordinary damage, watches the nearest player, posts shifted chat lines on
 * a timer, may fire one jumpscare, and removes herself once every line is sent. Using the blossom
 * item tames her into an owner-bound companion that follows or wanders, fights hostile mobs with
 * sword swings, crit jumps, a bow and a shield, sleeps in beds at night, and can be healed with
 * poppies or dyed. Server-side tick logic and goals write the synced flags, and the client
 * animation controller reads them to choose an animation. A server-wide saved flag set on taming
 * makes later natural spawns discard themselves.
 */
package com.jalviren.array.entity;

import com.jalviren.array.entity.hostile.AtlasCreeperEntity;
import com.jalviren.array.entity.hostile.AtlasSkeletonEntity;
import com.jalviren.array.entity.hostile.AtlasZombieEntity;
import com.jalviren.array.entity.passive.AtlasCowEntity;
import com.jalviren.array.entity.passive.AtlasFakePlayerEntity;
import com.jalviren.array.entity.passive.AtlasHorseEntity;
import com.jalviren.array.entity.passive.AtlasPigEntity;
import com.jalviren.array.entity.passive.AtlasSheepEntity;
import com.jalviren.array.entity.passive.AtlasVillagerEntity;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.FakeTabListManager;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.HazelTamedSavedData;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Animal is the base class even though breeding and feeding are both turned off further down;
 * GeoEntity adds the controller registration and the instance cache that GeckoLib reads each
 * frame.
 */
public class HazelEntity extends Animal implements GeoEntity {

    /**
     * Per-entity animation state that GeckoLib keeps between frames; getAnimatableInstanceCache
     * hands back this same instance every time.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * thenLoop repeats until it is replaced, thenPlayAndHold stops on its last frame (bow pull,
     * hit, death), and thenPlay runs once. Each name here must match the string passed to
     * isCurrentAnim in animController, or the controller will set the animation again every frame.
     */
    private static final RawAnimation ANIM_IDLE               = RawAnimation.begin().thenLoop("animation.hazel.idle");
    private static final RawAnimation ANIM_FRIENDLY_IDLE      = RawAnimation.begin().thenLoop("animation.hazel.friendlyidle");
    private static final RawAnimation ANIM_FRIENDLY_WALK      = RawAnimation.begin().thenLoop("animation.hazel.friendlywalk");
    private static final RawAnimation ANIM_FRIENDLY_WALK_BOW  = RawAnimation.begin().thenLoop("animation.hazel.friendlywalkbow");
    private static final RawAnimation ANIM_FRIENDLY_BOW_PULL  = RawAnimation.begin().thenPlayAndHold("animation.hazel.friendlybowpull");
    private static final RawAnimation ANIM_FRIENDLY_BOW_SHOOT = RawAnimation.begin().thenPlay("animation.hazel.friendlybowshoot");
    private static final RawAnimation ANIM_FRIENDLY_IDLE_BOW  = RawAnimation.begin().thenLoop("animation.hazel.friendlyidlebow");
    private static final RawAnimation ANIM_FRIENDLY_SHIELD     = RawAnimation.begin().thenLoop("animation.hazel.friendlyshield");
    private static final RawAnimation ANIM_FRIENDLY_SIT         = RawAnimation.begin().thenLoop("animation.hazel.friendlysit");
    private static final RawAnimation ANIM_FRIENDLY_HIT         = RawAnimation.begin().thenPlayAndHold("animation.hazel.friendlyhit");
    private static final RawAnimation ANIM_FRIENDLY_SLEEP       = RawAnimation.begin().thenLoop("animation.hazel.friendlysleep");
    private static final RawAnimation ANIM_FRIENDLY_SLEEP_LEFT  = RawAnimation.begin().thenLoop("animation.hazel.friendlysleepleft");
    private static final RawAnimation ANIM_FRIENDLY_SLEEP_RIGHT = RawAnimation.begin().thenLoop("animation.hazel.friendlysleepright");
    private static final RawAnimation ANIM_FRIENDLY_DEATH = RawAnimation.begin().thenPlayAndHold("animation.hazel.friendlydeath");

    // ── Synced data ───────────────────────────────────────────────────────────────
    private static final EntityDataAccessor<Boolean> DATA_IS_VISIBLE =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Each defineId call takes the next id for HazelEntity, so the order of these declarations
     * fixes the wire ids that server and client must agree on. Every accessor also needs a default
     * in defineSynchedData before any get or set.
     */
    private static final EntityDataAccessor<Boolean> DATA_TAMED =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_BEHAVIOR =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ATTACKING =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SLEEPING =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_SLEEP_SIDE =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.INT);
    /**
     * Set only by die(); the client switches to the held death animation while the server counts
     * DEATH_ANIM_DURATION ticks before discarding her.
     */
    private static final EntityDataAccessor<Boolean> DATA_DYING =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.BOOLEAN);
    // 0=white(default), 1=orange, 2=magenta, 3=light_blue, 4=yellow, 5=lime,
    // 6=pink, 7=gray, 8=light_gray, 9=cyan, 10=purple, 11=blue, 12=brown, 13=green, 14=red, 15=black
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.INT);

    // Weapon mode: 0 = sword (melee), 1 = bow (ranged)
    private static final EntityDataAccessor<Integer> DATA_WEAPON_MODE =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.INT);
    // Shield: true while blocking
    private static final EntityDataAccessor<Boolean> DATA_SHIELDING =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.BOOLEAN);
    // Bow: true while pulling back the bow draw
    private static final EntityDataAccessor<Boolean> DATA_BOW_PULLING =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * True for BOW_SHOOT_TICKS ticks after the draw finishes; tickTamed releases the arrow partway
     * through this window.
     */
    private static final EntityDataAccessor<Boolean> DATA_BOW_SHOOTING =
            SynchedEntityData.defineId(HazelEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Defaults for a newly made entity: visible, untamed, following, awake, centred sleep side,
     * white, not dying, sword in hand, and no shield or bow pose. readAdditionalSaveData
     * overwrites the saved ones afterwards.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Visibility starts on. Only tickJumpscare, fireJumpscare and loading an untamed Hazel
        // whose jumpscare has been used change it afterwards.
        builder.define(DATA_IS_VISIBLE, true);
        builder.define(DATA_TAMED, false);
        builder.define(DATA_BEHAVIOR, BEHAVIOR_FOLLOW);
        builder.define(DATA_ATTACKING, false);
        builder.define(DATA_SLEEPING, false);
        builder.define(DATA_SLEEP_SIDE, SLEEP_SIDE_CENTER);
        builder.define(DATA_COLOR, COLOR_WHITE);
        builder.define(DATA_DYING, false);
        builder.define(DATA_WEAPON_MODE, WEAPON_SWORD);
        builder.define(DATA_SHIELDING, false);
        builder.define(DATA_BOW_PULLING, false);
        builder.define(DATA_BOW_SHOOTING, false);
    }

    // ── Synced getters/setters ────────────────────────────────────────────────────


    public boolean isDying() {
        return this.entityData.get(DATA_DYING);
    }

    private void setDying(boolean v) {
        this.entityData.set(DATA_DYING, v);
    }

    /**
     * Reads the synced visibility flag. Only setVisible writes it, so the server decides when she
     * appears or vanishes and the client only follows that value.
     */
    public boolean isVisibleForRenderer() {
        return this.entityData.get(DATA_IS_VISIBLE);
    }

    private void setVisible(boolean value) {
        this.entityData.set(DATA_IS_VISIBLE, value);
    }

    public boolean isTamedByPlayer() {
        return this.entityData.get(DATA_TAMED);
    }

    private void setTamedByPlayer(boolean v) {
        this.entityData.set(DATA_TAMED, v);
    }

    /**
     * Holds one of BEHAVIOR_FOLLOW, BEHAVIOR_WANDER or BEHAVIOR_SIT; the follow, wander, bed and
     * melee goals each check this value before they start.
     */
    public int getBehavior() {
        return this.entityData.get(DATA_BEHAVIOR);
    }

    private void setBehavior(int b) {
        this.entityData.set(DATA_BEHAVIOR, b);
    }

    public boolean isAttacking() {
        return this.entityData.get(DATA_ATTACKING);
    }

    private void setAttacking(boolean v) {
        this.entityData.set(DATA_ATTACKING, v);
    }

    public boolean isSleepingInBed() {
        return this.entityData.get(DATA_SLEEPING);
    }

    private void setSleepingInBed(boolean v) {
        this.entityData.set(DATA_SLEEPING, v);
    }

    /**
     * SLEEP_SIDE_CENTER while awake; tryGoToBed sets left or right, and wakeFromBed puts it back
     * to centre.
     */
    public int getSleepSide() {
        return this.entityData.get(DATA_SLEEP_SIDE);
    }

    private void setSleepSide(int s) {
        this.entityData.set(DATA_SLEEP_SIDE, s);
    }

    public int getColorVariant() {
        return this.entityData.get(DATA_COLOR);
    }

    /**
     * Stores whatever int it is given without checking the range; mobInteract only passes values
     * 0–15 from getDyeColorFromStack, and load restores the saved value.
     */
    public void setColorVariant(int c) {
        this.entityData.set(DATA_COLOR, c);
    }

    /**
     * Holds WEAPON_SWORD or WEAPON_BOW. The melee goal, endShield and the end of a bow shot switch
     * it, beginShield forces it to sword, and the client picks the walk and idle variants from it.
     */
    public int getWeaponMode() { return this.entityData.get(DATA_WEAPON_MODE); }
    private void setWeaponMode(int m) { this.entityData.set(DATA_WEAPON_MODE, m); }

    public boolean isShielding() { return this.entityData.get(DATA_SHIELDING); }
    private void setShielding(boolean v) { this.entityData.set(DATA_SHIELDING, v); }

    public boolean isBowPulling() { return this.entityData.get(DATA_BOW_PULLING); }
    private void setBowPulling(boolean v) { this.entityData.set(DATA_BOW_PULLING, v); }

    public boolean isBowShooting() { return this.entityData.get(DATA_BOW_SHOOTING); }
    private void setBowShooting(boolean v) { this.entityData.set(DATA_BOW_SHOOTING, v); }

    // Weapon mode: 0=sword (melee/shield), 1=bow (ranged)
    public static final int WEAPON_SWORD = 0;
    /**
     * These ints are stored in DATA_WEAPON_MODE and in the HazelWeaponMode NBT key, so changing a
     * value breaks saved entities and the match in animController.
     */
    public static final int WEAPON_BOW   = 1;

    // Behavior states
    public static final int BEHAVIOR_FOLLOW = 0;
    /**
     * Shift-right-click toggles between sit and wander, and a plain right-click toggles between
     * follow and wander; sit is only left by one of those clicks.
     */
    public static final int BEHAVIOR_WANDER = 1;
    public static final int BEHAVIOR_SIT    = 2;

    // Sleep side values — client animation controller reads this
    public static final int SLEEP_SIDE_CENTER = 0;
    /**
     * Chosen once by determineSleepSide when she lies down; any value other than left or right
     * plays the centred sleep animation.
     */
    public static final int SLEEP_SIDE_LEFT   = 1;
    public static final int SLEEP_SIDE_RIGHT  = 2;

    // Color variant values (matches Minecraft dye names)
    public static final int COLOR_WHITE = 0, COLOR_ORANGE = 1, COLOR_MAGENTA = 2,
            COLOR_LIGHT_BLUE = 3, COLOR_YELLOW = 4, COLOR_LIME = 5,
            COLOR_PINK = 6, COLOR_GRAY = 7, COLOR_LIGHT_GRAY = 8,
            COLOR_CYAN = 9, COLOR_PURPLE = 10, COLOR_BLUE = 11,
            COLOR_BROWN = 12, COLOR_GREEN = 13, COLOR_RED = 14, COLOR_BLACK = 15;

    // ── Constants ─────────────────────────────────────────────────────────────────
    private static final int FIRST_MESSAGE_DELAY      = 400;
    /**
     * With FIRST_MESSAGE_DELAY also 400, the seven lines go out at 400, 800, … 2800 ticks of
     * messaging, and the despawn count of DESPAWN_DELAY then ends her at about 3000 ticks.
     */
    private static final int MESSAGE_INTERVAL         = 400;
    private static final int DESPAWN_DELAY            = 200;
    /**
     * Counted in tickJumpscare; once it is reached she is hidden again, but the jumpscare stays
     * spent.
     */
    private static final int JUMPSCARE_DURATION       = 30;    // ticks (1.5 seconds) visible
    private static final float JUMPSCARE_RANGE        = 5.0f;
    /**
     * Twenty ticks a second for sixty seconds; tickJumpscare divides aliveTicks by this to pick a
     * row of the chance table.
     */
    private static final int TICKS_PER_MINUTE         = 1200;
    private static final float TAMED_MAX_HEALTH       = 250.0f;
    /**
     * Replaces the 0.0 movement speed from createAttributes. Navigation speed factors multiply
     * this value, which is why the bow walk speed is divided by it.
     */
    private static final double TAMED_SPEED           = 0.33;
    private static final float TAMED_ATTACK_DAMAGE    = 7.0f;
    private static final float TAMED_CRIT_DAMAGE      = 12.0f;
    /**
     * Rolled in performAttack each time a grounded swing is allowed, before the normal swing.
     */
    private static final double TAMED_CRIT_CHANCE     = 0.4;
    private static final double TAMED_CRIT_JUMP_Y     = 0.42;
    /**
     * Longest time the crit jump can last before it is forced to land and resolve, even if she
     * never touches ground.
     */
    private static final int TAMED_CRIT_TICKS         = 14;
    private static final int TAMED_ATTACK_COOLDOWN    = 14;
    private static final int ATTACK_ANIM_TICKS        = 12;
    private static final float HEAL_PER_POPPY         = 20.0f;
    /**
     * The jump can start from up to TAMED_CRIT_JUMP_RANGE away, but the crit damage only lands if
     * the target is within this swing range when the jump ends.
     */
    private static final double TAMED_SWING_RANGE     = 3.0;
    private static final double TAMED_CRIT_JUMP_RANGE = 5.0;

    // ── Ranged combat ─────────────────────────────────────────────────────────────
    private static final double BOW_MIN_RANGE        = 6.0;
    private static final double BOW_MAX_RANGE        = 24.0;
    /**
     * Passed to moveTo as BOW_WALK_SPEED / TAMED_SPEED, about 0.606, so that multiplying by the
     * 0.33 movement attribute gives an effective 0.2.
     */
    private static final double BOW_WALK_SPEED       = 0.2;   // slow walk while holding bow
    private static final int BOW_PULL_TICKS          = 30;   // ticks to hold draw (~1.5s)
    private static final int BOW_SHOOT_TICKS         = 8;    // ticks for shoot anim
    private static final int BOW_COOLDOWN_TICKS      = 50;   // cooldown between shots
    private static final float BOW_DAMAGE            = 4.0f;
    /**
     * 4.0 × 1.2 gives a base damage of 4.8 on a crit arrow; vanilla arrow damage is then worked
     * out from that base and the arrow's speed.
     */
    private static final float BOW_CRIT_MULT         = 1.2f; // 120% damage on crits
    private static final double BOW_CRIT_CHANCE      = 0.2;  // 20% crit chance
    private static final float ARROW_VELOCITY        = 2.5f;
    private static final float ARROW_INACCURACY      = 0.5f;  // good aim
    /**
     * Checked once per melee-goal tick while she holds a sword against a target beyond
     * BOW_MIN_RANGE with the bow off cooldown; at 25% the switch most often happens within four
     * ticks.
     */
    private static final double BOW_SWITCH_CHANCE    = 0.25; // roll each tick to switch to bow when applicable

    // ── Shield & perfect block ─────────────────────────────────────────────────────
    private static final int SHIELD_DURATION         = 100;  // ticks (~5s) shield lasts after 3 hits
    /**
     * Unlike SHIELD_DURATION, this window ends on its own count whether or not a target exists.
     */
    private static final int SHIELD_PERFECT_WINDOW   = 16;   // ticks a perfect block holds the shield up
    private static final int HITS_BEFORE_SHIELD      = 3;    // hits needed to trigger shield
    /**
     * Counted only while recentHitCount is above zero; each hit in hurt() resets it, so three hits
     * at most 99 ticks apart raise the shield.
     */
    private static final int HIT_MEMORY_TICKS        = 100;  // hits decay after this many ticks untouched

    // ── State ─────────────────────────────────────────────────────────────────────
    private int messageTicks   = 0;
    /**
     * Index into MESSAGES of the next line to send; it reaches MESSAGES.length after the last one.
     */
    private int messageIndex   = 0;
    private boolean messagesStarted = false;
    private boolean allMessagesSent = false;
    /**
     * Counts only after allMessagesSent; reaching DESPAWN_DELAY sends the leave message and
     * discards her.
     */
    private int despawnTicks   = 0;
    /**
     * Counts server ticks while she is alive and not dying, and is saved to NBT, so jumpscare odds
     * carry on across reloads.
     */
    private int aliveTicks     = 0;
    private boolean jumpscareActive  = false;
    private int jumpscareTicks       = 0;
    private boolean jumpscareUsed    = false;
    /**
     * Saved to NBT so that reloading a chunk does not announce the same entity again.
     */
    private boolean sentJoinMessage  = false;

    /**
     * Set on taming and saved; only the player with this UUID can interact once she is tamed, and
     * getOwner resolves it among online players.
     */
    @Nullable private UUID ownerUUID = null;

    // Combat
    private int attackAnimTicks  = 0;
    /**
     * Ticks before the next swing or crit jump may start; set after every swing and every crit
     * landing.
     */
    private int attackCooldown   = 0;
    private int critJumpTicks    = 0;
    private boolean critHit      = false;
    /**
     * True from startCritJump until landing; while set, performAttack refuses new attacks and the
     * bow draw is not started.
     */
    private boolean inCritJump   = false;

    // Bed Hazel is currently sleeping in
    @Nullable private BlockPos sleepingBedPos = null;

    // Death animation
    private boolean deathAnimStarted = false;
    /**
     * Counts up to DEATH_ANIM_DURATION in tick(); not saved, so a reload resets it.
     */
    private int deathAnimTicks       = 0;

    // Ranged combat state
    private int bowCooldown      = 0;
    private int bowPullTimer     = 0;
    private int bowShootTimer    = 0;
    /**
     * Makes sure each shoot animation releases at most one arrow even though the shooting branch
     * runs for several ticks.
     */
    private boolean bowShotFired = false; // set once the arrow of the current shot is fired

    // Shield & perfect block
    private int shieldTimer         = 0;  // counts ticks of active shield
    /**
     * Reset to zero when the shield starts, when the memory timer runs out, and when either shield
     * stance ends.
     */
    private int recentHitCount      = 0;  // hits since last shield
    private int hitMemoryTimer      = 0;  // ticks since last hit — wipes hit count
    // Set while a perfect block against a projectile briefly holds the shield up.
    boolean perfectBlockActive      = false;
    /**
     * Both perfect-block fields are package-private because HazelMeleeAttackGoal reads
     * perfectBlockActive to hold her still while the window runs.
     */
    int perfectBlockTimer           = 0;

    /**
     * Set by any damage hurt() lets through; the next poppy that brings her from below full to
     * full health broadcasts the heal message and clears it.
     */
    private boolean tookDamageSinceFullHeal = false;

    /**
     * Refreshed every living server tick by findNearestPlayer; null when no living, non-spectator
     * player is within 128 blocks.
     */
    @Nullable private Player trackedPlayer = null;

    // ── Constructor ───────────────────────────────────────────────────────────────
    public HazelEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
        // No experience is dropped, and die() also skips the vanilla drop path.
        this.xpReward = 0;
        // Marks her persistent so the vanilla despawn rules keep her; removal happens only through
        // her own discard calls.
        this.setPersistenceRequired();
    }

    // ── Attributes ────────────────────────────────────────────────────────────────
    public static AttributeSupplier.Builder createAttributes() {
        // Movement speed 0 and attack damage 0 are the untamed values; applyTamedAttributes
        // replaces health, speed and damage on taming and on load. Follow range 12 matches the
        // target goal's search distance.
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 12.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0);
    }

    // ── Navigation ────────────────────────────────────────────────────────────────
    @Override
    protected PathNavigation createNavigation(Level level) {
        // Floating lets paths cross water; door opening and passing let follow, wander and bed
        // paths go through doorways.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    // ── Breeding ──────────────────────────────────────────────────────────────────
    @Nullable @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        // Returning null means no child is ever produced, even if breeding were started some other
        // way.
        return null;
    }


    // ── Cannot feed Hazel normally ─────────────────────────────────────────────────
    @Override
    public boolean isFood(ItemStack stack) {
        // No item counts as food, so vanilla feeding and breeding on right-click never trigger and
        // mobInteract handles every item itself.
        return false;
    }

    // ── Join announcement ─────────────────────────────────────────────────────────
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // The announcement and tab entry are server-side effects, so the client copy stops here.
        if (this.level().isClientSide()) return;
        // Untamed only: a tamed Hazel coming back from a save keeps her tab entry below instead of
        // announcing a join.
        if (!sentJoinMessage && !isTamedByPlayer()) {
            broadcastJoinMessage();
        }
        // If tamed via any path (loading from save, /summon, etc.), ensure tab entry exists
        if (isTamedByPlayer() && this.level() instanceof ServerLevel sl) {
            // Removing first lets repeated adds of the same UUID, for example on chunk reloads,
            // leave one entry.
            FakeTabListManager.removeEntry(sl, FakeTabListManager.HAZEL_TAB_UUID); // clear stale if any
            FakeTabListManager.addEntryDirect(sl, FakeTabListManager.HAZEL_TAB_UUID, "Hazel");
        }
    }

    // ── Dimensions — smaller hitbox while sleeping ──────────────────────────────
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // SLEEPING_DIMS is 1.0 × 1.0 with eye height 0.5; STANDING_DIMS is 0.6 × 1.8 with eye
        // height 1.62.
        return isSleepingInBed() ? SLEEPING_DIMS : STANDING_DIMS;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // The size depends on DATA_SLEEPING, so any change to that value must rebuild the bounding
        // box or the hitbox stays at the old size.
        super.onSyncedDataUpdated(key);
        // Refresh the hitbox whenever the sleeping state changes.
        if (DATA_SLEEPING.equals(key)) {
            this.refreshDimensions();
        }
    }

    // ── AI Goals ──────────────────────────────────────────────────────────────────
    @Override
    protected void registerGoals() {
        // HazelBehaviorGoal holds the MOVE flag at top priority while untamed, which keeps every
        // other MOVE goal from running; after taming it gives way and the numbered order sets
        // which goal wins.
        this.goalSelector.addGoal(0, new HazelBehaviorGoal(this));
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new HazelMeleeAttackGoal(this));
        this.goalSelector.addGoal(2, new HazelFollowOwnerGoal(this));
        this.goalSelector.addGoal(3, new HazelFindBedGoal(this));
        this.goalSelector.addGoal(4, new HazelWanderGoal(this));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        // The predicate rechecks taming on each search, so an untamed Hazel never picks a target;
        // mustSee is true and mustReach is false, within 12 blocks.
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(
                this, LivingEntity.class, 12, true, false,
                e -> isTamedByPlayer() && isValidTarget(e)));
    }

    // ── Valid attack target check ──────────────────────────────────────────────────
    /**
     * Hazel attacks hostile mobs (Enemy), except players, creepers
     * and the mod's own entities.
     */
    public boolean isValidTarget(LivingEntity entity) {
        // Rules out dead, removed, self and player entities first; then each mod entity listed
        // below is excluded by class.
        if (entity == null || !entity.isAlive() || entity.isRemoved()) return false;
        if (entity == this) return false;
        if (entity instanceof Player) return false;
        // Creepers: explicitly forbidden
        if (entity instanceof Creeper) return false;
        // Hazel herself and her jumpscare entity — completely untouchable
        if (entity instanceof HazelEntity) return false;
        if (entity instanceof HazelJumpscareEntity) return false;
        if (entity instanceof ConvexEntity) return false;
        if (entity instanceof AtlasEntity) return false;
        if (entity instanceof AtlasStalkerEntity) return false;
        if (entity instanceof AtlasFakePlayerEntity) return false;
        if (entity instanceof AtlasZombieEntity) return false;
        if (entity instanceof AtlasSkeletonEntity) return false;
        if (entity instanceof AtlasCreeperEntity) return false;
        if (entity instanceof AtlasCowEntity) return false;
        if (entity instanceof AtlasHorseEntity) return false;
        if (entity instanceof AtlasPigEntity) return false;
        if (entity instanceof AtlasSheepEntity) return false;
        if (entity instanceof AtlasVillagerEntity) return false;
        if (entity instanceof BroadcastEntity) return false;
        if (entity instanceof FrequencyEntity) return false;
        if (entity instanceof AnskyEntity) return false;
        if (entity instanceof StellanEntity) return false;
        if (entity instanceof StaticEntity) return false;
        if (entity instanceof GalgalimEntity) return false;
        if (entity instanceof NearbyEntity) return false;
        if (entity instanceof VexorathEntity) return false;
        if (entity instanceof ZeroBZeroEntity) return false;
        if (entity instanceof ShadowEntity) return false;

        // Only Enemy instances pass, so passive mobs are never targets and Creeper needs its own
        // exclusion above because it is an Enemy.
        return entity instanceof Enemy;
    }

    // ── No fall damage ─────────────────────────────────────────────────────────────
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Falls never hurt her, which matters for the crit jump and the teleports in follow and
        // jumpscare.
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    // ── No freezing ──────────────────────────────────────────────────────────────
    public boolean canFreeze() {
        return false;
    }

    // ── Take damage ──────────────────────────────────────────────────────────────
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Once the death animation has started, every further hit is refused, including void and
        // kill damage.
        if (deathAnimStarted) return false;
        // Only void and kill commands bypass protection — all other damage handled below.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypes.GENERIC_KILL)) {

            // This branch runs for every damage type that bypasses invulnerability and for the
            // kill command, untamed or tamed.
            level().playSound(null, blockPosition(),
                    SoundEvents.PLAYER_HURT, SoundSource.NEUTRAL, 1.0f, 1.0f);
            // An untamed Hazel is removed at once with a leave message; a tamed one goes through
            // die() so the death animation and tamed-flag clearing run.
            if (!isTamedByPlayer()) {
                // Body destroyed — she's gone
                if (level() instanceof ServerLevel sl) {
                    broadcastLeaveMessage();
                    FakeTabListManager.removeEntry(sl, FakeTabListManager.HAZEL_TAB_UUID);
                }
                discard();
                return true;
            }
            // Tamed Hazel: void/kill = instant death (skip invulnerability)
            die(source);
            return true;
        }
        // Environment hazards — she completely ignores all of these
        if (source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.IN_FIRE)
                || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.LAVA)
                || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypes.FREEZE)
                || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.DRY_OUT)
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_FREEZING)
                || source.is(DamageTypeTags.IS_DROWNING)) {
            // Returning false here means none of these sources reduce health or count toward the
            // shield trigger.
            return false;
        }
        // Untamed Hazel takes no damage; players can never hurt her
        if (!isTamedByPlayer()) return false;
        // getEntity is the attacker behind the damage, so arrows a player shoots are ignored as
        // well as direct hits.
        if (source.getEntity() instanceof Player) return false;
        if (!isTamedByPlayer()) return false;
        if (source.getEntity() instanceof Player) return false;

        // ── Shield blocks any hit ─────────────────────────────────────────────────
        if (isShielding()) {
            // While the shield is up, any hit that gets this far is absorbed with a block sound,
            // so it neither damages her nor adds to the hit count.
            level().playSound(null, blockPosition(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.NEUTRAL, 1.0f, 1.0f);
            return false;
        }

        // ── Perfect block window: projectile hit ──────────────────────────────────
        if (source.getDirectEntity() instanceof Projectile
                && !isShielding()
                && !perfectBlockActive
                && random.nextFloat() < 0.30f) {
            // A projectile hit that passes the 30% roll is fully absorbed and opens the
            // perfect-block window.
            beginPerfectBlock();
            return false;
        }

        // Track hit count for shield trigger
        recentHitCount++;
        // Example: hits at ticks 0, 40 and 90 reach three, so the third starts the shield but
        // still deals its own damage below; only later hits are blocked.
        hitMemoryTimer = 0;
        if (recentHitCount >= HITS_BEFORE_SHIELD && !isShielding()) {
            recentHitCount = 0;
            beginShield();
        }

        // Damage goes through vanilla processing only after every guard above has passed; the hurt
        // sound and the heal-message flag follow only if it landed.
        boolean result = super.hurt(source, amount);
        if (result) {
            tookDamageSinceFullHeal = true;
            level().playSound(null, blockPosition(),
                    SoundEvents.PLAYER_HURT, SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
        // If THIS hit dropped her to 0, intercept before the engine removes her.
        if (result && getHealth() <= 0 && !deathAnimStarted) {
            setHealth(1.0f); // prevent engine-level removal this tick
            die(source);
        }
        return result;
    }

    // ── Never despawn by distance ─────────────────────────────────────────────────
    public void checkDespawn() {
        // Intentionally empty — no distance-based despawn ever.
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Returning true keeps her saved with the chunk under the vanilla persistence rules.
        return true;
    }

    /** Never remove Hazel due to being far from players. */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Returning false leaves her loaded however far the nearest player is.
        return false;
    }

    // ── Death ─────────────────────────────────────────────────────────────────────
    @Override
    public void die(DamageSource source) {
        // Guard and flag together make die() run once however many times it is called.
        if (deathAnimStarted) return; // already dying
        deathAnimStarted = true;
        deathAnimTicks   = 0;
        setDying(true);
        // Flags her invulnerable so vanilla hurt handling ignores her from here on.
        setInvulnerable(true); // block any further hurt() calls

        // Stop all movement immediately
        getNavigation().stop();
        // Clearing the target and attack flag stops the melee goal on its next check and drops the
        // hit pose on the client.
        setTarget(null);
        setAttacking(false);
        setSleepingInBed(false);

        // super.die is never called, so the vanilla death handling is skipped; the NeoForge death
        // event is posted directly so listeners still see her death.
        net.neoforged.neoforge.common.CommonHooks.onLivingDeath(this, source);

        if (isTamedByPlayer() && this.level() instanceof ServerLevel sl) {
            // Clearing the server-wide flag lifts the block in finalizeSpawn, so natural spawns
            // are allowed again.
            HazelTamedSavedData.clearTamed(sl.getServer());
        }
    }

    @Override
    protected void tickDeath() {
        // Suppresses the vanilla death handling; tick() removes her after the death animation.
    }

    // ── Spawn restriction + spawn position correction ─────────────────────────────
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // ── Tamed guarantee ───────────────────────────────────────────────────────
        // Once Hazel has been tamed on this server, block any other spawn.
        // COMMAND/EGG always go through.
        boolean isCommandOrEgg = spawnType == MobSpawnType.COMMAND
                || spawnType == MobSpawnType.SPAWN_EGG;
        // Only natural and other non-command spawns are blocked once any Hazel has been tamed on
        // this server.
        if (!isCommandOrEgg) {
            // discard() is followed by returning without calling super, so none of the normal
            // spawn finishing runs for a removed entity.
            if (level.getLevel() instanceof ServerLevel sl
                    && HazelTamedSavedData.hasBeenTamed(sl.getServer())) {
                this.discard();
                return spawnData;
            }
        }

        // Position corrections only apply to non-command spawns; commands and eggs keep the exact
        // requested spot.
        if (!isCommandOrEgg) {
            BlockPos pos = this.blockPosition();

            // ── Correct spawn position ────────────────────────────────────────────
            // getHeight(MOTION_BLOCKING_NO_LEAVES) returns the Y of the first free block
            // above the topmost solid surface. If the entity spawned significantly above
            // that point (i.e. floating mid-air), teleport it down to the surface.
            int surfaceY = level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    pos.getX(), pos.getZ());
            // Example: spawn at y 90 over a surface height of 70 is above 71, so she is moved to
            // the block centre at y 70.
            if (pos.getY() > surfaceY + 1) {
                this.setPos(pos.getX() + 0.5, surfaceY, pos.getZ() + 0.5);
            }

            // ── Too far below the surface ─────────────────────────────────────────
            if (pos.getY() < surfaceY - 4) {
                // Spawn point is deep underground — don't spawn
                this.discard();
                // The depth check uses pos, captured before any move. A y 90 spawn moved down
                // still passes, while a spawn at y 60 under a surface of 70 is below 66 and is
                // discarded.
                return spawnData;
            }
        }

        // Only spawns that survived both checks reach the vanilla spawn finishing.
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    // ── NBT ───────────────────────────────────────────────────────────────────────
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Combat, bow, shield and death timers are not written, so they restart at zero after a
        // reload.
        super.addAdditionalSaveData(tag);
        tag.putInt("HazelMessageTicks",  messageTicks);
        tag.putInt("HazelMessageIndex",  messageIndex);
        tag.putBoolean("HazelMsgStarted", messagesStarted);
        tag.putBoolean("HazelAllSent",    allMessagesSent);
        tag.putInt("HazelDespawnTicks",  despawnTicks);
        tag.putInt("HazelAliveTicks",    aliveTicks);
        tag.putBoolean("HazelJsUsed",    jumpscareUsed);
        tag.putBoolean("HazelSentJoin",  sentJoinMessage);
        tag.putInt("HazelWeaponMode",    getWeaponMode());
        tag.putBoolean("HazelTamed",     isTamedByPlayer());
        tag.putInt("HazelBehavior",      getBehavior());
        // The owner key is written only once she has one, and load checks hasUUID before reading
        // it.
        if (ownerUUID != null) tag.putUUID("HazelOwner", ownerUUID);
        tag.putBoolean("HazelSleeping",  isSleepingInBed());
        tag.putInt("HazelSleepSide",     getSleepSide());
        tag.putInt("HazelColor",         getColorVariant());
        tag.putBoolean("HazelTookDmg",   tookDamageSinceFullHeal);
        // The three bed keys are written together, so load reads all three when it finds the X
        // key.
        if (sleepingBedPos != null) {
            tag.putInt("HazelBedX", sleepingBedPos.getX());
            tag.putInt("HazelBedY", sleepingBedPos.getY());
            tag.putInt("HazelBedZ", sleepingBedPos.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Each key is read only if present, so tags without some keys leave those fields at their
        // starting values. After reading, a tamed Hazel gets the tamed attributes back, an untamed
        // one whose jumpscare was used is hidden, and the box is resized.
        super.readAdditionalSaveData(tag);
        if (tag.contains("HazelMessageTicks")) messageTicks   = tag.getInt("HazelMessageTicks");
        if (tag.contains("HazelMessageIndex")) messageIndex   = tag.getInt("HazelMessageIndex");
        if (tag.contains("HazelMsgStarted"))   messagesStarted = tag.getBoolean("HazelMsgStarted");
        if (tag.contains("HazelWeaponMode"))    setWeaponMode(tag.getInt("HazelWeaponMode"));
        if (tag.contains("HazelAllSent"))       allMessagesSent = tag.getBoolean("HazelAllSent");
        if (tag.contains("HazelDespawnTicks"))  despawnTicks  = tag.getInt("HazelDespawnTicks");
        if (tag.contains("HazelAliveTicks"))    aliveTicks    = tag.getInt("HazelAliveTicks");
        if (tag.contains("HazelJsUsed"))        jumpscareUsed = tag.getBoolean("HazelJsUsed");
        if (tag.contains("HazelSentJoin"))      sentJoinMessage = tag.getBoolean("HazelSentJoin");
        if (tag.contains("HazelTamed"))         setTamedByPlayer(tag.getBoolean("HazelTamed"));
        if (tag.contains("HazelBehavior"))      setBehavior(tag.getInt("HazelBehavior"));
        if (tag.hasUUID("HazelOwner"))          ownerUUID = tag.getUUID("HazelOwner");
        if (tag.contains("HazelSleeping"))      setSleepingInBed(tag.getBoolean("HazelSleeping"));
        if (tag.contains("HazelSleepSide"))     setSleepSide(tag.getInt("HazelSleepSide"));
        if (tag.contains("HazelColor"))         setColorVariant(tag.getInt("HazelColor"));
        if (tag.contains("HazelTookDmg"))       tookDamageSinceFullHeal = tag.getBoolean("HazelTookDmg");
        // Builds the bed position only if the X key exists, relying on Y and Z having been written
        // with it.
        if (tag.contains("HazelBedX"))
            sleepingBedPos = new BlockPos(tag.getInt("HazelBedX"),
                    tag.getInt("HazelBedY"), tag.getInt("HazelBedZ"));

        // Apply tamed attributes if she's tamed
        if (isTamedByPlayer()) applyTamedAttributes();
        // An untamed Hazel whose jumpscare has already happened stays hidden.
        if (!isTamedByPlayer() && jumpscareUsed) setVisible(false);
        // Refresh bounding box to match restored sleeping state
        refreshDimensions();
    }

    // ── Tame ──────────────────────────────────────────────────────────────────────
    private void applyTamedAttributes() {
        // MAX_HEALTH 250, speed 0.33 and attack 7 replace the base values from createAttributes.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(TAMED_MAX_HEALTH);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(TAMED_SPEED);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(TAMED_ATTACK_DAMAGE);
        // This runs on taming and again on each load, so a reloaded tamed Hazel comes back at 250
        // health whatever her saved health was.
        setHealth(TAMED_MAX_HEALTH);
    }

    /**
     * Order matters: the tamed flag is set first so the later steps and other goals already see a
     * tamed Hazel.
     */
    private void tame(Player owner) {
        setTamedByPlayer(true);
        ownerUUID = owner.getUUID();
        applyTamedAttributes();
        setBehavior(BEHAVIOR_FOLLOW);
        setColorVariant(COLOR_WHITE); // default — no dye applied yet
        // Marking the messages and jumpscare as done keeps the untamed timers from ever resuming,
        // and keeps her from being hidden on load.
        allMessagesSent = true;
        jumpscareUsed   = true;
        tookDamageSinceFullHeal = false;
        spawnHeartParticles();
        // Persist so she can never naturally respawn
        if (level() instanceof ServerLevel sl) {
            // Recorded at server level so finalizeSpawn can discard later natural spawns.
            HazelTamedSavedData.markTamed(sl.getServer());
        }

        // ── Give player a Hazel Plushie ───────────────────────────────────────
        if (!owner.level().isClientSide()) {
            // The plushie goes into the owner's inventory, or is dropped at their feet if there is
            // no room.
            ItemStack plushie = new ItemStack(ModItems.HAZEL_PLUSHIE.get());
            if (!owner.getInventory().add(plushie)) {
                owner.drop(plushie, false);
            }
        }

    }

    // ── Owner helper ──────────────────────────────────────────────────────────────
    @Nullable
    public Player getOwner() {
        // Looks the owner up among online players on the server; returns null when the owner is
        // offline, when no UUID is stored, or on the client.
        if (ownerUUID == null) return null;
        if (this.level().isClientSide()) return null;
        // Server side only
        if (this.level().getServer() == null) return null;
        return this.level().getServer().getPlayerList().getPlayer(ownerUUID);
    }

    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }

    // ── Interaction ────────────────────────────────────────────────────────────────
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The client reports success without changing anything; every real change happens in the
        // server branch below.
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;

        ItemStack stack = player.getItemInHand(hand);

        if (!isTamedByPlayer()) {
            // Taming needs the blossom item and is refused while the jumpscare is on screen.
            if (stack.is(ModItems.HAZELS_BLOSSOM.get()) && !jumpscareActive) {
                // Creative players keep the item; everyone else loses one per use. The same rule
                // applies to poppies and dyes below.
                if (!player.getAbilities().instabuild) stack.shrink(1);
                tame(player);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }

        // Only the owner can interact once tamed
        if (ownerUUID == null || !player.getUUID().equals(ownerUUID)) {
            // Any other player, or any player when no owner is stored, gets PASS for every item.
            return InteractionResult.PASS;
        }

        // Poppy — heal
        if (stack.is(Items.POPPY)) {
            // At full health the poppy is not used and PASS is returned.
            if (this.getHealth() < this.getMaxHealth()) {
                float beforeHealth = this.getHealth();
                this.heal(HEAL_PER_POPPY);
                if (!player.getAbilities().instabuild) stack.shrink(1);
                spawnHeartParticles();

                if (level() instanceof ServerLevel sl) {
                    // Full heal after taking damage — broadcast <3
                    if (this.getHealth() >= this.getMaxHealth()
                            && tookDamageSinceFullHeal
                            && beforeHealth < this.getMaxHealth()) {
                        // Example: after damage at 240/250, a poppy heals 20 to the 250 cap, so
                        // beforeHealth was below max and the message is broadcast once.
                        broadcastFullHealMessage(sl);
                        tookDamageSinceFullHeal = false;
                    }
                }
                return InteractionResult.CONSUME;
            }
            // Returning PASS at full health keeps a poppy from falling through to the dye or
            // behaviour toggles below.
            return InteractionResult.PASS;
        }

        // Dye — change color variant
        int dyeColor = getDyeColorFromStack(stack);
        // A dye that matches her current colour is rejected with PASS, so no dye is used up.
        if (dyeColor >= 0) {
            if (getColorVariant() == dyeColor) return InteractionResult.PASS; // already that color
            setColorVariant(dyeColor);
            if (!player.getAbilities().instabuild) stack.shrink(1);
            spawnHeartParticles();
            return InteractionResult.CONSUME;
        }

        // Shift-right-click — toggle sit/move
        if (player.isShiftKeyDown()) {
            // Shift-clicks move between sit and wander only; from follow, a shift-click goes to
            // sit.
            if (getBehavior() == BEHAVIOR_SIT) {
                setBehavior(BEHAVIOR_WANDER);
                player.displayClientMessage(Component.literal("Hazel is now wandering."), true);
            } else {
                setBehavior(BEHAVIOR_SIT);
                // Sitting wakes her and stops navigation so she holds her spot at once.
                wakeFromBed();
                getNavigation().stop();
                player.displayClientMessage(Component.literal("Hazel is now sitting."), true);
            }
            return InteractionResult.CONSUME;
        }

        // Normal right-click — toggle between follow and wander
        if (getBehavior() != BEHAVIOR_FOLLOW) {
            // From sit or wander a plain click sets follow and wakes her; from follow it sets
            // wander.
            setBehavior(BEHAVIOR_FOLLOW);
            wakeFromBed();
            player.displayClientMessage(Component.literal("Hazel is now following you."), true);
        } else {
            setBehavior(BEHAVIOR_WANDER);
            player.displayClientMessage(Component.literal("Hazel is now wandering."), true);
        }
        return InteractionResult.CONSUME;
    }

    /** Returns the color variant index for a dye item, or -1 if not a dye. */
    private static int getDyeColorFromStack(ItemStack stack) {
        // Return values follow the COLOR_ constants and DATA_COLOR's index table; -1 means the
        // item is not a dye.
        if (stack.is(Items.WHITE_DYE))      return COLOR_WHITE;
        if (stack.is(Items.ORANGE_DYE))     return COLOR_ORANGE;
        if (stack.is(Items.MAGENTA_DYE))    return COLOR_MAGENTA;
        if (stack.is(Items.LIGHT_BLUE_DYE)) return COLOR_LIGHT_BLUE;
        if (stack.is(Items.YELLOW_DYE))     return COLOR_YELLOW;
        if (stack.is(Items.LIME_DYE))       return COLOR_LIME;
        if (stack.is(Items.PINK_DYE))       return COLOR_PINK;
        if (stack.is(Items.GRAY_DYE))       return COLOR_GRAY;
        if (stack.is(Items.LIGHT_GRAY_DYE)) return COLOR_LIGHT_GRAY;
        if (stack.is(Items.CYAN_DYE))       return COLOR_CYAN;
        if (stack.is(Items.PURPLE_DYE))     return COLOR_PURPLE;
        if (stack.is(Items.BLUE_DYE))       return COLOR_BLUE;
        if (stack.is(Items.BROWN_DYE))      return COLOR_BROWN;
        if (stack.is(Items.GREEN_DYE))      return COLOR_GREEN;
        if (stack.is(Items.RED_DYE))        return COLOR_RED;
        if (stack.is(Items.BLACK_DYE))      return COLOR_BLACK;
        return -1;
    }

    /**
     * Sent as a system message made to look like a player chat line in white.
     */
    private void broadcastFullHealMessage(ServerLevel sl) {
        // "<Hazel> <3" as regular chat
        Component msg = Component.literal("<Hazel> <3")
                .withStyle(style -> style
                        .withColor(ChatFormatting.WHITE)
                        .withBold(false)
                        .withItalic(false));
        // Only players in this level receive it.
        for (Player p : sl.players()) {
            if (p instanceof ServerPlayer sp) sp.sendSystemMessage(msg);
        }
    }

    // ── Movement: only a tamed, awake, living Hazel moves; otherwise she is held in place ──
    @Override
    public void travel(Vec3 travelVector) {
        // She moves only when tamed, awake and not dying; otherwise each travel call zeroes her
        // velocity, which also cancels knockback.
        if (isTamedByPlayer() && !isSleepingInBed() && !deathAnimStarted) {
            super.travel(travelVector);
        } else {
            // Zeroing instead of calling super also stops gravity from acting, so an untamed Hazel
            // stays where she was placed.
            setDeltaMovement(Vec3.ZERO);
        }
    }

    @Override
    public void tick() {
        // super.tick runs on both sides for movement and animation updates; all the state machines
        // below are server only.
        super.tick();
        if (this.level().isClientSide()) return;

        // ── Death animation lockout ───────────────────────────────────────────────
        // Entity stays alive but fully frozen while the death animation plays.
        // No AI, no targeting, no movement.
        if (deathAnimStarted) {
            // At 20 ticks a second, DEATH_ANIM_DURATION of 100 gives the client five seconds of
            // death animation before removal.
            deathAnimTicks++;
            // Removal sends particles, the leave message and the tab-list removal first, then
            // discards her.
            if (deathAnimTicks >= DEATH_ANIM_DURATION) {
                spawnDeathParticles();
                if (level() instanceof ServerLevel sl) {
                    broadcastLeaveMessage();
                    FakeTabListManager.removeEntry(sl, FakeTabListManager.HAZEL_TAB_UUID);
                }
                discard();
            }
            return; // skip all normal tick logic
        }

        // Counted only after the death branch, so dying does not change jumpscare odds.
        aliveTicks++;
        // Run every tick for both phases; the untamed look-at and the jumpscare both read the
        // result.
        trackedPlayer = findNearestPlayer();

        // Once tamed, the jumpscare, message and despawn logic below are skipped.
        if (isTamedByPlayer()) {
            tickTamed();
            return;
        }

        // Untamed: look at player
        if (trackedPlayer != null) {
            // Turns her head toward the player by up to 30 degrees per tick in each axis.
            getLookControl().setLookAt(trackedPlayer, 30.0f, 30.0f);
        }

        // Runs before the message timers and keeps running while the despawn count goes, so a
        // jumpscare can still fire after the last line.
        tickJumpscare();

        // Once every line is sent, only the despawn counter advances; the message timer stops.
        if (allMessagesSent) {
            despawnTicks++;
            if (despawnTicks >= DESPAWN_DELAY) {
                broadcastLeaveMessage();
                discard();
            }
            return;
        }

        messageTicks++;
        if (!messagesStarted) {
            // The first line waits FIRST_MESSAGE_DELAY ticks; resetting messageTicks then starts
            // the even MESSAGE_INTERVAL spacing.
            if (messageTicks >= FIRST_MESSAGE_DELAY) {
                messagesStarted = true;
                messageTicks    = 0;
                sendNextMessage();
            }
        } else {
            // Sends a line each MESSAGE_INTERVAL; sendNextMessage flips allMessagesSent after the
            // last one.
            if (messageTicks >= MESSAGE_INTERVAL) {
                messageTicks = 0;
                sendNextMessage();
            }
        }
    }

    // ── Tamed tick ─────────────────────────────────────────────────────────────────
    private void tickTamed() {
        // Cooldowns count down every tamed tick, even during shield, bow or sleep states that
        // return early below.
        if (attackCooldown > 0) attackCooldown--;
        if (bowCooldown > 0) bowCooldown--;

        // Attack animation timer
        if (attackAnimTicks > 0) {
            // The hit pose lasts ATTACK_ANIM_TICKS after a swing or jump start; reaching zero
            // clears the synced flag.
            attackAnimTicks--;
            if (attackAnimTicks == 0) {
                setAttacking(false);
            }
        }

        // Hit memory — decay hits if not attacked for a while
        if (recentHitCount > 0) {
            // Example: two hits, then 100 quiet ticks, brings the count back to zero, so the next
            // hit starts again from one.
            hitMemoryTimer++;
            if (hitMemoryTimer >= HIT_MEMORY_TICKS) {
                recentHitCount = 0;
                hitMemoryTimer = 0;
            }
        }

        // ── Shield active ─────────────────────────────────────────────────────────
        if (isShielding() && !perfectBlockActive) {
            // The early returns below give a priority order: full shield, then perfect block, then
            // bow draw, bow shot, sleep and crit jump.
            shieldTimer++;
            LivingEntity attackTarget = getTarget();
            if (attackTarget != null && attackTarget.isAlive()) {
                getLookControl().setLookAt(attackTarget, 30.0f, 30.0f);
                getNavigation().stop();
                // With a live target the shield lasts SHIELD_DURATION ticks; with no target or a
                // dead one it ends on the next tick.
                if (shieldTimer >= SHIELD_DURATION) {
                    endShield();
                }
            } else {
                endShield();
            }
            return;
        }

        // ── Perfect block window ──────────────────────────────────────────────────
        if (perfectBlockActive) {
            // Covers the perfect-block window even though shielding is also set, because the
            // shield branch above skips itself while perfectBlockActive is true.
            perfectBlockTimer++;
            // Look at attacker
            LivingEntity atk = getTarget();
            if (atk != null) getLookControl().setLookAt(atk, 30.0f, 30.0f);
            // After 16 ticks the shield drops with no weapon change, unlike endShield, which may
            // switch to the bow.
            if (perfectBlockTimer >= SHIELD_PERFECT_WINDOW) {
                perfectBlockActive = false;
                perfectBlockTimer  = 0;
                setShielding(false);
                // Exit shield stance after perfect block — no shield lock from perfect blocks
                recentHitCount = 0;
                hitMemoryTimer = 0;
            }
            return;
        }

        // ── Bow draw / shoot animations in progress ───────────────────────────────
        if (isBowPulling()) {
            // Counts draw time and holds her still facing the target; losing the target does not
            // cancel the draw.
            bowPullTimer++;
            LivingEntity atk = getTarget();
            // Face target while aiming
            if (atk != null) {
                double dx = atk.getX() - this.getX();
                double dz = atk.getZ() - this.getZ();
                // Converts the angle from atan2 into Minecraft yaw, where 0 faces +Z. Example: a
                // target due south (dx 0, dz 1) gives 90 − 90 = 0, and one due east (dx 1, dz 0)
                // gives −90.
                float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                // Setting yRotO to the same yaw keeps the client from blending in from the
                // previous facing.
                this.setYRot(yaw);        this.yRotO = yaw;
                this.setYHeadRot(yaw);    this.setYBodyRot(yaw);
                getLookControl().setLookAt(atk, 360f, 90f);
            }
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            // After BOW_PULL_TICKS the draw becomes the shot; bowShotFired is cleared here so this
            // shot can release one arrow.
            if (bowPullTimer >= BOW_PULL_TICKS) {
                setBowPulling(false);
                setBowShooting(true);
                bowShootTimer = 0;
                bowShotFired  = false;
            }
            return;
        }

        if (isBowShooting()) {
            // Faces and holds still the same way as the draw branch while the shoot animation
            // plays.
            bowShootTimer++;
            LivingEntity atk = getTarget();
            if (atk != null) {
                double dx = atk.getX() - this.getX();
                double dz = atk.getZ() - this.getZ();
                float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                this.setYRot(yaw);        this.yRotO = yaw;
                this.setYHeadRot(yaw);    this.setYBodyRot(yaw);
                getLookControl().setLookAt(atk, 360f, 90f);
            }
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            // Fire arrow at 3 ticks in — release during active shoot frames
            if (!bowShotFired && bowShootTimer >= 3) {
                // The flag is set before the target check, so a shot whose target vanished is
                // spent without an arrow.
                bowShotFired = true;
                // Released three ticks into the BOW_SHOOT_TICKS window of 8.
                if (atk != null) shootArrow(atk);
            }
            // The cooldown starts only when the shoot animation ends, so a new draw begins at
            // least 30 + 8 + 50 ticks after the last one began.
            if (bowShootTimer >= BOW_SHOOT_TICKS) {
                setBowShooting(false);
                bowCooldown = BOW_COOLDOWN_TICKS;
                // Switch back to sword if the living target is now too close
                if (atk != null && atk.isAlive() && distanceTo(atk) < BOW_MIN_RANGE) {
                    // A target that closed inside BOW_MIN_RANGE during the shot sends her back to
                    // the sword; otherwise the bow stays selected for the next draw.
                    setWeaponMode(WEAPON_SWORD);
                }
            }
            return;
        }

        // ── Sleeping in bed ───────────────────────────────────────────────────────
        if (isSleepingInBed() && sleepingBedPos != null) {
            // Reads the stored head position every tick so a broken or replaced bed is noticed at
            // once.
            BlockState bedState = level().getBlockState(sleepingBedPos);
            // Any non-bed block there, such as air after the bed was broken, wakes her before the
            // pose is applied again.
            if (!(bedState.getBlock() instanceof BedBlock)) {
                wakeFromBed();
                return;
            }
            // Reinforce pose every tick
            applySleepingPose(sleepingBedPos, bedState);
            // Sunrise — wake up
            if (level().isDay()) {
                // Waking on daylight frees her to move next tick; HazelFindBedGoal will not look
                // for a bed again until night.
                wakeFromBed();
            }
            return;
        }

        // ── Crit Jump mid-air ─────────────────────────────────────────────────────
        if (inCritJump) {
            // Keeps her turned toward the target for the whole airtime so the landing check uses a
            // facing that matches the swing.
            critJumpTicks++;
            LivingEntity target = getTarget();

            if (target != null) {
                double dx = target.getX() - this.getX();
                double dz = target.getZ() - this.getZ();
                float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                this.setYRot(yaw);
                this.yRotO = yaw;
                this.setYHeadRot(yaw);
                this.setYBodyRot(yaw);
            }

            // Land when on ground OR after max ticks
            if (critJumpTicks >= TAMED_CRIT_TICKS || (critJumpTicks > 4 && onGround())) {
                // Lands after TAMED_CRIT_TICKS ticks, or after more than four ticks once on
                // ground, so ground contact in the first few ticks after take-off does not end the
                // jump.
                if (!critHit && target != null && distanceTo(target) <= TAMED_SWING_RANGE) {
                    critHit = true;
                    // The crit hits for 12 once, and only if the target is within
                    // TAMED_SWING_RANGE at that moment; critHit blocks a second hit.
                    target.hurt(damageSources().mobAttack(this), TAMED_CRIT_DAMAGE);
                    level().playSound(null, target.blockPosition(),
                            SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.NEUTRAL, 1.0f, 1.0f);
                    if (level() instanceof ServerLevel sl) {
                        sl.sendParticles(ParticleTypes.CRIT,
                                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                                15, 0.3, 0.3, 0.3, 0.2);
                    }
                }
                // Landing resets the jump and starts the normal attack cooldown, whether or not
                // the crit landed.
                inCritJump   = false;
                critJumpTicks = 0;
                attackCooldown = TAMED_ATTACK_COOLDOWN;
                // setAttacking(false) handled by attackAnimTicks
            }
        }
    }

    /**
     * Fires a normal arrow at the target. Handles its own crit roll.
     * Crits → 120% damage.
     */
    private void shootArrow(LivingEntity target) {
        // tickTamed already runs only on the server; this guard keeps the method from adding an
        // entity on the client if it is called from elsewhere.
        if (level().isClientSide()) return;

        // One roll per arrow; the result sets both the base damage and the vanilla crit flag.
        boolean isCrit = random.nextDouble() < BOW_CRIT_CHANCE;

        // Spawn the arrow projectile
        net.minecraft.world.entity.projectile.Arrow arrow =
                new net.minecraft.world.entity.projectile.Arrow(
                        net.minecraft.world.entity.EntityType.ARROW, level());

        // Position arrow slightly below Hazel's eye height
        arrow.setPos(getX(), getEyeY() - 0.1, getZ());

        // Aim toward target with gravity compensation
        double dx = target.getX() - this.getX();
        // Measured from the arrow's spawn height to the target's eyes, so the aim starts from
        // where the arrow leaves.
        double dy = target.getEyeY() - arrow.getY();
        double dz = target.getZ() - this.getZ();
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        // Gravity compensation: aim higher as range increases
        // Longer range = more upward aim bias required to counteract drop
        double gravityComp;
        // Example: at 20 blocks horizontal, 20 × 0.02 adds 0.4 to dy; at 5 blocks the aim drops by
        // 0.3; at 12 blocks it drops by 0.1.
        if (horizDist < 8.0) {
            gravityComp = dy - 0.3;           // short range: aim slightly lower
        } else if (horizDist < 16.0) {
            gravityComp = dy - 0.1;           // mid range: roughly flat
        } else {
            // Long range: increasing upward bias — compensates both distance and arc
            gravityComp = dy + horizDist * 0.02;
        }

        // shoot uses only the direction of (dx, gravityComp, dz) and scales it to ARROW_VELOCITY,
        // with ARROW_INACCURACY spread.
        arrow.shoot(dx, gravityComp, dz, ARROW_VELOCITY, ARROW_INACCURACY);

        // Set damage — crits use higher base damage so it's baked into the arrow
        arrow.setBaseDamage(isCrit ? BOW_DAMAGE * BOW_CRIT_MULT : BOW_DAMAGE);
        // With Hazel as owner, the hit is credited to her rather than to an unknown source.
        arrow.setOwner(this);
        arrow.setCritArrow(isCrit); // also triggers the vanilla crit particle trail

        // The arrow enters the world only after damage, owner and crit state are set.
        level().addFreshEntity(arrow);

        // Shoot sound
        level().playSound(null, blockPosition(),
                SoundEvents.ARROW_SHOOT, SoundSource.NEUTRAL, 1.0f, 1.0f);

        // Extra crit sound layered on top
        if (isCrit) {
            // The low 0.1 pitch marks a crit at the target's position on top of the shoot sound.
            level().playSound(null, target.blockPosition(),
                    SoundEvents.ARROW_HIT_PLAYER, SoundSource.NEUTRAL, 1.0f, 0.1f);
        }
    }

    /** Activate shield stance — blocks incoming hits. */
    private void beginShield() {
        // Raising the shield also puts away the bow, so when the shield ends endShield picks the
        // weapon again from distance.
        setShielding(true);
        setWeaponMode(WEAPON_SWORD);
        shieldTimer = 0;
        // Navigation stops at once; the shield branch in tickTamed keeps stopping it each tick
        // while a target exists.
        getNavigation().stop();
        level().playSound(null, blockPosition(),
                SoundEvents.SHIELD_BLOCK, SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /** Perfect block against a projectile — raises the shield briefly. */
    private void beginPerfectBlock() {
        // Opens a window of SHIELD_PERFECT_WINDOW ticks that tickTamed counts apart from the
        // shield timer.
        perfectBlockActive = true;
        perfectBlockTimer  = 0;
        // Shielding is set too, so hurt() rejects every hit until the window ends and clears both
        // flags.
        setShielding(true);
        // Clears any leftover shield time from an earlier stance.
        shieldTimer = 0;
        getNavigation().stop();
        // Perfect block: deflect sound
        level().playSound(null, blockPosition(),
                SoundEvents.SHIELD_BLOCK, SoundSource.NEUTRAL, 1.0f, 1.2f);
    }

    /**
     * Clears every shield, perfect-block and hit-count field so the next stance starts fresh.
     */
    private void endShield() {
        setShielding(false);
        setAttacking(false);
        perfectBlockActive = false;
        perfectBlockTimer  = 0;
        shieldTimer        = 0;
        recentHitCount     = 0;
        hitMemoryTimer     = 0;
        LivingEntity t = getTarget();
        // Example: a target 10 blocks away switches to the bow; a target at 4 blocks, or no
        // target, leaves the sword.
        if (t != null && distanceTo(t) > BOW_MIN_RANGE) {
            setWeaponMode(WEAPON_BOW);
        } else {
            setWeaponMode(WEAPON_SWORD);
        }
    }

    /**
     * Places Hazel centered on the bed, lying along the bed's facing.
     */
    private void applySleepingPose(BlockPos headPos, BlockState headState) {
        // Centre between the two bed blocks XZ-wise
        Direction facing = headState.getValue(BedBlock.FACING);
        // The foot block lies opposite the facing from the head, so the midpoint below is the
        // centre of the two-block bed.
        BlockPos footPos = headPos.relative(facing.getOpposite());
        // Example: head at x=10 facing east puts the other block at x=9. cx = (10+9)/2 + 0.5 =
        // 10.0, the shared edge of the two blocks.
        double cx = (headPos.getX() + footPos.getX()) / 2.0 + 0.5;
        double cz = (headPos.getZ() + footPos.getZ()) / 2.0 + 0.5;
        // Bind to the mattress surface at the bed's actual Y height.
        this.setPos(cx, headPos.getY() + 0.6, cz);

        setDeltaMovement(Vec3.ZERO);
        // She faces the bed's facing direction.
        float yaw = facing.toYRot();
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
    }

    // ── Melee attack ───────────────────────────────────────────────────────────────
    public void performAttack(LivingEntity target) {
        // Called by HazelMeleeAttackGoal only once the target is within TAMED_SWING_RANGE, so from
        // that caller the 5-block crit-jump reach adds nothing; any active cooldown, jump, shield
        // or bow state blocks it.
        if (attackCooldown > 0) return;
        if (inCritJump) return;
        if (isShielding()) return;
        if (isBowPulling() || isBowShooting()) return;

        // 40% chance to crit jump when grounded and within jump range
        if (onGround()
                && distanceTo(target) <= TAMED_CRIT_JUMP_RANGE
                && random.nextDouble() < TAMED_CRIT_CHANCE) {
            // A crit jump replaces the swing for this call; its damage comes at landing in
            // tickTamed.
            startCritJump(target);
            return;
        }

        // Normal swing — must be in swing range
        if (distanceTo(target) > TAMED_SWING_RANGE) return;

        // The synced flag gives the client its hit pose; tickTamed clears it after
        // ATTACK_ANIM_TICKS.
        setAttacking(true);
        attackAnimTicks = ATTACK_ANIM_TICKS;
        attackCooldown  = TAMED_ATTACK_COOLDOWN;
        // Clear invulnerability so rapid attacks are never discarded by vanilla i-frames
        target.invulnerableTime = 0;
        // Deals a flat 7 as mob-attack damage, just after the target's hurt cooldown was cleared.
        target.hurt(damageSources().mobAttack(this), TAMED_ATTACK_DAMAGE);
        level().playSound(null, target.blockPosition(),
                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /** Launch Hazel toward the target with a jump + possible crit hit on landing. */
    private void startCritJump(LivingEntity target) {
        // The flags are reset here so the landing code in tickTamed starts with no crit landed.
        inCritJump   = true;
        critJumpTicks = 0;
        critHit       = false;
        setAttacking(true);   // play hit anim during jump too
        attackAnimTicks = ATTACK_ANIM_TICKS;
        // The direction is normalized including height, so a target above her leaves less of the
        // 0.3 for horizontal travel. Example: a level target 3 blocks east gives a velocity of
        // (0.3, 0.42, 0).
        Vec3 toTarget = target.position().subtract(this.position()).normalize();
        setDeltaMovement(
                toTarget.x * 0.3,
                TAMED_CRIT_JUMP_Y,
                toTarget.z * 0.3
        );
        // Marks the velocity change so it is sent to clients.
        hasImpulse = true;
    }

    // ── Bed sleeping ───────────────────────────────────────────────────────────────
    /**
     * Called from HazelFindBedGoal when she has walked right next to the bed.
     * Determines which side she sleeps on (left/right of foot-to-head axis).
     */
    public void tryGoToBed(BlockPos bedPos) {
        // Stop moving before placing her in the bed
        getNavigation().stop();
        // Navigation stops before the checks, so even a failed attempt leaves her standing still.
        BlockState state = level().getBlockState(bedPos);
        if (!(state.getBlock() instanceof BedBlock)) return;
        // A bed whose OCCUPIED property is set is refused.
        if (state.getValue(BedBlock.OCCUPIED)) return;
        // Only the head half is accepted, because applySleepingPose and determineSleepSide find
        // the foot from the head's facing.
        if (state.getValue(BedBlock.PART) != net.minecraft.world.level.block.state.properties.BedPart.HEAD) return;

        // The position is stored before the flag, so tickTamed's sleeping branch can use it on the
        // next tick.
        sleepingBedPos = bedPos;
        setSleepingInBed(true);
        setSleepSide(determineSleepSide(bedPos, state));
        applySleepingPose(bedPos, state);
    }

    /**
     * Picks the sleep side from neighbouring beds: a bed only to the right means
     * she lies on the left, a bed only to the left means she lies on the right;
     * otherwise the side is chosen at random.
     */
    private int determineSleepSide(BlockPos headPos, BlockState headState) {
        // Looks sideways from both halves of the bed for other beds.
        Direction facing = headState.getValue(BedBlock.FACING);
        BlockPos footPos  = headPos.relative(facing.getOpposite());

        // Perpendicular axes to the bed's length
        Direction leftDir  = facing.getCounterClockWise();
        // Example: a bed facing north has left to the west and right to the east, so a bed block
        // east of either half makes hasRightBed true and gives SLEEP_SIDE_LEFT.
        Direction rightDir = facing.getClockWise();

        boolean hasLeftBed  = isBedAt(headPos.relative(leftDir))  || isBedAt(footPos.relative(leftDir));
        boolean hasRightBed = isBedAt(headPos.relative(rightDir)) || isBedAt(footPos.relative(rightDir));

        // Beds on both sides or on neither fall through to the random choice.
        if (hasRightBed && !hasLeftBed) {
            // Sibling to the right → this Hazel takes the left slot
            return SLEEP_SIDE_LEFT;
        } else if (hasLeftBed && !hasRightBed) {
            // Sibling to the left → this Hazel takes the right slot
            return SLEEP_SIDE_RIGHT;
        } else {
            return random.nextBoolean() ? SLEEP_SIDE_LEFT : SLEEP_SIDE_RIGHT;
        }
    }

    private boolean isBedAt(BlockPos pos) {
        // Checks only the block type, so any bed block counts whatever its colour or part.
        return level().getBlockState(pos).getBlock() instanceof BedBlock;
    }

    /**
     * Forces Hazel awake from bed.
     */
    public void wakeFromBed() {
        // Does nothing if she is not in bed; otherwise it clears the flag, side and position
        // together. Her position is not moved off the mattress.
        if (!isSleepingInBed()) return;
        setSleepingInBed(false);
        setSleepSide(SLEEP_SIDE_CENTER);
        sleepingBedPos = null;
    }

    // ── Find nearby empty bed ──────────────────────────────────────────────────────
    /**
     * Scans a radius around Hazel for a bed block that is:
     * - Not occupied
     * - The head half of the bed (we always target the head)
     * Returns the BlockPos of the first suitable bed found, or null.
     */
    private static final int BED_SEARCH_RADIUS = 8;
    /**
     * Counted in tick() once die() has started.
     */
    private static final int DEATH_ANIM_DURATION = 100; // 5 seconds
    /**
     * The standing box is player-sized; getDefaultDimensions swaps to the sleeping box while
     * DATA_SLEEPING is true.
     */
    private static final EntityDimensions STANDING_DIMS = EntityDimensions.scalable(0.6f, 1.8f).withEyeHeight(1.62f);
    private static final EntityDimensions SLEEPING_DIMS = EntityDimensions.scalable(1.0f, 1.0f).withEyeHeight(0.5f);

    @Nullable
    public BlockPos findNearbyEmptyBed() {
        // Scans a 17 × 5 × 17 box, 1445 blocks, on every call; HazelFindBedGoal calls it from
        // canUse.
        BlockPos origin = blockPosition();
        // Loop order is x, then y, then z from the negative corner, so the first match wins, not
        // the nearest: a bed at dx −8 is returned before one at dx 0.
        for (int dx = -BED_SEARCH_RADIUS; dx <= BED_SEARCH_RADIUS; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -BED_SEARCH_RADIUS; dz <= BED_SEARCH_RADIUS; dz++) {
                    BlockPos check = origin.offset(dx, dy, dz);
                    BlockState state = level().getBlockState(check);
                    if (!(state.getBlock() instanceof BedBlock)) continue;
                    if (state.getValue(BedBlock.OCCUPIED)) continue;
                    if (state.getValue(BedBlock.PART) != net.minecraft.world.level.block.state.properties.BedPart.HEAD) continue;
                    // Returns only an unoccupied head half; the foot half of the same bed is
                    // skipped.
                    return check;
                }
            }
        }
        return null;
    }

    // ── Jumpscare ─────────────────────────────────────────────────────────────────
    private void tickJumpscare() {
        // Needs a ServerLevel for sounds and player rotation; on any other level it returns.
        if (!(level() instanceof ServerLevel sl)) return;

        if (jumpscareActive) {
            // While active, she stays visible for JUMPSCARE_DURATION ticks and then hides; no new
            // roll happens meanwhile.
            jumpscareTicks++;

            if (jumpscareTicks >= JUMPSCARE_DURATION) {
                jumpscareActive = false;
                jumpscareTicks  = 0;
                setVisible(false);
            }
            return;
        }

        // A jumpscare happens at most once per entity, since jumpscareUsed is saved and never
        // reset.
        if (jumpscareUsed) return;
        if (trackedPlayer == null) return;

        // Example: aliveTicks 7000 gives minute 5, so the chance is 1 in 7200 each tick a player
        // is tracked.
        int minutesAlive = aliveTicks / TICKS_PER_MINUTE;
        int chancePerTick = getJumpscareChanceForMinute(minutesAlive);
        // A zero chance means the jumpscare fires on the next tick a player is tracked.
        if (chancePerTick <= 0) {
            fireJumpscare(sl);
            return;
        }
        // nextInt(n) returns 0 with probability 1/n, so each tick fires with chance
        // 1/chancePerTick.
        if (random.nextInt(chancePerTick) != 0) return;
        fireJumpscare(sl);
    }

    private int getJumpscareChanceForMinute(int minute) {
        // Returns the n for a 1-in-n per-tick roll; 0 from minute 60 on means fire at once.
        if (minute < 5)  return 72000; // ~0.0014%/tick
        if (minute < 10) return 7200; // ~0.014%/tick
        if (minute < 20) return 3600;  // ~0.028%/tick
        if (minute < 30) return 6000;  // ~0.017%/tick
        if (minute < 40) return 2000;  // ~0.05%/tick
        if (minute < 50) return 600;  // ~0.17%/tick
        if (minute < 60) return 150;  // ~0.67%/tick
        return 0;
    }

    /**
     * Needs a tracked player; the lore unlock comes first, then the same player is used for
     * teleport and camera.
     */
    private void fireJumpscare(ServerLevel sl) {
        if (trackedPlayer == null) return;
        if (trackedPlayer instanceof ServerPlayer lorePlayer) {
            LoreBookEvents.unlock(lorePlayer, "hazel");
        }
        // Only a ServerPlayer has a connection to rotate, so any other Player stops here with
        // nothing changed.
        if (!(trackedPlayer instanceof ServerPlayer sp)) return;

        // Used is set before anything else so this jumpscare cannot fire twice.
        jumpscareUsed   = true;
        jumpscareActive = true;
        jumpscareTicks  = 0;

        // Calculate a random jump position near the player
        double angle   = random.nextDouble() * Math.PI * 2;
        // Picks a point on a ring 1.5–5 blocks from the player at any angle.
        double dist    = 1.5 + random.nextDouble() * 3.5; // 1.5–5 blocks away
        double offsetX = Math.cos(angle) * dist;
        double offsetZ = Math.sin(angle) * dist;
        // Puts her 0.5–2 blocks above the player's feet.
        double offsetY = 0.5 + random.nextDouble() * 1.5;

        double jumpX = sp.getX() + offsetX;
        double jumpY = sp.getY() + offsetY;
        double jumpZ = sp.getZ() + offsetZ;

        // Teleport HazelEntity to the jump position and make her visible
        teleportTo(jumpX, jumpY, jumpZ);
        // She becomes visible only now, at the new spot, so she appears there rather than where
        // she stood.
        setVisible(true);

        // Aim the player's camera exactly at Hazel's position
        double dx = jumpX - sp.getX();
        // Measured from the player's eye to the spot she was placed, so pitch turns the camera up
        // or down toward her.
        double dy = jumpY - sp.getEyeY();
        double dz = jumpZ - sp.getZ();
        double distH = Math.sqrt(dx * dx + dz * dz);
        // Same yaw conversion as in tickTamed. Example: Hazel 3 blocks east at eye height gives
        // yaw −90 and pitch 0.
        float yaw   = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float)(-Math.toDegrees(Math.atan2(dy, distH)));
        // Teleports the player to their own position with the new yaw and pitch, which turns the
        // camera without moving them.
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), yaw, pitch);

        // Play the jumpscare sound
        sl.playSound(null, sp.blockPosition(),
                ModSounds.HAZEL_JUMPSCARE.get(),
                SoundSource.HOSTILE, 1.5f, 1.0f);
    }

    // ── Messages ──────────────────────────────────────────────────────────────────
    private static final String[] MESSAGES = {
            "Hello?",
            "Jacob?",
            "Are you there?",
            "Talk to me...",
            "I'm sorry...",
            "It was all my fault.",
            "Jacob I love you..."
    };

    /**
     * Each call sends one line shifted by caesarEncode to every player in this level and advances
     * the index.
     */
    private void sendNextMessage() {
        // The guard covers a saved index already past the end, so a reloaded entity finishes
        // without sending anything.
        if (messageIndex >= MESSAGES.length) {
            allMessagesSent = true;
            despawnTicks    = 0;
            return;
        }
        String plain = MESSAGES[messageIndex];
        // Only letters are shifted; spaces and punctuation pass through unchanged.
        String encoded = caesarEncode(plain);
        messageIndex++;
        if (level() instanceof ServerLevel sl) {
            for (Player p : sl.players()) {
                if (p instanceof ServerPlayer sp)
                    sp.sendSystemMessage(Component.literal("Hazel: " + encoded));
            }
        }
        // Setting done right after the last line starts the despawn count at once instead of
        // waiting one more interval.
        if (messageIndex >= MESSAGES.length) {
            allMessagesSent = true;
            despawnTicks    = 0;
        }
    }

    // ── Join / leave broadcast ────────────────────────────────────────────────────
    public void broadcastJoinMessage() {
        // Only players in her own level get the chat line; the sound plays at her position.
        if (!(level() instanceof ServerLevel sl)) return;
        // Set before sending, so onAddedToLevel will not announce this entity again once the flag
        // is saved.
        sentJoinMessage = true;
        for (Player p : sl.players()) {
            if (p instanceof ServerPlayer sp)
                sp.sendSystemMessage(
                    Component.literal("Hazel joined the game")
                        .withStyle(style -> style.withColor(ChatFormatting.YELLOW))
                );
        }
        // One of these five vanilla ambient sound ids is picked at random for each join.
        ResourceLocation[] caveIds = {
            ResourceLocation.withDefaultNamespace("ambient.cave"),
            ResourceLocation.withDefaultNamespace("ambient.basalt_deltas.mood"),
            ResourceLocation.withDefaultNamespace("ambient.soul_sand_valley.mood"),
            ResourceLocation.withDefaultNamespace("ambient.crimson_forest.mood"),
            ResourceLocation.withDefaultNamespace("ambient.warped_forest.mood"),
        };
        // The server level's random makes the choice, not the entity's.
        ResourceLocation chosen = caveIds[sl.getRandom().nextInt(caveIds.length)];
        // Builds a sound event from the id directly, without a registry lookup.
        net.minecraft.sounds.SoundEvent sound =
            net.minecraft.sounds.SoundEvent.createVariableRangeEvent(chosen);
        // AMBIENT category at volume 1.5, played with no excluded player so everyone nearby hears
        // it.
        sl.playSound(null, this.blockPosition(), sound, SoundSource.AMBIENT, 1.5f, 1.0f);
    }

    /**
     * Called by the untamed despawn, by bypass damage on an untamed Hazel, and at the end of the
     * death animation.
     */
    public void broadcastLeaveMessage() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (Player p : sl.players()) {
            if (p instanceof ServerPlayer sp)
                sp.sendSystemMessage(
                    Component.literal("Hazel left the game")
                        .withStyle(style -> style.withColor(ChatFormatting.YELLOW))
                );
        }
    }

    // ── Caesar cipher (+5) ────────────────────────────────────────────────────────
    private static String caesarEncode(String text) {
        // Shifts letters forward by 5 with wrap-around and keeps case. Example: 'z' is index 25,
        // (25 + 5) % 26 = 4, giving 'e'; 'A' becomes 'F'.
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Subtracting 'a' before the shift and adding it back after keeps the wrap inside the
            // lowercase range.
            if (c >= 'a' && c <= 'z') sb.append((char)('a' + (c - 'a' + 5) % 26));
            else if (c >= 'A' && c <= 'Z') sb.append((char)('A' + (c - 'A' + 5) % 26));
            else sb.append(c);
        }
        return sb.toString();
    }

    // ── Particles ─────────────────────────────────────────────────────────────────
    private void spawnHeartParticles() {
        // Used for taming, poppy heals and dyeing.
        if (!(level() instanceof ServerLevel sl)) return;
        // Twelve single-particle sends, each within a 1-block square and 0.5–1.5 blocks above her
        // feet.
        for (int i = 0; i < 12; i++) {
            sl.sendParticles(ParticleTypes.HEART,
                    this.getX() + (random.nextDouble() - 0.5) * 1.0,
                    this.getY() + 0.5 + random.nextDouble() * 1.0,
                    this.getZ() + (random.nextDouble() - 0.5) * 1.0,
                    1, 0, 0.05, 0, 0.02);
        }
    }

    /** Cherry leaves burst on death. */
    private void spawnDeathParticles() {
        // Centred on the middle of her current hitbox just before discard.
        if (!(level() instanceof ServerLevel sl)) return;
        double x = this.getX();
        double y = this.getY() + this.getBbHeight() * 0.5;
        double z = this.getZ();
        // Cherry leaves as the main visual — the falling petal aesthetic
        for (int i = 0; i < 30; i++) {
            // Thirty leaf particles in a 2-block spread, then fifteen hearts in a tighter
            // 1.5-block spread.
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES,
                    x + (random.nextDouble() - 0.5) * 2.0,
                    y + random.nextDouble() * 2.0,
                    z + (random.nextDouble() - 0.5) * 2.0,
                    1, 0, 0.02, 0, 0.01);
        }
        // A few hearts as a last goodbye
        for (int i = 0; i < 15; i++) {
            sl.sendParticles(ParticleTypes.HEART,
                    x + (random.nextDouble() - 0.5) * 1.5,
                    y + random.nextDouble() * 1.5,
                    z + (random.nextDouble() - 0.5) * 1.5,
                    1, 0, 0.02, 0, 0.01);
        }
    }

    // ── Nearest player helper ─────────────────────────────────────────────────────
    @Nullable
    private Player findNearestPlayer() {
        // Searches a box 128 blocks out on each side, then keeps the closest living non-spectator;
        // returns null when the box is empty.
        List<Player> players = level().getEntitiesOfClass(
                Player.class, getBoundingBox().inflate(128),
                p -> p.isAlive() && !p.isSpectator());
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            // Squared distance is enough for comparison and avoids a square root per player.
            double d = this.distanceToSqr(p);
            if (d < nearestD) {
                nearestD = d;
                nearest  = p;
            }
        }
        return nearest;
    }



    // ── GeckoLib ─────────────────────────────────────────────────────────────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Transition length of 2 ticks between animations; animController picks the animation each
        // frame.
        registrar.add(new AnimationController<>(this, "main_controller", 2, this::animController));
    }

    /**
     * Branches run in priority order: dying, untamed, sleeping, standing shield, bow draw, bow
     * shot, hit, sitting, then walk or idle by weapon mode.
     */
    private PlayState animController(AnimationState<HazelEntity> state) {
        AnimationController<HazelEntity> ctrl = state.getController();
        // Death — highest priority, locks entity until discard
        if (isDying()) {
            // Setting an animation only when the current name differs keeps the running one from
            // being set again each frame.
            if (!isCurrentAnim(ctrl, "animation.hazel.friendlydeath"))
                ctrl.setAnimation(ANIM_FRIENDLY_DEATH);
            return PlayState.CONTINUE;
        }
        // Every untamed state uses the plain idle loop, since an untamed Hazel does not move.
        if (!isTamedByPlayer()) {
            if (!isCurrentAnim(ctrl, "animation.hazel.idle"))
                ctrl.setAnimation(ANIM_IDLE);
            return PlayState.CONTINUE;
        }
        // ── Sleeping — side set server-side from synced data ────────────────────
        if (isSleepingInBed()) {
            // Reads the side the server chose; the client never decides it.
            int side = getSleepSide();
            switch (side) {
                case SLEEP_SIDE_LEFT  -> {
                    if (!isCurrentAnim(ctrl, "animation.hazel.friendlysleepleft"))
                        ctrl.setAnimation(ANIM_FRIENDLY_SLEEP_LEFT);
                }
                case SLEEP_SIDE_RIGHT -> {
                    if (!isCurrentAnim(ctrl, "animation.hazel.friendlysleepright"))
                        ctrl.setAnimation(ANIM_FRIENDLY_SLEEP_RIGHT);
                }
                // Covers SLEEP_SIDE_CENTER and any unexpected value.
                default -> {
                    if (!isCurrentAnim(ctrl, "animation.hazel.friendlysleep"))
                        ctrl.setAnimation(ANIM_FRIENDLY_SLEEP);
                }
            }
            return PlayState.CONTINUE;
        }
        // Shield — while standing still
        if (isShielding() && !state.isMoving()) {
            // A moving Hazel with the shield up falls through to the branches below, usually walk
            // or idle.
            if (!isCurrentAnim(ctrl, "animation.hazel.friendlyshield"))
                ctrl.setAnimation(ANIM_FRIENDLY_SHIELD);
            return PlayState.CONTINUE;
        }
        // Bow draw — pull back and hold
        if (isBowPulling()) {
            // The pull animation holds its last frame until the synced flag flips to shooting.
            if (!isCurrentAnim(ctrl, "animation.hazel.friendlybowpull"))
                ctrl.setAnimation(ANIM_FRIENDLY_BOW_PULL);
            return PlayState.CONTINUE;
        }
        // Bow shoot
        if (isBowShooting()) {
            if (!isCurrentAnim(ctrl, "animation.hazel.friendlybowshoot"))
                ctrl.setAnimation(ANIM_FRIENDLY_BOW_SHOOT);
            return PlayState.CONTINUE;
        }
        // Attacking
        if (isAttacking()) {
            // The hit pose covers both normal swings and the crit jump, since both set the
            // attacking flag.
            if (!isCurrentAnim(ctrl, "animation.hazel.friendlyhit"))
                ctrl.setAnimation(ANIM_FRIENDLY_HIT);
            return PlayState.CONTINUE;
        }
        // Sitting
        if (getBehavior() == BEHAVIOR_SIT) {
            // Sit outranks movement, so a sitting Hazel pushed by others keeps the sit pose.
            if (!isCurrentAnim(ctrl, "animation.hazel.friendlysit"))
                ctrl.setAnimation(ANIM_FRIENDLY_SIT);
            return PlayState.CONTINUE;
        }
        // The bow variants depend only on the synced weapon mode, not on whether a target exists.
        if (state.isMoving()) {
            if (getWeaponMode() == WEAPON_BOW) {
                if (!isCurrentAnim(ctrl, "animation.hazel.friendlywalkbow"))
                    ctrl.setAnimation(ANIM_FRIENDLY_WALK_BOW);
            } else {
                if (!isCurrentAnim(ctrl, "animation.hazel.friendlywalk"))
                    ctrl.setAnimation(ANIM_FRIENDLY_WALK);
            }
        } else {
            if (getWeaponMode() == WEAPON_BOW) {
                if (!isCurrentAnim(ctrl, "animation.hazel.friendlyidlebow"))
                    ctrl.setAnimation(ANIM_FRIENDLY_IDLE_BOW);
            } else {
                if (!isCurrentAnim(ctrl, "animation.hazel.friendlyidle"))
                    ctrl.setAnimation(ANIM_FRIENDLY_IDLE);
            }
        }
        return PlayState.CONTINUE;
    }

    /**
     * False when nothing is playing yet, so the caller sets its animation.
     */
    private boolean isCurrentAnim(AnimationController<?> controller, String animName) {
        // Compares the running animation's name with the exact string used in the RawAnimation
        // constants.
        if (controller.getCurrentAnimation() == null) return false;
        return controller.getCurrentAnimation().animation().name().equals(animName);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // ── Sounds ────────────────────────────────────────────────────────────────────
    @Nullable @Override protected SoundEvent getAmbientSound()   { return null; }
    /**
     * The vanilla hurt and death sounds are off; hurt() plays the player hurt sound itself when
     * damage lands.
     */
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()     { return null; }

    /**
     * Others can push her; travel still zeroes any velocity while she is untamed, asleep or dying.
     */
    @Override
    public boolean isPushable() { return true; }

    /**
     * Her name tag shows only once she is tamed.
     */
    @Override
    public boolean shouldShowName() { return isTamedByPlayer(); }

    // ══════════════════════════════════════════════════════════════════════════════
    // AI Goals
    // ══════════════════════════════════════════════════════════════════════════════

    static class HazelBehaviorGoal extends Goal {
        /**
         * Priority 0 in the goal selector while untamed.
         */
        private final HazelEntity entity;
        HazelBehaviorGoal(HazelEntity entity) {
            this.entity = entity;
            // Holding MOVE blocks every other MOVE goal, which is every custom goal below, for as
            // long as she is untamed.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }
        /**
         * Runs for the whole untamed phase and ends the tick taming happens.
         */
        @Override public boolean canUse()         { return !entity.isTamedByPlayer(); }
        @Override public boolean canContinueToUse() { return !entity.isTamedByPlayer(); }
        @Override public void tick() {
            // Stops any path and zeroes velocity every tick, alongside the zeroing in travel.
            entity.getNavigation().stop();
            entity.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Picks between bow and sword by distance each tick, starts draws and swings, and paths toward
     * the target; tickTamed carries out the timed parts.
     */
    static class HazelMeleeAttackGoal extends Goal {
        private final HazelEntity entity;
        HazelMeleeAttackGoal(HazelEntity entity) {
            this.entity = entity;
            // Holding MOVE and LOOK lets it interrupt the follow, bed and wander goals, which have
            // lower priority.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Runs only when tamed, not sitting, awake, and with a live target that still passes
            // isValidTarget.
            if (!entity.isTamedByPlayer()) return false;
            if (entity.getBehavior() == BEHAVIOR_SIT) return false;
            if (entity.isSleepingInBed()) return false;
            LivingEntity t = entity.getTarget();
            return t != null && t.isAlive() && entity.isValidTarget(t);
        }
        /**
         * Uses the same test as canUse, so sitting, sleeping or losing the target ends the goal
         * and stop() clears the target.
         */
        @Override public boolean canContinueToUse() { return canUse(); }

        @Override
        public void tick() {
            // Re-reads the target because swapToClosestThreat may change it partway through the
            // tick.
            LivingEntity t = entity.getTarget();
            if (t == null) return;

            // If shielding or in any animation, just hold still — tickTamed() drives everything
            if (entity.isShielding() || entity.isBowPulling()
                    || entity.isBowShooting() || entity.perfectBlockActive) {
                // While a shield or bow state runs, it only holds her still and leaves the timing
                // to tickTamed.
                entity.getNavigation().stop();
                entity.setDeltaMovement(Vec3.ZERO);
                return;
            }

            // Runs before distance is measured, so a swap takes effect in this same tick.
            swapToClosestThreat();
            // Picks up the target that swapToClosestThreat may have set.
            t = entity.getTarget();
            if (t == null) return;

            entity.getLookControl().setLookAt(t, 30.0f, 30.0f);

            // Example: with the bow selected and a target 30 blocks away, no branch below draws or
            // swings, so she only walks toward it at bow speed until it is within 24.
            double dist = entity.distanceTo(t);

            // Don't enter new action state while mid-shield/mid-shot — gate already checked above
            if (entity.isShielding() || entity.isBowPulling() || entity.isBowShooting()) return;

            // ── Decide: bow or sword ──────────────────────────────────────────────
            // Bow condition: out of melee range (> 6), in range (≤ 24), off cooldown,
            // not mid-jump.
            if (dist > BOW_MIN_RANGE && dist <= BOW_MAX_RANGE
                    && entity.getWeaponMode() == WEAPON_BOW
                    && entity.bowCooldown <= 0
                    && !entity.inCritJump) {
                // Bow is active — start the draw animation
                entity.getNavigation().stop();
                // Starting the draw here hands control to tickTamed's pull and shoot branches
                // until the shot ends.
                entity.setBowPulling(true);
                entity.bowPullTimer = 0;
                return; // tickTamed will drive the rest
            }

            // Roll to switch from sword to bow when at range
            if (dist > BOW_MIN_RANGE && entity.getWeaponMode() == WEAPON_SWORD
                    && entity.bowCooldown <= 0
                    && entity.random.nextDouble() < BOW_SWITCH_CHANCE) {
                // Returns right after switching, so the draw starts on a later tick if the range
                // rules still hold.
                entity.setWeaponMode(WEAPON_BOW);
                return;
            }

            // If target closed within melee range, go sword
            if (dist <= BOW_MIN_RANGE && entity.getWeaponMode() == WEAPON_BOW) {
                // Only switch while the target is still alive
                if (t.isAlive()) entity.setWeaponMode(WEAPON_SWORD);
            }

            // ── Melee attack ──────────────────────────────────────────────────────
            if (dist <= TAMED_SWING_RANGE && entity.getWeaponMode() == WEAPON_SWORD)
                entity.performAttack(t);

            // ── Movement ──────────────────────────────────────────────────────────
            if (dist > 1.5) {
                // With the bow selected she walks at about 0.606 × 0.33 ≈ 0.2 effective speed;
                // with the sword she uses the full 0.33.
                double speed = entity.getWeaponMode() == WEAPON_BOW ? BOW_WALK_SPEED / TAMED_SPEED : 1.0;
                // A new path to the target is requested on every tick she is more than 1.5 blocks
                // away.
                entity.getNavigation().moveTo(t, speed);
            } else {
                // At 1.5 blocks or closer she stops pathing and relies on swings and crit jumps.
                entity.getNavigation().stop();
            }
        }

        /**
         * Belongs to each goal instance, so each Hazel keeps her own swap count.
         */
        private int swapCheckTimer       = 0;
        /**
         * A swap is checked on every fifth tick of the goal.
         */
        private static final int   SWAP_CHECK_INTERVAL  = 5;   // re-evaluate every 5 ticks
        /**
         * Example: with the current target at 8 blocks, a rival at 5.5 is 2.5 closer and takes
         * over; one at 6.5 is only 1.5 closer and does not.
         */
        private static final double SWAP_THRESHOLD       = 2.0; // new target must be 2+ blocks closer

        /**
         * Looks for a closer valid enemy within 12 blocks and switches only when it is at least
         * SWAP_THRESHOLD closer.
         */
        private void swapToClosestThreat() {
            swapCheckTimer++;
            // Skipped checks return without touching the target.
            if (swapCheckTimer < SWAP_CHECK_INTERVAL) return;
            swapCheckTimer = 0;

            LivingEntity current = entity.getTarget();
            if (current == null) return;
            double currentDist = entity.distanceTo(current);

            // Uses isValidTarget, so creepers, players and the listed mod entities are never
            // swapped in.
            List<LivingEntity> nearby = entity.level().getEntitiesOfClass(
                    LivingEntity.class,
                    entity.getBoundingBox().inflate(12),
                    e -> entity.isValidTarget(e));

            // Starts from the current target, so only strictly closer entities can replace it.
            LivingEntity closest = current;
            double closestDist = currentDist;
            for (LivingEntity e : nearby) {
                double d = entity.distanceTo(e);
                if (d < closestDist) {
                    closestDist = d;
                    closest     = e;
                }
            }

            // Only swap if the new target is meaningfully closer (not just ±0.1 jitter)
            if (closest != current && (currentDist - closestDist) >= SWAP_THRESHOLD) {
                // Setting the target here changes what the target selector had chosen.
                entity.setTarget(closest);
            }
        }

        /**
         * Clearing the target on stop lets the follow and wander goals, which need no target,
         * start again.
         */
        @Override public void stop() {
            entity.setTarget(null);
            entity.getNavigation().stop();
        }
    }

    /**
     * This goal follows the owner only in follow mode. It stops for sleep, combat start or an
     * offline owner or one in another dimension.
     */
    static class HazelFollowOwnerGoal extends Goal {
        /**
         * Priority 2; HazelMeleeAttackGoal at priority 1 shares MOVE and LOOK, so the selector
         * stops this goal as soon as combat starts.
         */
        private final HazelEntity entity;

        HazelFollowOwnerGoal(HazelEntity entity) {
            this.entity = entity;
            // MOVE and LOOK together keep the lower-priority look goals from turning her away from
            // the owner.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Starts only in follow mode, without a target, awake, with the owner online in the
            // same level.
            if (!entity.isTamedByPlayer()) return false;
            if (entity.getBehavior() != BEHAVIOR_FOLLOW) return false;
            if (entity.getTarget() != null) return false;
            if (entity.isSleepingInBed()) return false;
            Player owner = entity.getOwner();
            // Starts beyond 4 blocks and, in canContinueToUse, goes on until 2.5, so she does not
            // start and stop around a single distance.
            return owner != null && owner.level() == entity.level()
                    && entity.distanceTo(owner) > 4.0; // start following at 4 blocks
        }

        @Override
        public boolean canContinueToUse() {
            if (!entity.isTamedByPlayer()) return false;
            if (entity.getBehavior() != BEHAVIOR_FOLLOW) return false;
            if (entity.isSleepingInBed()) return false;
            Player owner = entity.getOwner();
            // Unlike canUse, a new target does not end the goal here; the higher-priority melee
            // goal takes over instead.
            return owner != null && owner.level() == entity.level()
                    && entity.distanceTo(owner) > 2.5; // stop at 2.5 blocks
        }

        @Override
        public void tick() {
            // Looks the owner up again each tick, since they may log out during the goal.
            Player owner = entity.getOwner();
            if (owner == null) return;

            // Always look at the player when following
            entity.getLookControl().setLookAt(owner, 30.0f, 30.0f);

            // Teleport if too far
            if (entity.distanceTo(owner) > 20.0) {
                // Beyond 20 blocks she jumps to the owner's exact position instead of pathing.
                entity.teleportTo(owner.getX(), owner.getY(), owner.getZ());
                entity.getNavigation().stop();
                return;
            }

            // Repaths every tick, so the path keeps up with a moving owner.
            entity.getNavigation().moveTo(owner, 1.0);
        }

        @Override
        public void stop() {
            // Stops the path when the goal ends so she does not walk on toward a stale position.
            entity.getNavigation().stop();
        }
    }
    /** Navigates to the nearest empty bed within BED_SEARCH_RADIUS at night. */
    static class HazelFindBedGoal extends Goal {
        /**
         * Priority 3, so following the owner beats bed seeking and both beat wandering.
         */
        private final HazelEntity entity;
        /**
         * Set by canUse, used by start and tick, and cleared once she tries the bed or the goal
         * stops.
         */
        @Nullable private BlockPos targetBed = null;
        /**
         * Counted down only by canUse calls, not by ticks, so the pause lasts 100 calls.
         */
        private int retryCooldown = 0;

        /**
         * Set only by stop() after a walk ended short of the bed.
         */
        private static final int BED_RETRY_COOLDOWN = 100; // canUse() calls before the next search

        HazelFindBedGoal(HazelEntity entity) {
            this.entity = entity;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Needs tamed, not sitting and awake; follow and wander mode can both seek a bed.
            if (!entity.isTamedByPlayer()) return false;
            if (entity.getBehavior() == BEHAVIOR_SIT) return false;
            if (entity.isSleepingInBed()) return false;
            // Only seek a bed at night
            if (entity.level().isDay()) return false;
            // After a walk that ended short of the bed the search rests, so wander and follow get
            // their turn instead of the same bed being picked again at once.
            if (retryCooldown > 0) { retryCooldown--; return false; }
            // Each allowed call runs the full 1445-block scan.
            targetBed = entity.findNearbyEmptyBed();
            return targetBed != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends once tryGoToBed has put her in bed.
            if (entity.isSleepingInBed()) return false; // already in bed
            if (targetBed == null) return false;
            if (entity.level().isDay()) return false;   // daytime — abandon
            if (entity.getBehavior() == BEHAVIOR_SIT) return false;
            // An empty or finished path ends the goal; stop() then starts the retry cooldown.
            if (entity.getNavigation().isDone()) return false; // no path left to follow
            // Keep trying until actually adjacent (within 1.5 blocks) — tryGoToBed() does the final check
            return entity.distanceToSqr(
                    targetBed.getX() + 0.5, targetBed.getY(), targetBed.getZ() + 0.5) > 1.5;
        }

        @Override
        public void start() {
            if (targetBed != null) {
                // Paths to the centre of the head block at normal speed, just once; the goal ends
                // when that path finishes.
                entity.getNavigation().moveTo(
                        targetBed.getX() + 0.5, targetBed.getY(), targetBed.getZ() + 0.5, 1.0);
            }
        }

        @Override
        public void tick() {
            if (targetBed == null) return;
            // Compares squared distance with 1.5, meaning about 1.22 blocks.
            double dsq = entity.distanceToSqr(
                    targetBed.getX() + 0.5, targetBed.getY(), targetBed.getZ() + 0.5);
            // Example: standing 1 block from the head centre gives dsq 1.0, which passes; 1.3
            // blocks gives 1.69, which does not.
            if (dsq <= 1.5) {
                // Close enough — attempt bed registration
                entity.tryGoToBed(targetBed);
                // Clearing the target makes canContinueToUse fail, and stop() then sees null and
                // sets no retry cooldown, whether or not tryGoToBed succeeded.
                targetBed = null;
            }
        }

        @Override
        public void stop() {
            // The cooldown starts only when the path ran out with a bed still chosen; stops for
            // daylight, sitting or a successful bed skip it.
            if (targetBed != null && entity.getNavigation().isDone()) retryCooldown = BED_RETRY_COOLDOWN;
            targetBed = null;
        }
    }

    /**
     * Wanders to a random reachable position a few blocks away.
     */
    static class HazelWanderGoal extends Goal {
        /**
         * Priority 4, the lowest MOVE goal, so following, bed seeking and melee all come first.
         */
        private final HazelEntity hazel;
        /**
         * Set by pickRandomTarget and used once by start.
         */
        private double targetX, targetY, targetZ;
        /**
         * Counted down only by canUse calls, and set only in stop().
         */
        private int cooldownTicks = 0;

        /**
         * stop() adds 0–39 to this, giving a pause of 80–119 canUse calls.
         */
        private static final int WANDER_COOLDOWN  = 80;  // ticks between wander attempts
        /**
         * Added to a base of 3, so targets land 3 to 13 blocks away.
         */
        private static final int WANDER_DISTANCE  = 10;

        HazelWanderGoal(HazelEntity entity) {
            this.hazel = entity;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Runs only in wander mode, tamed, without a target, awake and not mid-attack.
            if (!hazel.isTamedByPlayer()) return false;
            if (hazel.getBehavior() != BEHAVIOR_WANDER) return false;
            // Any target makes canUse and canContinueToUse fail, so combat ends wandering.
            if (hazel.getTarget() != null) return false;   // combat takes priority
            if (hazel.isSleepingInBed()) return false;
            if (hazel.isAttacking()) return false;
            // A failed pickRandomTarget does not start the cooldown, so a blocked spot tries again
            // on the next call.
            if (cooldownTicks > 0) { cooldownTicks--; return false; }
            // Does the path search only after every cheap check has passed.
            return pickRandomTarget();
        }

        @Override
        public boolean canContinueToUse() {
            if (!hazel.isTamedByPlayer()) return false;
            if (hazel.getBehavior() != BEHAVIOR_WANDER) return false;
            if (hazel.getTarget() != null) return false;
            if (hazel.isSleepingInBed()) return false;
            if (hazel.isAttacking()) return false;
            // Ends when the path finishes or fails; stop() then starts the cooldown.
            return !hazel.getNavigation().isDone();
        }

        @Override
        public void start() {
            // 1.2 times her movement attribute, faster than following at 1.0.
            hazel.getNavigation().moveTo(targetX, targetY, targetZ, 1.2);
        }

        @Override
        public void stop() {
            hazel.getNavigation().stop();
            // Every end of a wander, finished or interrupted, starts a new pause.
            cooldownTicks = WANDER_COOLDOWN + hazel.getRandom().nextInt(40);
        }

        /**
         * Tries up to 10 random positions around Hazel. Returns true and stores the
         * target if a reachable path is found. The first reachable candidate wins.
         */
        private boolean pickRandomTarget() {
            // Each try costs one path search, so a fully blocked area costs ten searches per
            // canUse call.
            for (int attempt = 0; attempt < 10; attempt++) {
                double angle = hazel.getRandom().nextDouble() * Math.PI * 2.0;
                // Distances fall between 3 and 13 blocks, evenly spread.
                double dist  = 3.0 + hazel.getRandom().nextDouble() * WANDER_DISTANCE;
                double tx    = hazel.getX() + Math.cos(angle) * dist;
                double tz    = hazel.getZ() + Math.sin(angle) * dist;
                // Targets use her current height; createPath must find a route to that block.
                double ty    = hazel.getY(); // same level

                // Accuracy 0 means the path must reach the block itself, and canReach rejects
                // partial paths.
                Path path = hazel.getNavigation().createPath(BlockPos.containing(tx, ty, tz), 0);
                if (path != null && path.canReach()) {
                    targetX = tx;
                    targetY = ty;
                    targetZ = tz;
                    return true;
                }
            }
            // False means canUse fails this call with no cooldown set.
            return false;
        }
    }
}
