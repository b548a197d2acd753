/*
 * Runs a multi-phase boss on the server: tick() walks a fixed priority chain (spawn immunity,
 * death, counter sequences, intro or return dialogue, crack, rage, then the first active attack
 * sequence) and falls back to tickBattle, which chases the tracked player and rolls a new
 * behaviour on a random timer. Each attack is a begin* method that sets a flag and zeroes its
 * counters, paired with a tick* method that advances them and clears the flag when done. setState
 * and setPhase mirror the server fields into synced entity data, which the GeckoLib controller
 * reads on the client to pick an animation. hurt() filters damage, reflects foreign projectiles,
 * absorbs overpowered hits and starts the crack at 50% health and the rage at 15%. The tracked
 * player UUID, spawned-mob list, music timers and boss bar are shared by most methods, and a
 * chosen subset of fields survives saves through NBT.
 */
package com.jalviren.array.entity;

import com.jalviren.array.advancement.ModAdvancements;
import com.jalviren.array.block.ModBlocks;
import com.jalviren.array.item.AxiomFragmentItem;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.VoidDimensionStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Bogged;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Extends Monster for vanilla health, navigation and goal handling, and implements GeoEntity so
 * GeckoLib can animate its model from the synced state.
 */
public class ExecVoidEntity extends Monster implements GeoEntity {

    /**
     * With true, fire and lava damage skip this entity, which matters because its fight fills the
     * area with small fireballs and wither skulls.
     */
    @Override public boolean fireImmune() { return true; }

    /**
     * Per-instance animation cache that GeckoLib expects back from getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The first six clips loop for resting and walking states; the ones from ANIM_SLASH1 on use
     * thenPlayAndHold, so each stays on its last frame until the server moves to another state.
     */
    private static final RawAnimation ANIM_STAND       = RawAnimation.begin().thenLoop("animation.exec_void.stand");
    private static final RawAnimation ANIM_IDLE        = RawAnimation.begin().thenLoop("animation.exec_void.idle");
    private static final RawAnimation ANIM_CRACK_IDLE  = RawAnimation.begin().thenLoop("animation.exec_void.crackidle");
    private static final RawAnimation ANIM_CRACK_STAND = RawAnimation.begin().thenLoop("animation.exec_void.crackstand");
    private static final RawAnimation ANIM_WALK        = RawAnimation.begin().thenLoop("animation.exec_void.walk");
    private static final RawAnimation ANIM_CRACK_WALK  = RawAnimation.begin().thenLoop("animation.exec_void.crackwalk");
    private static final RawAnimation ANIM_SLASH1           = RawAnimation.begin().thenPlayAndHold("animation.exec_void.slash1");
    private static final RawAnimation ANIM_SLASH2           = RawAnimation.begin().thenPlayAndHold("animation.exec_void.slash2");
    private static final RawAnimation ANIM_CRACK_SLASH1     = RawAnimation.begin().thenPlayAndHold("animation.exec_void.crackslash1");
    private static final RawAnimation ANIM_CRACK_SLASH2     = RawAnimation.begin().thenPlayAndHold("animation.exec_void.crackslash2");
    private static final RawAnimation ANIM_PHASE_OUT        = RawAnimation.begin().thenPlayAndHold("animation.exec_void.phase_out");
    private static final RawAnimation ANIM_PHASE_IN         = RawAnimation.begin().thenPlayAndHold("animation.exec_void.phase_in");
    private static final RawAnimation ANIM_CRACK_PHASE_OUT  = RawAnimation.begin().thenPlayAndHold("animation.exec_void.crackphase_out");
    private static final RawAnimation ANIM_CRACK_PHASE_IN   = RawAnimation.begin().thenPlayAndHold("animation.exec_void.crackphase_in");
    private static final RawAnimation ANIM_STANCE           = RawAnimation.begin().thenPlayAndHold("animation.exec_void.stance");
    private static final RawAnimation ANIM_CRACK_STANCE     = RawAnimation.begin().thenPlayAndHold("animation.exec_void.crackstance");
    private static final RawAnimation ANIM_SUMMON           = RawAnimation.begin().thenPlayAndHold("animation.exec_void.summon");
    private static final RawAnimation ANIM_CRACK_SUMMON     = RawAnimation.begin().thenPlayAndHold("animation.exec_void.cracksummon");
    private static final RawAnimation ANIM_ATTACK           = RawAnimation.begin().thenPlayAndHold("animation.exec_void.attack");
    private static final RawAnimation ANIM_CRACK_ATTACK     = RawAnimation.begin().thenPlayAndHold("animation.exec_void.crackattack");
    private static final RawAnimation ANIM_CHARGE           = RawAnimation.begin().thenPlayAndHold("animation.exec_void.charge");
    private static final RawAnimation ANIM_CHARGE_SUMMON       = RawAnimation.begin().thenPlayAndHold("animation.exec_void.chargesummon");
    private static final RawAnimation ANIM_CRACK_CHARGE        = RawAnimation.begin().thenPlayAndHold("animation.exec_void.crackcharge");
    private static final RawAnimation ANIM_CRACK_CHARGE_SUMMON = RawAnimation.begin().thenPlayAndHold("animation.exec_void.crackchargesummon");
    private static final RawAnimation ANIM_CRACK            = RawAnimation.begin().thenPlayAndHold("animation.exec_void.crack");
    private static final RawAnimation ANIM_DEATH            = RawAnimation.begin().thenPlayAndHold("animation.exec_void.death");
    private static final RawAnimation ANIM_FADE             = RawAnimation.begin().thenPlayAndHold("animation.exec_void.fade");

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecVoidEntity.class);

    /**
     * Synced copy of currentState; clients only learn the state through this accessor because
     * tick() returns early on the client side.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
        SynchedEntityData.defineId(ExecVoidEntity.class, EntityDataSerializers.INT);
    /**
     * Synced copy of currentPhase, read by getPhaseForRenderer on the client.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
        SynchedEntityData.defineId(ExecVoidEntity.class, EntityDataSerializers.INT);

    /**
     * Both values start at 0, which equals STATE_STAND and PHASE_INTRO, matching the defaults of
     * currentState and currentPhase.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, 0);
        builder.define(DATA_PHASE, 0);
    }

    /**
     * Both getters read the synced values, so they give the right answer on the client, where the
     * plain int fields are never updated.
     */
    public int getStateForRenderer()  { return this.entityData.get(DATA_STATE); }
    public int getPhaseForRenderer()  { return this.entityData.get(DATA_PHASE); }
    /**
     * Always change state and phase through these two setters; assigning currentState or
     * currentPhase directly would leave clients showing the old animation.
     */
    private void setState(int s)      { currentState = s; this.entityData.set(DATA_STATE, s); }
    private void setPhase(int p)      { currentPhase = p; this.entityData.set(DATA_PHASE, p); }

    // ── States ────────────────────────────────────────────────────────────────
    public static final int STATE_STAND           = 0;  // standing, facing player, neutral
    /**
     * These ints are what animController switches on; a value with no case there falls back to the
     * crack idle animation, so a new state needs both a constant and a case.
     */
    public static final int STATE_IDLE            = 1;
    public static final int STATE_WALK            = 2;
    public static final int STATE_SLASH1          = 3;
    public static final int STATE_SLASH2          = 4;
    public static final int STATE_PHASE_OUT       = 5;
    public static final int STATE_PHASE_IN        = 6;
    public static final int STATE_CRACK_PHASE_OUT = 7;
    public static final int STATE_CRACK_PHASE_IN  = 8;
    public static final int STATE_STANCE          = 9;
    public static final int STATE_SUMMON          = 10;
    public static final int STATE_ATTACK          = 11;
    public static final int STATE_CHARGE          = 12;
    public static final int STATE_CHARGE_SUMMON   = 13;
    public static final int STATE_CRACK_CHARGE    = 14;  // crack phase charge
    public static final int STATE_CRACK_CHARGE_SUMMON = 15; // crack phase charge summon after explosion
    public static final int STATE_CRACK           = 16;
    public static final int STATE_CRACK_STAND     = 17;
    public static final int STATE_CRACK_IDLE      = 18;
    public static final int STATE_DYING           = 19;  // death anim
    public static final int STATE_FADE            = 20;  // fade anim
    public static final int STATE_CRACK_WALK      = 21;  // crackwalk between attacks
    public static final int STATE_CRACK_SLASH1    = 22;  // crackslash1
    public static final int STATE_CRACK_SLASH2    = 23;  // crackslash2
    public static final int STATE_CRACK_STANCE    = 24;  // crackstance while summoning
    public static final int STATE_CRACK_SUMMON    = 25;  // cracksummon after stance
    public static final int STATE_CRACK_ATTACK    = 26;  // crackattack during fireball volleys + skull volleys

    // ── Phases ────────────────────────────────────────────────────────────────
    public static final int PHASE_INTRO      = 0;
    /**
     * setPhase only ever moves the phase forward during play: intro to one in beginPhaseOne, one
     * to two in beginPhaseTwo, two to three in enterPhaseThree, and any phase to death in
     * beginDeath.
     */
    public static final int PHASE_ONE        = 1;
    public static final int PHASE_TWO        = 2;
    public static final int PHASE_THREE      = 3;
    public static final int PHASE_DEATH      = 4;  // death sequence active

    // ── Stats ─────────────────────────────────────────────────────────────────
    private static final double MAX_HEALTH       = 5000.0;
    /**
     * Distance within which a survival player starts the intro or the return dialogue, and the
     * radius tickBattle searches when it has lost its target.
     */
    private static final double TALK_RANGE       = 15.0;
    /**
     * isInMeleeRange adds 0.5 to this, so the real horizontal reach of a slash is 3.0 blocks.
     */
    private static final double ATTACK_RANGE     = 2.5;
    /**
     * Teleport stance lands exactly this far from the boss, on a random point of a circle, never
     * nearer.
     */
    private static final double TELEPORT_DIST    = 7.0;
    /**
     * The charge teleport uses a 10-block circle around the boss rather than around the player.
     */
    private static final double CHARGE_TELEPORT_DIST = 10.0;
    /**
     * Base movement-speed value; dialogue, crack, rage and death set the attribute to 0 and the
     * phase changes restore this or WALK_SPEED_P3.
     */
    private static final double WALK_SPEED       = 0.32;
    private static final double WALK_SPEED_P3    = 0.40;  // phase 3
    /**
     * Slash damage in phases one and two; MELEE_DAMAGE_P3 replaces it in phase three and is also
     * the triple-slash damage.
     */
    private static final float  MELEE_DAMAGE     = 10.0f;
    private static final float  MELEE_DAMAGE_P3  = 16.0f;

    // ── Timing (ticks) ────────────────────────────────────────────────────────
    private static final int BURST_PHASE_ANIM_TICKS = 4;
    private static final int BURST_BETWEEN_TICKS    = 4;
    /**
     * Teleports per burst: 4 cycles of 12 ticks is 48 ticks, and 7 cycles in phase three is 84
     * ticks, before the freeze and laugh stages.
     */
    private static final int BURST_COUNT            = 4;
    private static final int BURST_COUNT_P3         = 7;
    /**
     * After the last teleport the boss stands idle 10 ticks, waits 10 more, laughs, then pauses
     * 40; only then does the 60-tick window without melee starts begin.
     */
    private static final int BURST_FREEZE_TICKS     = 10;
    private static final int BURST_LAUGH_DELAY      = 10;
    private static final int BURST_POST_LAUGH_PAUSE = 40;
    private static final int POST_BURST_ATTACK_IMMUNITY = 60;
    /**
     * A burst destination must be at least 4 blocks horizontally from the tracked player unless no
     * such spot is found.
     */
    private static final double BURST_MIN_PLAYER_DIST = 4.0;

    // ---- Fireball volley ----
    private static final int FIREBALL_VOLLEY_COUNT    = 3;
    private static final int FIREBALL_PER_VOLLEY      = 6;
    private static final int FIREBALL_BETWEEN_SHOTS   = 4;
    private static final int FIREBALL_VOLLEY_GAP      = 20;
    private static final int FIREBALL_POST_PAUSE      = 40;
    /**
     * Each velocity component gets a uniform offset in [-0.175, 0.175), so shots fan out around
     * the straight line to the player.
     */
    private static final double FIREBALL_SPREAD       = 0.35;

    // ---- Wither skull volley (Phase 3) ----
    private static final int SKULL_COUNT          = 10;
    private static final int SKULL_BETWEEN_SHOTS  = 5;
    private static final int SKULL_POST_PAUSE     = 40;

    /**
     * Length of each half of the teleport stance: 10 ticks phasing out, teleport, then 10 ticks
     * phasing in before the stance begins.
     */
    private static final int PHASE_ANIM_TICKS  = 10;
    private static final int INTRO_MSG_INTERVAL = 60;
    /**
     * Must not exceed INTRO_MESSAGES.length, because the index only advances when a line is sent;
     * with 11 lines every 60 ticks the last line goes out 660 ticks after the trigger, then
     * INTRO_BATTLE_DELAY adds 100 more.
     */
    private static final int INTRO_MSG_COUNT    = 11;   // 11 messages (indices 0-10)
    private static final int INTRO_BATTLE_DELAY = 100;
    /**
     * The stance holds 80 ticks before choosing an action, then stands 60 more; the 300-tick
     * cooldown then keeps rollBehaviour from choosing another teleport stance.
     */
    private static final int STANCE_TICKS       = 80;
    private static final int POST_STANCE_STAND_TICKS = 60;
    private static final int STANCE_SUMMON_COOLDOWN  = 300;
    /**
     * Set only by doEvokerSummon, so in phase two an evoker can appear at most once per 2400 ticks
     * counted while the battle chain runs.
     */
    private static final int EVOKER_SUMMON_COOLDOWN  = 2400; // 2 min
    private static final int EVOKER_STUN_TICKS       = 200;  // 10 sec
    /**
     * Wind-up length of a charge; the explosion payoff fires when chargeTimer reaches 140.
     */
    private static final int CHARGE_TICKS         = 140;
    /**
     * The cooldown keeps counting down while the 15-tick slash plays, so in phases one and two
     * about 10 ticks remain after the slash, and in phase three none remain.
     */
    private static final int ATTACK_COOLDOWN_TICKS= 25;
    private static final int ATTACK_COOLDOWN_P3   = 15;
    /**
     * The hit check runs at SLASH_ANIM_TICKS / 2, which is tick 7 with integer division.
     */
    private static final int SLASH_ANIM_TICKS     = 15;
    private static final int CRACK_ANIM_TICKS     = 60;
    private static final int CRACK_MSG_COUNT      = 3;
    private static final int CRACK_MSG_INTERVAL   = 120;
    private static final int DEATH_MSG_DELAY      = 40;
    private static final int FADE_ANIM_TICKS      = 40;
    /**
     * Idle time after a charge explosion in phases one and two; phase three chains straight into a
     * skull volley instead.
     */
    private static final int EXPLOSION_RESUME_TICKS = 20;
    // Phase 1/2 roll a behaviour every 80-160 ticks; Phase 3 every 40-100 ticks
    private static final int BEHAVIOUR_MIN        = 80;
    private static final int BEHAVIOUR_MAX        = 160;
    private static final int BEHAVIOUR_MIN_P3     = 40;
    private static final int BEHAVIOUR_MAX_P3     = 100;

    /**
     * Set by safeTeleportTo; while it is above 0 tickBattle will not start a slash, so the boss
     * cannot strike on the tick it lands.
     */
    private static final int POST_TELEPORT_IMMUNITY_TICKS = 10;

    // ── Phase 3 ───────────────────────────────────────────────────────────────
    private static final double PHASE3_HEALTH_THRESHOLD = 0.15;
    /**
     * The rage lasts 100 ticks, with its chat line at tick 40, before phase three starts.
     */
    private static final int    PHASE3_STUN_TICKS       = 100;
    private static final int    PHASE3_MSG_DELAY        = 40;

    // ── Phase 3 New Attack Timing ─────────────────────────────────────────────
    private static final int    GROUND_SLAM_RADIUS      = 6;
    private static final float  GROUND_SLAM_DAMAGE      = 6.0f;

    /**
     * The pull adds velocity for 10 ticks, then the boss waits until tick 15 and starts a slash.
     */
    private static final int    VOID_PULL_TICKS         = 10;

    /**
     * Three slashes with an 8-tick gap: 15 ticks for the first, then 23 ticks each for the other
     * two, about 61 ticks in all.
     */
    private static final int    TRIPLE_SLASH_COUNT      = 3;
    private static final int    TRIPLE_SLASH_GAP        = 8;

    /**
     * Phase three re-rolls player debuffs every 160 ticks while no Kernel sequence is running.
     */
    private static final int    DEBUFF_COOLDOWN_TICKS   = 160;

    // ── KernelInvoke (Phase 3 opener) ─────────────────────────────────────────
    private static final int    KINVOKE_TELEPORT_DIST   = 5;
    private static final int    KINVOKE_SKULLS_BATCH1   = 10;
    private static final int    KINVOKE_SKULLS_BATCH2   = 10;
    private static final int    KINVOKE_SKULLS_BATCH3A  = 2;
    private static final int    KINVOKE_SKULLS_BATCH3B  = 2;
    private static final int    KINVOKE_SKULL_BETWEEN_SHOTS = 5;
    private static final int    KINVOKE_WAIT_TICKS      = 10; // 0.5s between TP and skulls

    // ── Return dialogue (player respawn fix) ─────────────────────────────────
    private static final int    RETURN_MSG_INTERVAL     = 60;
    /**
     * Must not exceed RETURN_MESSAGES.length; the dialogue only ends when returnMsgIndex reaches
     * this count, and the index only grows when a line is sent.
     */
    private static final int    RETURN_MSG_COUNT        = 2;
    private static final int    RETURN_BATTLE_DELAY     = 60;
    private static final String[] RETURN_MESSAGES = {
        "Well well well, you're back",
        "Let's get this over with",
    };

    // Music loop lengths (in ticks)
    private static final int MUSIC1_LENGTH_TICKS = 2820;  // 2:21
    /**
     * A player's music timer resends the track when it reaches this length, so the value must
     * match the audio length; at 20 ticks per second 3140 ticks is 157 seconds.
     */
    private static final int MUSIC2_LENGTH_TICKS = 3140;  // 2:37

    // Initial timer offset for players who join while the music is already running
    private static final int MUSIC_RESEND_EARLY = 40;

    /**
     * A reflected projectile's new velocity has this length, aimed at a point one block above the
     * target's feet.
     */
    private static final float ARROW_REFLECT_SPEED = 1.5f;

    /**
     * While this window runs, a projectile hit skips the reflection branch and continues through
     * the rest of hurt like any other source.
     */
    private static final int ARROW_IMMUNITY_TICKS = 5;   // 5 ticks between reflections
    
    // ── Intro messages ────────────────────────────────────────────────────────
    private static final String[] INTRO_MESSAGES = {
        "Greetings, player.",
        "Your journey has been... magnificent.",
        "The void has spread far enough now.",
        "There is no stopping what has already begun.",
        "I watched you struggle. I watched you push forward.",
        "And then... you faced Axiom.",
        "Axiom's Fragment. You carry it with you.",
        "I will be taking that from you.",
        "Your progress. Your memories. Your data.",
        "This will be your final trip.",
        "Ha ha ha ha...",
    };
    /**
     * CRACK_MSG_COUNT must not exceed this length, since tickCrack only finishes once
     * crackMsgIndex reaches that count.
     */
    private static final String[] CRACK_MESSAGES = {
        "...You have actually put a crack in me.",
        "Interesting. You are stronger than I anticipated.",
        "No worries, I'll put everything I got",
    };
    /**
     * tickExecDeath walks this array by its length directly, so adding or removing lines changes
     * the death duration by 40 ticks each.
     */
    private static final String[] DEATH_MESSAGES = {
        "Wh-what??.",
        "This... cannot be.",
        "I am the world's CORE...",
        "I will not die.",
        "I will not... die...",
        "I will not...",
        "I...",
    };

    // ── Instance fields ───────────────────────────────────────────────────────
    int currentState = STATE_STAND;
    /**
     * Package-visible so ExecVoidMoveGoal can read them; both must be written through setState and
     * setPhase to keep the synced copies equal.
     */
    int currentPhase = PHASE_INTRO;  // boss doesn't fight until player comes close

    // ── Boss health bar ───────────────────────────────────────────────────────
    private final ServerBossEvent bossBar = new ServerBossEvent(
        Component.literal("EXEC_VOID"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

    // ── Music loop state ──────────────────────────────────────────────────────
    @Nullable private SoundEvent activeMusic = null;
    /**
     * Zero whenever activeMusic is null; tickMusicLoop compares each player's timer against it.
     */
    private int activeMusicLen = 0;
    // Per-player loop timer: UUID → ticks since the music was last sent.
    // When the count reaches activeMusicLen, resend and reset.
    private final Map<UUID, Integer> playerMusicTimer = new HashMap<>();

    // ── Intro ─────────────────────────────────────────────────────────────────
    private boolean introTriggered = false;
    /**
     * introTriggered latches when a survival player first comes within TALK_RANGE, and introDone
     * when the last line is sent; both are saved, so a reload does not replay finished lines from
     * the start.
     */
    private int introMsgIndex = 0;
    private int introMsgTimer = 0;
    private boolean introDone = false;
    private int introBattleTimer = 0;

    // ── Phase 1 ───────────────────────────────────────────────────────────────
    private int behaviourTimer = 0;
    /**
     * Random target for behaviourTimer, redrawn by resetBehaviourTimer each time a behaviour is
     * rolled or a sequence ends.
     */
    private int behaviourCooldown = 0;
    /**
     * Both immunity counters only block the start of a new slash in tickBattle; they do not make
     * the boss harder to hurt.
     */
    private int postTeleportImmunity = 0;
    private int postBurstImmunity = 0;

    /**
     * One-shot latches stored in NBT: once set, the crack or the rage cannot start again for this
     * boss.
     */
    private boolean phase2Triggered = false;
    private boolean phase3Triggered = false;
    /**
     * Set by safeTeleportTo so tick() sends a second teleport packet on the following tick.
     */
    private boolean pendingTeleportPacket = false;

    // ── Burst teleport ────────────────────────────────────────────────────────
    private boolean burstActive = false;
    /**
     * burstCount counts finished 12-tick cycles; burstSubTimer is reset to 0 at every sub-state
     * change.
     */
    private int burstCount = 0;
    private int burstSubTimer = 0;
    private int burstSubState = 0;
    // 0=bursting, 1=post-burst freeze, 2=pre-laugh wait, 3=post-laugh pause

    // ── Stance ────────────────────────────────────────────────────────────────
    private boolean stanceActive = false;
    /**
     * stanceDecided keeps the action choice to a single time per stance; postStanceWait then holds
     * the pose for POST_STANCE_STAND_TICKS.
     */
    private int stanceTimer = 0;
    private boolean stanceDecided = false;
    private boolean postStanceWait = false;
    private int postStanceTimer = 0;
    private int stanceSummonCooldown = 0;
    /**
     * evokerCooldown only counts down in the battle chain, so dialogues, crack and rage pause it.
     */
    private int evokerCooldown = 0;
    private boolean evokerStunActive = false;
    private int evokerStunTimer = 0;

    // ── Fireball volley ───────────────────────────────────────────────────────
    private boolean fireballActive = false;
    private int fireballVolleyIndex = 0;   // which volley (0-2)
    private int fireballShotIndex = 0;     // which shot within volley (0-5)
    private int fireballShotTimer = 0;
    private boolean fireballVolleyPause = false;
    private int fireballVolleyPauseTimer = 0;
    private boolean fireballPostPause = false;
    private int fireballPostTimer = 0;

    // ── Wither skull volley (Phase 3 tier1) ──────────────────────────────────
    private boolean skullVolleyActive = false;
    private int skullShotIndex = 0;
    private int skullShotTimer = 0;
    private boolean skullPostPause = false;
    private int skullPostTimer = 0;

    // ── Charge ────────────────────────────────────────────────────────────────
    private boolean chargeActive = false;
    private int chargeTimer = 0;
    private boolean isCrackCharge = false;

    // ── Explosion resume ──────────────────────────────────────────────────────
    private boolean explosionActive = false;
    /**
     * Counts the idle ticks after a phase one or two charge explosion; explosionActive gates it in
     * tick().
     */
    private int explosionTimer = 0;

    // ── Slash ─────────────────────────────────────────────────────────────────
    private boolean slashActive = false;
    private int slashTimer = 0;
    /**
     * Only checked in tickBattle; void pull and the damage counter start attacks without
     * consulting it.
     */
    private int attackCooldown = 0;

    // ── Phase 3 new attacks state ─────────────────────────────────────────────
    private boolean tripleSlashActive = false;
    private int tripleSlashCount = 0;
    private int tripleSlashTimer = 0;

    private boolean groundSlamActive = false;
    private int groundSlamTimer = 0;

    private boolean voidPullActive = false;
    private int voidPullTimer = 0;

    /**
     * Set to 160 each time debuffs are applied and counted down every battle tick.
     */
    private int debuffCooldown = 0;

    // ── Teleport stance ───────────────────────────────────────────────────────
    private boolean teleportPhaseActive = false;
    private int teleportPhaseTimer = 0;
    private boolean teleportPhaseOut = false;
    /**
     * Chosen when the teleport stance begins, before the phase-out plays; null leaves the boss
     * where it is.
     */
    @Nullable private BlockPos teleportTarget = null;

    // ── Crack ─────────────────────────────────────────────────────────────────
    private boolean crackActive = false;
    /**
     * All crack counters are unsaved, so a reload mid-crack replays the crack from its first tick.
     */
    private int crackAnimTimer = 0;
    private boolean crackMsgPhase = false;
    private int crackMsgIndex = 0;
    private int crackMsgTimer = 0;
    private boolean crackDone = false;

    // ── Phase 3 rage ──────────────────────────────────────────────────────────
    private boolean phase3RageActive = false;
    /**
     * Counts to PHASE3_STUN_TICKS; phase3MsgSent keeps the rage line to one send.
     */
    private int phase3RageTimer = 0;
    private boolean phase3MsgSent = false;

    // ── Death ─────────────────────────────────────────────────────────────────
    private boolean isDying = false;
    private int deathMsgIndex = 0;
    private int deathMsgTimer = 0;
    private boolean deathMsgDone = false;
    private boolean fadeActive = false;
    private int fadeTimer = 0;
    /**
     * Yaw captured in beginDeath and written back every death tick so the boss cannot turn during
     * its last lines.
     */
    private float deathLockedYaw = 0f;
    /**
     * Guards dropDeathLoot so the orb and item are spawned only once even if removal is delayed.
     */
    private boolean deathDropped = false;

    // ── Player respawn fix ────────────────────────────────────────────────────
    // When a player who died to EXEC comes back, the fight restarts via the return dialogue
    private boolean playerHasDiedBefore = false; // persisted via NBT
    /**
     * Set through setPlayerReturning and saved; tickIntro clears it once the return dialogue has
     * led into phase one.
     */
    private boolean playerReturning = false;      // set via setPlayerReturning
    private boolean returnDialogueActive = false;
    private int returnMsgIndex = 0;
    private int returnMsgTimer = 0;
    private boolean returnDialogueDone = false;
    /**
     * Counts up after the second return line; at RETURN_BATTLE_DELAY tickIntro starts phase one.
     */
    private int returnBattleTimer = 0;

    // ── Spawned mobs ──────────────────────────────────────────────────────────
    private final List<UUID> spawnedMobUUIDs = new ArrayList<>();
    /**
     * Package-visible. resolveTrackedPlayer looks it up through the server player list and clears
     * it once that player is in another dimension.
     */
    @Nullable UUID trackedPlayerUUID = null;
    /**
     * The field starts at 40 on every new instance, including one loaded from a save, and tick()
     * does nothing but timers and fluid clearing until it reaches 0.
     */
    private int spawnImmunityTicks = 40;

    // ── Projectile reflection immunity ────────────────────────────────────────
    private int arrowImmunityTimer = 0;

    // ── Overhead counter ─────────────────────────────────────────────────────
    // Detects a player high above EXEC and pulls them down.
    private int overheadCounterCooldown   = 0;
    /**
     * overheadCounterActive makes tick() route every tick to tickOverheadCounter until the 30-tick
     * counter finishes.
     */
    private boolean overheadCounterActive = false;
    private int overheadCounterTimer      = 0;
    /**
     * tickOverheadCheck fires when the player stands at least 5 blocks higher within 12 blocks
     * horizontally; tickBattle has a closer check at 3 blocks up and 3 across.
     */
    private static final double OVERHEAD_Y_THRESHOLD      = 5.0;
    private static final int    OVERHEAD_COUNTER_COOLDOWN = 80;
    /**
     * Becomes the player's new vertical velocity (-1.8), while their horizontal velocity is cut to
     * 30%.
     */
    private static final float  OVERHEAD_PULL_STRENGTH    = 1.8f;
    private static final float  OVERHEAD_PULL_DAMAGE      = 6.0f;

    // ── Damage counter ────────────────────────────────────────────────────────
    private static final float VANILLA_MAX_SWORD_DAMAGE  = 20.0f;
    private static final float MACE_DAMAGE_THRESHOLD     = 25.0f;
    /**
     * After an absorbed hit, further qualifying hits are taken as normal damage for 60 ticks.
     */
    private static final int   COUNTER_IMMUNITY_TICKS    = 60;
    private int damageCounterCooldown                    = 0;
    private boolean damageCounterActive     = false;
    private int damageCounterTimer             = 0;
    /**
     * 0 is the one-second freeze; 1, 2 and 3 pick burst, teleport stance or charge; 10 is the
     * phase three summon plus skull volley.
     */
    private int damageCounterSubState          = 0;

    /**
     * xpReward is 0 because the reward is dropped by dropDeathLoot as a single 200-point orb.
     */
    public ExecVoidEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // never despawns
        setPersistenceRequired();
    }

    /**
     * Knockback resistance 1.0 cancels knockback; the slashes use the MELEE_DAMAGE constants
     * through attackNoIframes rather than the ATTACK_DAMAGE value here.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH,       MAX_HEALTH)
            .add(Attributes.MOVEMENT_SPEED,   WALK_SPEED)
            // Player detection range 64 (4 chunks) so boss reacts from far
            .add(Attributes.FOLLOW_RANGE,     64.0D)
            .add(Attributes.ATTACK_DAMAGE,    10.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    // Marks that a player who died to EXEC is coming back; restores full HP when set
    public void setPlayerReturning(boolean value) {
        // Only tickIntro reads playerReturning, so it takes effect while the phase is PHASE_INTRO;
        // passing true also refills health to 5000, while false clears both flags and leaves
        // health alone.
        this.playerReturning = value;
        this.playerHasDiedBefore = value;
        if (value) this.setHealth((float) MAX_HEALTH);
    }

    /**
     * Sets the base max health and fills health so the boss starts at 5000 whatever the registered
     * attribute default is.
     */
    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType spawnType,
            @Nullable SpawnGroupData spawnData) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnData);
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(MAX_HEALTH);
        this.setHealth((float) MAX_HEALTH);
        return result;
    }

    /**
     * Runs each time the entity is added to a level; it caps health at the maximum but never
     * heals, then plays the appear sound.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (this.level().isClientSide) return; // server does all state work
        // Secondary guarantee in case finalizeSpawn was skipped
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(MAX_HEALTH);
        if (this.getHealth() > (float) MAX_HEALTH) {
            this.setHealth((float) MAX_HEALTH);
        }
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_APPEAR.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
    }

    /**
     * Clears the boss bar so players do not keep a bar for an entity that is no longer in the
     * level.
     */
    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        hideBossBar();
    }

    /**
     * Ground navigation that may open and pass through doors, so closed doors do not stop the
     * chase.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }
    /**
     * Lets the pathfinder plan drops of up to 20 blocks when following the player.
     */
    @Override public int getMaxFallDistance() { return 20; }

    /**
     * The walk goal is the only goal; every attack and pose is driven from tick().
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new ExecVoidMoveGoal(this));
    }

    /**
     * Empty so vanilla's death timer never removes the body; tickExecDeath removes it after the
     * fade.
     */
    @Override protected void tickDeath() {}
    @Override public void onClientRemoval() {}

    /**
     * While the death sequence runs this reports false, so vanilla code that checks it keeps
     * treating the boss as alive until tickExecDeath removes it.
     */
    @Override public boolean isDeadOrDying() {
        if (this.isDying) return false;
        return super.isDeadOrDying();
    }

    // Boss health bar — visible while combat (phase > 0) is active
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players who enter tracking range after the intro get the bar and, with music running,
        // hear the track from its start with their timer set to 0.
        if (this.currentPhase != PHASE_INTRO) {
            bossBar.addPlayer(player);
            // start music loop for new player
            if (activeMusic != null) {
                sendMusicToPlayer(player, activeMusic);
                playerMusicTimer.put(player.getUUID(), 0);
            }
        }
    }

    /**
     * Removes the bar when the player leaves tracking range; showBossBar adds every online player
     * again when it next runs.
     */
    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    /**
     * Adds every player on the server, whatever their distance or dimension, rather than only
     * those who can see the boss.
     */
    private void showBossBar() {
        if (this.level() instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers())
                bossBar.addPlayer(sp);
            // music starts separately via startMusicLoop()
        }
    }

    /**
     * Progress is health over max health clamped to 0..1, e.g. 1250 of 5000 shows a quarter-full
     * bar.
     */
    private void updateBossBar() {
        float pct = this.getHealth() / this.getMaxHealth();
        bossBar.setProgress(Math.max(0.0f, Math.min(1.0f, pct)));
    }

    private void hideBossBar() {
        bossBar.removeAllPlayers();
    }

    // ── Hurt ──────────────────────────────────────────────────────────────────
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // This also covers the boss's own explode calls in bursts, ground slams and charges, so
        // its explosions never hurt it.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) return false; // immune to all explosions
        // No damage during the intro, the crack or the death sequence; the return dialogue runs
        // inside the intro phase and is covered too.
        if (this.currentPhase == PHASE_INTRO || crackActive || isDying) return false;
        if (phase3RageActive) return false;
        if (kernelFreezeActive) return false; // invulnerable while the Kernel is alive
        if (kernelInvokeActive) return false; // invulnerable during the KernelInvoke sequence
        // Teleport animations, the whole teleport stance and the teleport part of a burst
        // (sub-state 0) make the boss untouchable.
        if (currentState == STATE_PHASE_OUT || currentState == STATE_PHASE_IN
            || currentState == STATE_CRACK_PHASE_OUT || currentState == STATE_CRACK_PHASE_IN
            || teleportPhaseActive || (burstActive && burstSubState == 0)) return false;

        Entity directEntity = source.getDirectEntity();
        Entity causingEntity = source.getEntity();
        // Projectiles fired by the tracked player fall through to normal damage; when no player is
        // tracked yet, every projectile counts as foreign and is reflected.
        if (directEntity instanceof Projectile proj && arrowImmunityTimer <= 0) {
            // Projectiles not fired by the tracked player are reflected back at them
            // and deal no damage.
            boolean firedByTrackedPlayer = causingEntity instanceof Player p
                && (trackedPlayerUUID != null && p.getUUID().equals(trackedPlayerUUID));
            // resolveTrackedPlayer may find the nearest survival player even with no UUID stored;
            // if none exists the projectile is left as it was, but the hit is still refused.
            if (!firedByTrackedPlayer) {
                Player target = resolveTrackedPlayer();
                if (target != null) {
                    // Points from the projectile to one block above the target's feet, normalised
                    // and scaled to 1.5; taking ownership makes the boss the owner of what then
                    // hits the player.
                    Vec3 dir = target.position().add(0, 1.0, 0).subtract(proj.position()).normalize()
                        .scale(ARROW_REFLECT_SPEED);
                    proj.setDeltaMovement(dir);
                    proj.setOwner(this);
                }
                arrowImmunityTimer = ARROW_IMMUNITY_TICKS;
                return false; // never register the hit
            }
        }

        // ── DAMAGE COUNTER ─────────────────────────────────────────────────────
        // Over-powered hits are absorbed and answered with a counter attack.
        if (!this.level().isClientSide
            && damageCounterCooldown <= 0
            && detectOverpoweredHit(source, amount)) {
            // The check runs before super.hurt so an absorbed hit never lowers health; the
            // cooldown is set first so a second hit in the same window goes through normally.
            damageCounterCooldown = COUNTER_IMMUNITY_TICKS;
            triggerDamageCounter();
            return false; // absorb the hit regardless
        }

        // Only hits that vanilla accepts reach the follow-up below; a false result skips
        // retargeting and phase checks.
        boolean result = super.hurt(source, amount);
        if (result && !this.level().isClientSide) {
            // The tracked player becomes whoever last damaged the boss, which changes the target
            // of every later attack.
            if (source.getEntity() instanceof Player p)
                trackedPlayerUUID = p.getUUID();
            updateBossBar();
            // Checked in any phase; returning here skips the rage and death checks for this hit. A
            // hit taking health from 2600 to 600 starts the crack only, and the rage waits for the
            // next accepted hit in phase two.
            if (!phase2Triggered && getHealth() <= getMaxHealth() * 0.5 && !crackActive) {
                phase2Triggered = true;
                beginCrack(); return result;
            }
            // Requires PHASE_TWO, so no rage can start during phase one or during the crack, which
            // itself refuses all damage.
            if (!phase3Triggered && currentPhase == PHASE_TWO &&
                getHealth() <= getMaxHealth() * PHASE3_HEALTH_THRESHOLD) {
                phase3Triggered = true;
                beginPhaseThreeRage(); return result;
            }
            // die() usually starts the death first; this guarded call covers a path where health
            // reaches zero without it.
            if (getHealth() <= 0 && !isDying) beginDeath();
        }
        return result;
    }

    // ── Damage Counter: detection ─────────────────────────────────────────────
    // A player hit counts as over-powered when:
    //   the main-hand item is a mace and the hit deals more than MACE_DAMAGE_THRESHOLD,
    //   the hit deals more than 50,
    //   or the hit deals more than 20 with Sharpness VI+ or Strength III+.
    private boolean detectOverpoweredHit(DamageSource source, float amount) {
        // Only player attackers can trigger a counter; mobs, projectiles without a player owner
        // and environmental damage return false.
        Entity attacker = source.getEntity();
        if (!(attacker instanceof Player player)) return false;

        ItemStack weapon = player.getMainHandItem();
 
        // 1 — Mace hits above the threshold
        if (weapon.getItem() == Items.MACE && amount > MACE_DAMAGE_THRESHOLD) return true;
 
        // 2 — Any truly broken hit
        if (amount > 50.0f) return true;
 
        // 3 — Heavy hits backed by extreme enchantments or potions
        if (amount > VANILLA_MAX_SWORD_DAMAGE) {
            // Sharpness is looked up through the server's enchantment registry; on a client level
            // the helper returns 0.
            int sharpness = getEnchantLevel(weapon, Enchantments.SHARPNESS);
            if (sharpness > 5) return true; // Sharpness VI+
 
            // Amplifier is zero-based, so amplifier 2 is Strength III.
            MobEffectInstance strength = player.getEffect(MobEffects.DAMAGE_BOOST);
            if (strength != null && strength.getAmplifier() > 1) return true; // Strength III+
        }
 
        return false;
    }

    /**
     * Resolves the enchantment key to a holder in the registry because item enchantment levels are
     * read by holder; a missing key gives 0.
     */
    private int getEnchantLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        if (!(this.level() instanceof ServerLevel sl)) return 0;
        Registry<Enchantment> registry = sl.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> holder = registry.getHolder(key).orElse(null);
        if (holder == null) return 0;
        return stack.getEnchantmentLevel(holder);
    }

    // ── Damage Counter: trigger ────────────────────────────────────────────────
    // Sends "Nice try...", freezes EXEC for 1s, then picks a counter response:
    //   P3: mob summon + skull volley
    //   otherwise: burst, teleport stance or charge at random
    private void triggerDamageCounter() {
        // The message and sound go out at once, but the response waits for the 20-tick freeze in
        // tickDamageCounter.
        sendGlobalMessage("Nice try...");
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_CHAT.get(), SoundSource.HOSTILE, 4.0f, 1.0f);

        // From the next tick tick() routes here before any attack; flags of an attack already
        // under way stay set and continue afterwards in tick()'s priority order.
        damageCounterActive     = true;
        damageCounterTimer      = 0;
        damageCounterSubState   = 0;

        if (!isDying) {
            setState(isP2orHigher() ? STATE_CRACK_STANCE : STATE_STANCE);
            this.getNavigation().stop();
        }
    }

    // ── Damage Counter: tick ───────────────────────────────────────────────────
    private void tickDamageCounter() {
        // The stance pose, stopped navigation and zero velocity are reapplied each tick so nothing
        // else moves the boss during the counter.
        damageCounterTimer++;
        setState(isP2orHigher() ? STATE_CRACK_STANCE : STATE_STANCE);
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);

        if (damageCounterSubState == 0) {
            // 1s freeze after message, then pick response
            if (damageCounterTimer >= 20) {
                damageCounterTimer = 0;
                // Phase three always answers with the summon plus skull volley; otherwise
                // nextInt(3) gives 0..2, mapped to sub-states 1..3.
                if (currentPhase == PHASE_THREE) {
                    damageCounterSubState = 10;
                } else {
                    int roll = this.random.nextInt(3);
                    damageCounterSubState = roll + 1; // 1=burst, 2=teleportstance, 3=charge
                }
            }
        } else if (damageCounterSubState == 1) {
            // burst
            damageCounterActive = false; damageCounterTimer = 0;
            beginBurst();
        } else if (damageCounterSubState == 2) {
            // teleport stance
            damageCounterActive = false; damageCounterTimer = 0;
            beginTeleportStance();
        } else if (damageCounterSubState == 3) {
            // charge
            damageCounterActive = false; damageCounterTimer = 0;
            // In phase two this passes true, in phase one false.
            beginCharge(isP2orHigher());
        } else if (damageCounterSubState == 10) {
            // phase 3: summon + skull volley
            damageCounterActive = false; damageCounterTimer = 0;
            doPhaseThreeSummon();
            // The summon happens at once, and the skull volley then runs through tick()'s usual
            // chain from the next tick.
            beginSkullVolley();
        }
    }

    // Stops nearby mobs from targeting EXEC after its own explosions
    private void pacifyNearbyMobsAfterExplosion(double radius) {
        if (!(this.level() instanceof ServerLevel)) return;
        // Any Mob inside the box, other than the boss, that targets it or remembers it as last
        // attacker has both cleared, so summoned mobs caught in its blasts do not fight back.
        List<LivingEntity> nearby = this.level().getEntitiesOfClass(LivingEntity.class,
            this.getBoundingBox().inflate(radius),
            e -> e != this && e instanceof Mob);
        for (LivingEntity le : nearby) {
            Mob mob = (Mob) le;
            if (mob.getTarget() == this) mob.setTarget(null);
            if (mob.getLastHurtByMob() == this) mob.setLastHurtByMob(null);
        }
    }

    // anti-clip: teleports EXEC out of solid blocks, checked every tick
    private void tickAntiClip() {
        // Runs on the server only and before every other step in tick(), so it also works during
        // dialogue, counters and death.
        if (this.level().isClientSide) return;
        BlockPos feetPos = this.blockPosition();
        BlockPos headPos = feetPos.above();
        boolean feetInSolid = this.level().getBlockState(feetPos).isSolid();
        boolean headInSolid = this.level().getBlockState(headPos).isSolid();
        if (feetInSolid || headInSolid) {
            // Searches up to 3 blocks away; if nothing fits the boss is left where it is and the
            // check repeats next tick.
            BlockPos escape = findNearestAirPos(feetPos, 3);
            if (escape != null) {
                this.teleportTo(escape.getX() + 0.5, escape.getY(), escape.getZ() + 0.5);
                this.setDeltaMovement(Vec3.ZERO);
                forceTeleportPacket();
            }
        }
    }

    @Nullable
    private BlockPos findNearestAirPos(BlockPos center, int radius) {
        // Scans cube shells of growing size and returns the first match in scan order, never going
        // below the current feet level; radius 1 covers 3×2×3 spots and radius 3 covers 7×4×7. A
        // match needs two air blocks stacked over a solid block.
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++)
                for (int dy = 0; dy <= r; dy++)
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos check = center.offset(dx, dy, dz);
                        if (this.level().getBlockState(check).isAir()
                            && this.level().getBlockState(check.above()).isAir()
                            && this.level().getBlockState(check.below()).isSolid())
                            return check;
                    }
        }
        return null;
    }


    /**
     * The culling box is 10 blocks wider than the hitbox on each side, so clients keep rendering
     * the model when the hitbox itself is off screen.
     */
    public AABB getBoundingBoxForCulling() { return this.getBoundingBox().inflate(10.0D); }

    // ── Overhead counter ─────────────────────────────────────────────────────
    private void tickOverheadCheck() {
        // No counter during the intro, death or the crack, or while a cooldown or the Kernel
        // sequence is running.
        if (this.currentPhase == PHASE_INTRO || isDying || crackActive) return;
        if (overheadCounterCooldown > 0) return; // doesn't tick down here — handled in tick()
        if (kernelInvokeActive || kernelFreezeActive) return;
        if (overheadCounterActive) return;

        // Triggers when the tracked player is at least 5 blocks above the boss's feet and no more
        // than 12 blocks away horizontally.
        Player target = resolveTrackedPlayer();
        if (target == null) return;

        double yDiff = target.getY() - this.getY();
        double xzDist = xzDistanceTo(target);

        if (yDiff >= OVERHEAD_Y_THRESHOLD && xzDist <= 12.0) {
            beginOverheadCounter(target);
        }
    }

    /**
     * The 80-tick cooldown starts now and keeps counting during the 30-tick counter, so another
     * counter can come 50 ticks after this one ends.
     */
    private void beginOverheadCounter(Player target) {
        overheadCounterActive  = true;
        overheadCounterTimer   = 0;
        overheadCounterCooldown = OVERHEAD_COUNTER_COOLDOWN;
        setState(isP2orHigher() ? STATE_CRACK_STANCE : STATE_STANCE);
        this.getNavigation().stop();
        sendGlobalMessage("You think height will save you?");
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_CHAT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_STANCE.get(), SoundSource.HOSTILE, 4.0f, 0.9f);
    }

    /**
     * Runs instead of all other behaviour; the pull happens on tick 20 and the boss returns to
     * idle on tick 30.
     */
    private void tickOverheadCounter() {
        overheadCounterTimer++;
        setState(isP2orHigher() ? STATE_CRACK_STANCE : STATE_STANCE);
        this.getNavigation().stop();

        // At tick 20: pull player down, deal base damage (bypasses iframes)
        if (overheadCounterTimer == 20) {
            Player target = resolveTrackedPlayer();
            // The player must still be at least 2 blocks higher at tick 20; coming down in time
            // avoids the pull and its damage.
            if (target != null && (target.getY() - this.getY()) >= 2.0) {
                // Pull player downward
                target.setDeltaMovement(target.getDeltaMovement().x * 0.3, -OVERHEAD_PULL_STRENGTH,
                    target.getDeltaMovement().z * 0.3);
                // Without this reset, fall distance gathered before the pull would turn into fall
                // damage on landing.
                target.fallDistance = 0f; // no fall damage from the pull
                attackNoIframes(target, OVERHEAD_PULL_DAMAGE);
                if (this.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.PORTAL, target.getX(), target.getY(), target.getZ(),
                        30, 0.5, 0.5, 0.5, 0.1);
                }
                this.level().playSound(null, this.blockPosition(),
                    ModSounds.EXEC_SUCCESSFUL.get(), SoundSource.HOSTILE, 3.0f, 1.2f);
            }
        }

        // Re-rolls the behaviour delay and zeroes its counter so a new behaviour is not picked
        // straight after the counter.
        if (overheadCounterTimer >= 30) {
            overheadCounterActive = false;
            setState(idleState());
            resetBehaviourTimer();
            behaviourTimer = 0;
        }
    }

    /**
     * Zeroing invulnerableTime lets hits land on consecutive ticks, as the triple slash and the
     * ground slam right after its explosion need.
     */
    private void attackNoIframes(Player target, float damage) {
        target.invulnerableTime = 0; // clear iframes so the hit always lands
        target.hurt(this.level().damageSources().mobAttack(this), damage);
    }

    // ── Death hook ────────────────────────────────────────────────────────────
    @Override
    public void die(DamageSource source) {
        // super.die is never called, so vanilla death handling does not run; the boss is removed
        // by tickExecDeath after its death sequence.
        if (!isDying) beginDeath();
    }

    /**
     * Empty so the boss never despawns naturally, alongside setPersistenceRequired in the
     * constructor.
     */
    public void checkDespawn() {}

    // ── NBT persistence ───────────────────────────────────────────────────────
    @Override
    public boolean requiresCustomPersistence() { return true; }

    /**
     * State, phase and one-shot latches are written as flat keys; the spawned-mob list goes into a
     * nested tag.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the fields written here persist. Attack flags, timers, death and the KernelInvoke
        // progress are not saved, so after a reload they start from their field defaults; a crack
        // or rage in progress restarts from its beginning.
        super.addAdditionalSaveData(tag);
        tag.putInt("ExecState",          currentState);
        tag.putInt("ExecPhase",          currentPhase);
        tag.putBoolean("ExecIntro",      introTriggered);
        tag.putBoolean("ExecIntroDone",  introDone);
        tag.putBoolean("ExecPhase2",     phase2Triggered);
        tag.putBoolean("ExecPhase3",     phase3Triggered);
        // kernel
        tag.putBoolean("KernelInvokeUsed", kernelInvokeUsed);
        tag.putBoolean("KernelFreezeActive", kernelFreezeActive);
        // player respawn fix
        tag.putBoolean("PlayerHasDiedBefore", playerHasDiedBefore);
        tag.putBoolean("PlayerReturning",  playerReturning);
        tag.putBoolean("ReturnDialogueActive", returnDialogueActive);
        tag.putBoolean("ReturnDialogueDone",   returnDialogueDone);
        tag.putInt("ReturnMsgIndex",        returnMsgIndex);
        // Save overhead/damage cooldowns
        tag.putInt("OverheadCounterCooldown",      overheadCounterCooldown);
        tag.putInt("DamageCounterCooldown",        damageCounterCooldown);
        if (kernelEntityUUID != null) tag.putUUID("KernelEntityUUID", kernelEntityUUID);
        // Save tracked player
        if (trackedPlayerUUID != null) tag.putUUID("ExecTarget", trackedPlayerUUID);
        // The nested tag holds Count and keys Mob0, Mob1 and so on; the reader loops up to Count
        // and skips indices without a UUID.
        CompoundTag mobsTag = new CompoundTag();
        mobsTag.putInt("Count", spawnedMobUUIDs.size());
        for (int i = 0; i < spawnedMobUUIDs.size(); i++)
            mobsTag.putUUID("Mob" + i, spawnedMobUUIDs.get(i));
        tag.put("SpawnedMobs", mobsTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Writes the synced data directly rather than through setState, with the same result for
        // clients.
        if (tag.contains("ExecState"))    { currentState = tag.getInt("ExecState");  this.entityData.set(DATA_STATE, currentState); }
        if (tag.contains("ExecPhase"))    { currentPhase = tag.getInt("ExecPhase");  this.entityData.set(DATA_PHASE, currentPhase); }
        if (tag.contains("ExecIntro"))        introTriggered       = tag.getBoolean("ExecIntro");
        if (tag.contains("ExecIntroDone"))    introDone            = tag.getBoolean("ExecIntroDone");
        if (tag.contains("ExecPhase2"))       phase2Triggered      = tag.getBoolean("ExecPhase2");
        if (tag.contains("ExecPhase3"))       phase3Triggered      = tag.getBoolean("ExecPhase3");
        // The target is restored as saved; resolveTrackedPlayer drops it later if that player is
        // offline, dead, elsewhere or not in survival.
        if (tag.hasUUID("ExecTarget"))        trackedPlayerUUID    = tag.getUUID("ExecTarget");
        if (tag.contains("KernelInvokeUsed")) kernelInvokeUsed     = tag.getBoolean("KernelInvokeUsed");
        if (tag.hasUUID("KernelEntityUUID"))  kernelEntityUUID     = tag.getUUID("KernelEntityUUID");
        // The freeze and the Kernel UUID are both saved, so a reload during the freeze waits on
        // the same entity.
        if (tag.contains("KernelFreezeActive")) kernelFreezeActive = tag.getBoolean("KernelFreezeActive");
        if (tag.contains("PlayerHasDiedBefore")) playerHasDiedBefore = tag.getBoolean("PlayerHasDiedBefore");
        if (tag.contains("PlayerReturning"))  playerReturning       = tag.getBoolean("PlayerReturning");
        if (tag.contains("ReturnDialogueActive")) returnDialogueActive = tag.getBoolean("ReturnDialogueActive");
        if (tag.contains("ReturnDialogueDone")) returnDialogueDone = tag.getBoolean("ReturnDialogueDone");
        if (tag.contains("ReturnMsgIndex")) returnMsgIndex = tag.getInt("ReturnMsgIndex");
        if (tag.contains("OverheadCounterCooldown")) overheadCounterCooldown = tag.getInt("OverheadCounterCooldown");
        if (tag.contains("DamageCounterCooldown"))   damageCounterCooldown   = tag.getInt("DamageCounterCooldown");
        // A crack or rage cut short by a save is resumed from its start.
        if (phase2Triggered && currentPhase == PHASE_ONE
            && (currentState == STATE_CRACK || currentState == STATE_CRACK_STAND)) crackActive = true;
        // phase3RageTimer is unsaved and starts at 0, so the rage runs its full 100 ticks again
        // after a reload.
        if (phase3Triggered && currentPhase == PHASE_TWO) phase3RageActive = true;
        if (tag.contains("SpawnedMobs")) {
            CompoundTag mobsTag = tag.getCompound("SpawnedMobs");
            int count = mobsTag.getInt("Count");
            spawnedMobUUIDs.clear();
            for (int i = 0; i < count; i++)
                if (mobsTag.hasUUID("Mob" + i)) spawnedMobUUIDs.add(mobsTag.getUUID("Mob" + i));
        }
    }

    // ── tick() ────────────────────────────────────────────────────────────────
    @Override
    public void tick() {
        // Vanilla movement and physics run first; everything after is server-only.
        super.tick();
        if (this.level().isClientSide) return;

        // ── Anti-clip check every tick ───────────────────────────────────────
        tickAntiClip();

        // ── Apply deferred teleport packet ───────────────────────────────────
        if (pendingTeleportPacket) {
            // Second half of safeTeleportTo: re-sends the teleport packet one tick later and
            // clears velocity and navigation again.
            pendingTeleportPacket = false;
            this.setDeltaMovement(Vec3.ZERO);
            this.getNavigation().stop();
            forceTeleportPacket();
        }

        // ── ALWAYS runs ───────────────────────────────────────────────────────
        if (postTeleportImmunity > 0) postTeleportImmunity--;
        // These counters tick down even during spawn immunity, death and counter sequences, unlike
        // the cooldowns further down.
        if (postBurstImmunity > 0)    postBurstImmunity--;
        if (arrowImmunityTimer > 0)   arrowImmunityTimer--;

        // ── Overhead and damage counter cooldown decrements ──────────────────
        if (overheadCounterCooldown > 0) overheadCounterCooldown--;
        if (damageCounterCooldown > 0)   damageCounterCooldown--;

        // ── Fluid clearing: water/lava/cobwebs within 5 blocks every 20 ticks ─
        fluidClearTimer++;
        // Every 20 ticks, also during the intro and death, fluids and cobwebs near the boss are
        // replaced with air.
        if (fluidClearTimer >= FLUID_CLEAR_INTERVAL) {
            fluidClearTimer = 0;
            clearFluidsAndCobwebsNearby();
        }

        // Nothing below runs during the first 40 ticks of an instance's life, including music, the
        // intro and player checks.
        if (spawnImmunityTicks > 0) { spawnImmunityTicks--; return; }

        // Death takes over completely; the counters, music loop and cheat check no longer run.
        if (isDying) { tickExecDeath(); return; }

        // Counter sequences override everything except death
        if (overheadCounterActive) { tickOverheadCounter(); return; }
        // The overhead counter is checked first, so it wins if both counters are active.
        if (damageCounterActive)  { tickDamageCounter(); return; }

        // ── ALWAYS runs: music loop, look at player, cheat check, player death ────
        tickMusicLoop();
        // These run in every phase from here on, including the intro and the dialogues.
        tickLookAtPlayer();
        tickCheatCheck();
        tickPlayerDeathCheck();

        // ── Intro ─────────────────────────────────────────────────────────────
        if (this.currentPhase == PHASE_INTRO) { tickIntro(); return; }

        // ── Return dialogue ───────────────────────────────────────────────────
        if (returnDialogueActive) { tickReturnDialogue(); return; }

        // The crack and the rage return before the cooldowns below, so those cooldowns pause while
        // they run.
        if (crackActive) { tickCrack(); return; }
        if (phase3RageActive) { tickPhaseThreeRage(); return; }
        updateBossBar();

        // Phase 3: keep Resistance I active
        if (this.currentPhase == PHASE_THREE && !this.hasEffect(MobEffects.DAMAGE_RESISTANCE)) {
            this.addEffect(new MobEffectInstance(
                MobEffects.DAMAGE_RESISTANCE, 200, 0, false, false));
        }

        // Reached only in normal battle ticks, so these cooldowns freeze during the intro,
        // dialogues, crack, rage, counters and death.
        if (attackCooldown > 0) attackCooldown--;
        if (stanceSummonCooldown > 0) stanceSummonCooldown--;
        if (evokerCooldown > 0) evokerCooldown--;

        // ── Debuff tick ───────────────────────────────────────────────────────
        if (debuffCooldown > 0) debuffCooldown--;
        // While a Kernel sequence runs the cooldown sits at 0, so the debuffs land on the first
        // tick after it ends.
        if (this.currentPhase == PHASE_THREE && debuffCooldown <= 0
            && !kernelFreezeActive && !kernelInvokeActive) {
            tickDebuffPlayer();
            debuffCooldown = DEBUFF_COOLDOWN_TICKS;
        }

        // ── Overhead counter check ────────────────────────────────────────────
        tickOverheadCheck();

        // ── State-specific ticks ──────────────────────────────────────────────
        if (evokerStunActive)          { tickEvokerStun(); return; }
        // At most one sequence advances per tick, in this order; if two flags are set, the one
        // listed first runs until it clears and the other waits.
        if (burstActive)               { tickBurst(); return; }
        if (teleportPhaseActive)       { tickTeleportPhase(); return; }
        if (stanceActive)              { tickStance(); return; }
        if (fireballActive)            { tickFireballVolley(); return; }
        if (skullVolleyActive)         { tickSkullVolley(); return; }
        if (chargeActive)              { tickCharge(); return; }
        if (explosionActive)           { tickExplosionResume(); return; }
        if (tripleSlashActive)         { tickTripleSlash(); return; }
        if (groundSlamActive)          { tickGroundSlam(); return; }
        if (voidPullActive)            { tickVoidPull(); return; }
        if (slashActive)               { tickSlash(); return; }
        if (kernelInvokeActive)        { tickKernelInvoke(); return; }
        if (kernelFreezeActive)        { tickKernelFreeze(); return; }
        tickBattle();
    }

    /**
     * The crack variants of every animation are used from phase two on; PHASE_DEATH counts as
     * neither.
     */
    private boolean isP2orHigher() {
        return this.currentPhase == PHASE_TWO || this.currentPhase == PHASE_THREE;
    }

    private int idleState() {
        return isP2orHigher() ? STATE_CRACK_IDLE : STATE_IDLE;
    }

    private int walkState() {
        return isP2orHigher() ? STATE_CRACK_WALK : STATE_WALK;
    }

    private int phaseOutState() {
        return isP2orHigher() ? STATE_CRACK_PHASE_OUT : STATE_PHASE_OUT;
    }

    private int phaseInState() {
        return isP2orHigher() ? STATE_CRACK_PHASE_IN : STATE_PHASE_IN;
    }

    private int stanceState() {
        return isP2orHigher() ? STATE_CRACK_STANCE : STATE_STANCE;
    }

    private int summonState() {
        return isP2orHigher() ? STATE_CRACK_SUMMON : STATE_SUMMON;
    }

    private int attackState() {
        return isP2orHigher() ? STATE_CRACK_ATTACK : STATE_ATTACK;
    }

    private int chargeState() {
        return isP2orHigher() ? STATE_CRACK_CHARGE : STATE_CHARGE;
    }

    private int chargeSummonState() {
        return isP2orHigher() ? STATE_CRACK_CHARGE_SUMMON : STATE_CHARGE_SUMMON;
    }

    /**
     * Each call picks one of the two slash animations at random, so consecutive slashes can
     * differ.
     */
    private int slashState() {
        if (isP2orHigher()) return this.random.nextBoolean() ? STATE_CRACK_SLASH1 : STATE_CRACK_SLASH2;
        return this.random.nextBoolean() ? STATE_SLASH1 : STATE_SLASH2;
    }

    // ── Mob tracking ──────────────────────────────────────────────────────────
    private void killAllSpawnedMobs() {
        // Entities are looked up by UUID in this level only; the list is cleared afterwards either
        // way, so mobs that were not loaded stop being tracked.
        if (!(this.level() instanceof ServerLevel sl)) return;
        int killed = 0;
        for (UUID uuid : spawnedMobUUIDs) {
            Entity entity = sl.getEntity(uuid);
            // discard removes the mob without a death, so it drops no loot.
            if (entity != null && entity.isAlive()) { entity.discard(); killed++; }
        }
        spawnedMobUUIDs.clear();
        if (killed > 0) LOGGER.info("[ExecVoid] Killed {} spawned mobs.", killed);
    }

    private void trackSpawnedMob(Entity mob) {
        // Spider jockeys add two UUIDs, one for the spider and one for the rider.
        if (mob != null) spawnedMobUUIDs.add(mob.getUUID());
    }

    // ── Music loop system ─────────────────────────────────────────────────────

    private void startMusicLoop(SoundEvent sound, int lengthTicks) {
        // The old track is stopped on every client first so two tracks never play at once; each
        // online player then gets the new sound with a timer of 0.
        if (activeMusic != null) stopMusicLoop();
        activeMusic    = sound;
        activeMusicLen = lengthTicks;
        playerMusicTimer.clear();
        if (!(this.level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            sendMusicToPlayer(sp, sound);
            playerMusicTimer.put(sp.getUUID(), 0);
        }
    }

    // Called every tick — resends music to each player when their timer expires.
    private void tickMusicLoop() {
        // Does nothing until a phase has started music, and again after stopMusicLoop.
        if (activeMusic == null) return;
        if (!(this.level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            UUID id = sp.getUUID();
            if (!playerMusicTimer.containsKey(id)) {
                // New player joined mid-loop — send immediately
                sendMusicToPlayer(sp, activeMusic);
                // A player first seen here gets the track at once and a timer 40 ticks short of
                // the length, e.g. 2780 for the phase one track, so the loop sends it again 40
                // ticks later and then every full length.
                playerMusicTimer.put(id, activeMusicLen - MUSIC_RESEND_EARLY);
                continue;
            }
            // Example: with a timer of 3139 and the 3140-tick phase two track, this tick reaches
            // 3140, the sound is resent and the timer drops to 0.
            int t = playerMusicTimer.get(id) + 1;
            if (t >= activeMusicLen) {
                sendMusicToPlayer(sp, activeMusic);
                t = 0;
            }
            playerMusicTimer.put(id, t);
        }
        // Forget disconnected players
        playerMusicTimer.keySet().removeIf(id ->
            sl.getServer().getPlayerList().getPlayer(id) == null);
    }

    private void sendMusicToPlayer(ServerPlayer sp, SoundEvent sound) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        Registry<SoundEvent> reg = sl.registryAccess().registryOrThrow(Registries.SOUND_EVENT);
        // The sound packet needs a holder, so the event is wrapped through the sound registry.
        Holder<SoundEvent> holder = reg.wrapAsHolder(sound);
        // played at the player's own position so it is heard wherever they are
        sp.connection.send(new ClientboundSoundPacket(
            holder, SoundSource.RECORDS,
            sp.getX(), sp.getY(), sp.getZ(),
            4.0f, 1.0f, this.level().random.nextLong()));
    }

    private void stopMusicLoop() {
        if (activeMusic == null) return;
        if (!(this.level() instanceof ServerLevel sl)) return;
        // The stop packet names the sound by its registry key; if no key is found, no stop packet
        // is sent but the local state is still cleared.
        ResourceLocation loc = sl.registryAccess()
            .registryOrThrow(Registries.SOUND_EVENT).getKey(activeMusic);
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (loc != null) {
                sp.connection.send(new ClientboundStopSoundPacket(loc, SoundSource.RECORDS));
            }
        }
        activeMusic = null;
        activeMusicLen = 0;
        playerMusicTimer.clear();
    }

    // ── Look at nearest player always — yaw only ──────────────────────────────
    private void tickLookAtPlayer() {
        // Find nearest Player within 64 blocks (always, regardless of state)
        Player nearest = findNearestPlayer(64.0, false);
        // Looks at the nearest non-spectator within 64 blocks, creative players included, and
        // changes yaw only.
        if (nearest == null) return;
        faceEntity(nearest);
    }

    // ── Cheat check ───────────────────────────────────────────────────────────
    // Every tick: forces any creative or spectator player on the server back to survival
    private void tickCheatCheck() {
        // Covers every player on the server, in any dimension, each tick from phase one until
        // death; each offender is switched to survival and named in chat.
        if (this.currentPhase == PHASE_INTRO) return;
        if (this.currentPhase == PHASE_DEATH) return;
        if (!(this.level() instanceof ServerLevel sl)) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (sp.isCreative() || sp.isSpectator()) {
                sp.setGameMode(GameType.SURVIVAL);
                sendGlobalMessage("Nice try, " + sp.getName().getString());
                this.level().playSound(null, this.blockPosition(),
                    ModSounds.EXEC_CHAT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            }
        }
    }

    // ── Player death during fight ─────────────────────────────────────────────
    private void tickPlayerDeathCheck() {
        // No loss can trigger during the intro, during death, during the return dialogue or before
        // any player is tracked.
        if (this.currentPhase == PHASE_INTRO || this.currentPhase == PHASE_DEATH) return;
        if (returnDialogueActive) return;
        if (trackedPlayerUUID == null) return;
        if (!(this.level() instanceof ServerLevel sl)) return;
        ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(trackedPlayerUUID);
        // A tracked player who is offline counts as a loss as well as one who is dead.
        if (sp == null || !sp.isAlive()) triggerLoss(sp);
    }

    /**
     * Ends the fight for one player: music and bar stop, the target is cleared and every summoned
     * mob is removed; the boss itself is discarded only when nobody else in its level can keep
     * fighting.
     */
    private void triggerLoss(@Nullable ServerPlayer deadPlayer) {
        stopMusicLoop();
        hideBossBar();
        trackedPlayerUUID = null;

        // Outro sound on loss
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_LOSS.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
        // Also saved through NBT and mirrored into the dimension data below.
        playerHasDiedBefore = true;

        // Kill the player; without keepInventory their items go to the overworld spawn.
        if (deadPlayer != null && deadPlayer.isAlive()) {
            // The inventory is moved before the fatal hit so those items are already gone when
            // vanilla drops the rest.
            if (!deadPlayer.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
                saveInventoryToOverworld(deadPlayer);
            }
            // A respawn point in this dimension is replaced by the overworld's world spawn, so the
            // player does not come back inside the arena.
            if (deadPlayer.getRespawnDimension() == this.level().dimension()) {
                deadPlayer.setRespawnPosition(Level.OVERWORLD, null, 0f, false, false);
            }
            // Damage of current health plus one is enough to kill through normal damage handling.
            deadPlayer.hurt(this.level().damageSources().mobAttack(this),
                deadPlayer.getHealth() + 1f);
        }

        killAllSpawnedMobs();
        LOGGER.info("[ExecVoid] Player died \u2014 requesting respawn.");

        if (this.level() instanceof ServerLevel sl) {
            // Shared dimension data under the key VoidStructurePlaced, created if absent, records
            // that a player has died to the boss.
            VoidDimensionStructure.VoidSavedData data = sl.getDataStorage()
                .computeIfAbsent(VoidDimensionStructure.VoidSavedData.factory(), "VoidStructurePlaced");
            data.setPlayerDiedBefore(true);

            // EXEC stays alive while survivors remain.
            long survivors = sl.players().stream()
                .filter(p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
                    && (deadPlayer == null || !p.getUUID().equals(deadPlayer.getUUID())))
                .count();

            // Survivors are living players in this level that are neither spectators nor creative
            // and are not the dead player.
            if (survivors > 0) {
                LOGGER.info("[ExecVoid] {} survivor(s) \u2014 EXEC stays alive.", survivors);
                data.setDirty();
                VoidDimensionStructure.onPlayerDiedToExecVoid(sl, deadPlayer);
            } else {
                // No survivors left — remove EXEC
                data.setBossAlive(false);
                // With no survivors the boss is marked not alive in the saved data and removed
                // from the level.
                data.setDirty();
                this.discard();
                VoidDimensionStructure.onPlayerDiedToExecVoid(sl, deadPlayer);
            }
        }
    }

    /**
     * Moves items to the overworld spawn rather than leaving them where the player died.
     */
    private void saveInventoryToOverworld(ServerPlayer deadPlayer) {
        if (deadPlayer.getServer() == null) return;
        ServerLevel overworld = deadPlayer.getServer().overworld();
        if (overworld == null) return;
        BlockPos spawnPos = overworld.getSharedSpawnPos();
        int dropped = 0;
        // Walks every slot of the player's inventory container, armour and offhand slots included.
        for (int i = 0; i < deadPlayer.getInventory().getContainerSize(); i++) {
            ItemStack stack = deadPlayer.getInventory().getItem(i);
            // never move the Axiom Fragment
            if (!stack.isEmpty() && !(stack.getItem() instanceof AxiomFragmentItem)) {
                // Each stack is copied into an item entity one block above the shared spawn and
                // given a small random velocity so the stacks spread out.
                ItemEntity itemEntity = new ItemEntity(overworld,
                    spawnPos.getX() + 0.5, spawnPos.getY() + 1.0, spawnPos.getZ() + 0.5,
                    stack.copy());
                itemEntity.setDeltaMovement(
                    (random.nextDouble() - 0.5) * 0.5,
                    0.3 + random.nextDouble() * 0.2,
                    (random.nextDouble() - 0.5) * 0.5);
                // 40 ticks before anyone can pick the item up.
                itemEntity.setPickUpDelay(40);
                overworld.addFreshEntity(itemEntity);
                // Emptying the slot keeps vanilla from dropping the same stack a second time;
                // Axiom Fragments are skipped and stay in the inventory.
                deadPlayer.getInventory().setItem(i, ItemStack.EMPTY);
                dropped++;
            }
        }
        if (dropped > 0)
            LOGGER.info("[ExecVoid] Saved {} item stacks to overworld spawn for {}.",
                dropped, deadPlayer.getName().getString());
    }

    // ── Return dialogue ───────────────────────────────────────────────────────
    // Plays when a player who died before comes back. EXEC says 2 lines, then
    // the fight starts again.
    private void beginReturnDialogue(Player target) {
        // Restarts the dialogue from its first line and makes the returning player the tracked
        // target.
        returnDialogueActive = true;
        returnMsgIndex       = 0;
        returnMsgTimer       = 0;
        returnDialogueDone   = false;
        returnBattleTimer    = 0;
        trackedPlayerUUID    = target.getUUID();
        // Freeze EXEC in standing pose during dialogue
        setState(STATE_STAND);
        this.getNavigation().stop();
        // Movement speed stays 0 until beginPhaseOne sets WALK_SPEED after the dialogue.
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        LOGGER.info("[ExecVoid] Return dialogue started for {}", target.getName().getString());
    }

    /**
     * Restores what the fight needs after a return: phase speed, bar, the track for the current
     * phase, phase three resistance, and a zero attack cooldown so the boss can slash at once.
     */
    private void resumeFightAfterReturn() {
        // Restore movement speed and show bar
        double speed = currentPhase == PHASE_THREE ? WALK_SPEED_P3 : WALK_SPEED;
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(speed);
        showBossBar();
        updateBossBar();
        // Phase 1 track in phase 1, Phase 2 track otherwise
        if (currentPhase == PHASE_ONE) {
            startMusicLoop(ModSounds.THE_FINAL_EXECUTION1.get(), MUSIC1_LENGTH_TICKS);
        } else {
            startMusicLoop(ModSounds.THE_FINAL_EXECUTION2.get(), MUSIC2_LENGTH_TICKS);
        }
        // Reapply Phase 3 resistance
        if (currentPhase == PHASE_THREE) {
            this.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0, false, false));
        }
        // Resume normal battle — behaviour timer starts fresh
        resetBehaviourTimer();
        behaviourTimer   = 0;
        attackCooldown   = 0; // First strike immediately when player returns
        setState(idleState());
        LOGGER.info("[ExecVoid] Resuming fight after return \u2014 phase {} \u2014 {} HP",
            currentPhase, (int) this.getHealth());
    }

    // ── Intro ─────────────────────────────────────────────────────────────────
    // Battle starts only after all INTRO_MESSAGES have been sent and
    // INTRO_BATTLE_DELAY ticks have passed.
    private void tickIntro() {
        // The standing pose is forced every intro tick, whether the intro or the return dialogue
        // is running.
        setState(STATE_STAND);
        // A return dialogue replaces the intro entirely and needs a survival player within 15
        // blocks; until one arrives nothing else in the intro runs.
        if (playerReturning && !returnDialogueActive && !returnDialogueDone) {
            Player nearest = findNearestPlayer(TALK_RANGE, true);
            if (nearest != null) beginReturnDialogue(nearest);
            return;
        }
        if (returnDialogueActive) { tickReturnDialogue(); return; }
        // After the return lines the boss waits 60 ticks and goes straight to phase one without
        // the intro lines.
        if (returnDialogueDone) {
            returnBattleTimer++;
            if (returnBattleTimer >= RETURN_BATTLE_DELAY) {
                playerReturning = false;
                returnDialogueDone = false;
                beginPhaseOne();
            }
            return;
        }
        // The intro begins when a survival player first comes within 15 blocks, and that player
        // becomes the target.
        if (!introTriggered) {
            Player nearest = findNearestPlayer(TALK_RANGE, true);
            if (nearest == null) return;
            trackedPlayerUUID = nearest.getUUID();
            introTriggered = true; introMsgIndex = 0; introMsgTimer = 0;
        }
        // Once every line has been sent, phase one starts after 100 more ticks.
        if (introDone) {
            introBattleTimer++;
            if (introBattleTimer >= INTRO_BATTLE_DELAY) {
                beginPhaseOne();
            }
            return;
        }
        // If the target was dropped mid-intro, the nearest survival player within 256 blocks is
        // taken instead.
        if (trackedPlayerUUID == null) {
            Player nearest = findNearestPlayer(256.0, true);
            if (nearest != null) trackedPlayerUUID = nearest.getUUID();
        }
        introMsgTimer++;
        if (introMsgTimer >= INTRO_MSG_INTERVAL) {
            introMsgTimer = 0;
            if (introMsgIndex < INTRO_MESSAGES.length) {
                sendGlobalMessage(INTRO_MESSAGES[introMsgIndex]);
                this.level().playSound(null, this.blockPosition(),
                    ModSounds.EXEC_CHAT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                introMsgIndex++;
            }
            // Checked right after sending, so introDone is set on the same tick as the last line.
            if (introMsgIndex >= INTRO_MSG_COUNT) {
                // All messages done — wait INTRO_BATTLE_DELAY
                introDone = true; introBattleTimer = 0;
            }
        }
    }

    /**
     * The first line goes out after 60 ticks and the second after 120; the dialogue then hands
     * over to the 60-tick countdown in tickIntro.
     */
    private void tickReturnDialogue() {
        setState(STATE_STAND);
        returnMsgTimer++;
        if (returnMsgTimer >= RETURN_MSG_INTERVAL) {
            returnMsgTimer = 0;
            if (returnMsgIndex < RETURN_MESSAGES.length) {
                sendGlobalMessage(RETURN_MESSAGES[returnMsgIndex]);
                this.level().playSound(null, this.blockPosition(),
                    ModSounds.EXEC_CHAT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                returnMsgIndex++;
            }
            if (returnMsgIndex >= RETURN_MSG_COUNT) {
                returnDialogueActive = false;
                returnDialogueDone   = true;
                // Battle starts RETURN_BATTLE_DELAY ticks after the second line
                returnBattleTimer    = 0;
            }
        }
    }

    /**
     * Starts the fight proper: speed, bar, a fresh behaviour delay, the phase one track and the
     * lore unlock for the tracked player, if that player is online.
     */
    private void beginPhaseOne() {
        setPhase(PHASE_ONE);
        setState(STATE_IDLE);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
        showBossBar();
        resetBehaviourTimer();
        behaviourTimer = 0;
        // Phase 1 music
        startMusicLoop(ModSounds.THE_FINAL_EXECUTION1.get(), MUSIC1_LENGTH_TICKS);
        // Unlock the EXEC_VOID lore entry for the tracked player
        if (trackedPlayerUUID != null && this.level().getServer() != null) {
            ServerPlayer sp = this.level().getServer().getPlayerList().getPlayer(trackedPlayerUUID);
            if (sp != null) {
                LoreBookEvents.unlock(sp, "execvoid");
            }
        }
    }

    // ── Phase 1 ───────────────────────────────────────────────────────────────
    private double xzDistanceTo(Entity other) {
        // Horizontal distance only; height differences are handled by the overhead checks and
        // isInMeleeRange.
        double dx = this.getX() - other.getX();
        double dz = this.getZ() - other.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Runs when no sequence is active: chase or hold position, slash when close, and roll a new
     * behaviour when the timer expires.
     */
    private void tickBattle() {
        Player target = resolveTrackedPlayer();

        // Re-acquire a target nearby and restore combat state
        if (target == null || activeMusic == null) {
            // Runs when the target is gone or the music has stopped, such as after a loss with
            // survivors; it keeps a valid target or takes the nearest survival player within 15
            // blocks, then restores speed, bar, music and resistance.
            Player newTarget = target != null ? target : findNearestPlayer(TALK_RANGE, true);
            if (newTarget != null) {
                trackedPlayerUUID = newTarget.getUUID();
                target = newTarget;
                double speed = currentPhase == PHASE_THREE ? WALK_SPEED_P3 : WALK_SPEED;
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(speed);
                showBossBar();
                updateBossBar();
                // resume correct music phase
                if (currentPhase == PHASE_ONE)
                    startMusicLoop(ModSounds.THE_FINAL_EXECUTION1.get(), MUSIC1_LENGTH_TICKS);
                else
                    startMusicLoop(ModSounds.THE_FINAL_EXECUTION2.get(), MUSIC2_LENGTH_TICKS);
                if (currentPhase == PHASE_THREE)
                    this.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0, false, false));
                resetBehaviourTimer();
                behaviourTimer = 0;
            }
        }

        if (target != null) {
            double dist = xzDistanceTo(target);

            // ── Overhead check while close ────────────────────────────────────
            if (overheadCounterCooldown <= 0 && !overheadCounterActive) {
                // Close-range overhead check: a player at least 3 blocks above and within 3 blocks
                // horizontally is pulled down without waiting for tickOverheadCheck.
                double yDiff  = target.getY() - this.getY();
                double xzDist = xzDistanceTo(target);
                if (yDiff >= 3.0 && xzDist <= 3.0) {
                    beginOverheadCounter(target);
                    return;
                }
            }

            // Walks when more than 3 blocks away horizontally and stands still otherwise;
            // setTarget lets ExecVoidMoveGoal follow the same player.
            if (dist > 3.0) {
                setState(walkState());
                this.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
                this.setTarget(target);
            } else {
                setState(idleState());
                this.getNavigation().stop();
            }

            // A slash needs the cooldown and both immunity windows at zero plus the target in
            // melee range; in phase three one in three slashes becomes a triple slash.
            if (attackCooldown <= 0 && postTeleportImmunity <= 0 && postBurstImmunity <= 0
                && isInMeleeRange(target)) {
                if (currentPhase == PHASE_THREE && this.random.nextInt(3) == 0) beginTripleSlash();
                else beginSlash();
                return;
            }

            // The timer only advances on ticks with no slash start, so standing in melee range
            // delays the next behaviour.
            behaviourTimer++;
            if (behaviourTimer >= behaviourCooldown) {
                behaviourTimer = 0;
                resetBehaviourTimer();
                rollBehaviour();
            }
        } else {
            // No players found — go back to standing pose
            setState(isP2orHigher() ? STATE_CRACK_STAND : STATE_STAND);
            this.getNavigation().stop();
        }
    }

    /**
     * Phase three: 2 in 10 teleport stance if ready (burst otherwise), 1 burst, 2 crack charges, 1
     * skull volley, 1 ground slam, 1 void pull, 1 fireball volley, and 1 stance-or-skull roll.
     */
    private void rollBehaviour() {
        boolean stanceReady = stanceSummonCooldown <= 0;
        if (currentPhase == PHASE_THREE) {
            int roll = this.random.nextInt(10);
            switch (roll) {
                case 0, 1 -> { if (stanceReady) beginTeleportStance(); else beginBurst(); }
                case 2    -> beginBurst();
                case 3    -> beginCharge(true);
                case 4    -> beginSkullVolley();
                case 5    -> beginGroundSlam();
                case 6    -> beginVoidPull();
                case 7    -> beginFireballVolley();
                case 8    -> beginCharge(true);
                case 9    -> { if (stanceReady) beginTeleportStance(); else beginSkullVolley(); }
            }
        } else if (currentPhase == PHASE_TWO) {
            int roll = this.random.nextInt(8);
            switch (roll) {
                // Phase two: 5 in 8 teleport stance, which becomes a burst while the stance
                // cooldown runs, then one each of burst, normal charge and crack charge.
                case 0, 1, 2, 3, 4 -> { if (stanceReady) beginTeleportStance(); else beginBurst(); }
                case 5    -> beginBurst();
                case 6    -> beginCharge(false);
                case 7    -> beginCharge(true);
            }
        } else {
            int roll = this.random.nextInt(7);
            switch (roll) {
                // Phase one: 5 in 7 teleport stance or burst, 1 burst and 1 charge, so with the
                // stance on cooldown six rolls in seven are bursts.
                case 0, 1, 2, 3, 4 -> { if (stanceReady) beginTeleportStance(); else beginBurst(); }
                case 5    -> beginBurst();
                case 6    -> beginCharge(false);
            }
        }
    }

    private void resetBehaviourTimer() {
        int min = (currentPhase == PHASE_THREE) ? BEHAVIOUR_MIN_P3 : BEHAVIOUR_MIN;
        int max = (currentPhase == PHASE_THREE) ? BEHAVIOUR_MAX_P3 : BEHAVIOUR_MAX;
        // nextInt excludes its bound, so phase one and two delays are 80 to 159 ticks and phase
        // three delays are 40 to 99.
        behaviourCooldown = min + this.random.nextInt(max - min);
    }

    /**
     * The cooldown starts now and runs down during the slash itself.
     */
    private void beginSlash() {
        slashActive = true; slashTimer = 0;
        attackCooldown = currentPhase == PHASE_THREE ? ATTACK_COOLDOWN_P3 : ATTACK_COOLDOWN_TICKS;
        setState(slashState());
        this.getNavigation().stop();
    }

    /**
     * Damage is only checked on tick 7; a player who leaves melee range by then takes nothing.
     */
    private void tickSlash() {
        slashTimer++;
        if (slashTimer == SLASH_ANIM_TICKS / 2) {
            Player target = resolveTrackedPlayer();
            if (target != null && isInMeleeRange(target)) {
                float dmg = currentPhase == PHASE_THREE ? MELEE_DAMAGE_P3 : MELEE_DAMAGE;
                // Pushes the target away from the boss with the vertical part cut to 40%; a target
                // due east on the same level gets a push of 1 east.
                Vec3 kb = this.position().subtract(target.position())
                    .normalize().scale(-1.0).multiply(1.0, 0.4, 1.0);
                attackNoIframes(target, dmg);
                target.setDeltaMovement(target.getDeltaMovement().add(kb.x, kb.y, kb.z));
                this.level().playSound(null, this.blockPosition(),
                    ModSounds.EXEC_DAMAGE.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            }
        }
        if (slashTimer >= SLASH_ANIM_TICKS) {
            slashActive = false; setState(idleState());
        }
    }

    /**
     * Uses the short phase three cooldown since only phase three starts triple slashes.
     */
    private void beginTripleSlash() {
        tripleSlashActive = true; tripleSlashCount = 0; tripleSlashTimer = 0;
        attackCooldown = ATTACK_COOLDOWN_P3;
        setState(slashState());
        this.getNavigation().stop();
    }

    private void tickTripleSlash() {
        tripleSlashTimer++;
        if (tripleSlashTimer == SLASH_ANIM_TICKS / 2) {
            Player target = resolveTrackedPlayer();
            if (target != null && isInMeleeRange(target)) {
                Vec3 kb = this.position().subtract(target.position())
                    .normalize().scale(-1.0).multiply(1.0, 0.3, 1.0);
                attackNoIframes(target, MELEE_DAMAGE_P3);
                target.setDeltaMovement(target.getDeltaMovement().add(kb.x, kb.y, kb.z));
                this.level().playSound(null, this.blockPosition(),
                    ModSounds.EXEC_DAMAGE.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            }
        }
        if (tripleSlashTimer >= SLASH_ANIM_TICKS) {
            tripleSlashCount++;
            if (tripleSlashCount >= TRIPLE_SLASH_COUNT) {
                tripleSlashActive = false; setState(idleState());
            } else {
                // The negative start makes the next slash wait 8 ticks, then play 15 ticks with
                // its hit at tick 7, so each later slash takes 23 ticks.
                tripleSlashTimer = -TRIPLE_SLASH_GAP; // gap before the next slash
                setState(slashState()); // random slash1/slash2 for each hit
            }
        }
    }

    /**
     * Always uses the crack stance, since only phase three rolls it.
     */
    private void beginGroundSlam() {
        groundSlamActive = true; groundSlamTimer = 0;
        setState(STATE_CRACK_STANCE);
        this.getNavigation().stop();
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_CHARGE.get(), SoundSource.HOSTILE, 4.0f, 0.8f);
    }

    /**
     * At tick 30 the slam explodes without breaking blocks, then throws every non-creative player
     * in the inflated box outward at 1.5 horizontal and 0.6 up and hits them for 6.
     */
    private void tickGroundSlam() {
        groundSlamTimer++;
        if (groundSlamTimer == 30) {
            if (!(this.level() instanceof ServerLevel sl)) return;
            for (int i = 0; i < 60; i++) {
                double angle = this.random.nextDouble() * Math.PI * 2;
                double r = 1.0 + this.random.nextDouble() * GROUND_SLAM_RADIUS;
                sl.sendParticles(ParticleTypes.EXPLOSION, this.getX() + Math.cos(angle) * r,
                    this.getY(), this.getZ() + Math.sin(angle) * r, 1, 0, 0, 0, 0);
            }
            // ExplosionInteraction.NONE keeps the terrain intact; the boss itself is immune to
            // explosion damage.
            sl.explode(this, this.getX(), this.getY(), this.getZ(),
                3.0f, false, Level.ExplosionInteraction.NONE);
            pacifyNearbyMobsAfterExplosion(8.0);
            List<Player> nearby = this.level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(GROUND_SLAM_RADIUS),
                p -> p.isAlive() && !p.isCreative());
            for (Player p : nearby) {
                Vec3 dir = p.position().subtract(this.position()).normalize();
                p.setDeltaMovement(dir.x * 1.5, 0.6, dir.z * 1.5);
                attackNoIframes(p, GROUND_SLAM_DAMAGE);
            }
            this.level().playSound(null, this.blockPosition(),
                ModSounds.EXEC_SUCCESSFUL.get(), SoundSource.HOSTILE, 4.0f, 0.8f);
        }
        // The slam ends 10 ticks after the blast and the behaviour timer starts fresh.
        if (groundSlamTimer >= 40) {
            groundSlamActive = false; setState(idleState());
            resetBehaviourTimer(); behaviourTimer = 0;
        }
    }

    private void beginVoidPull() {
        voidPullActive = true; voidPullTimer = 0;
        setState(STATE_CRACK_STANCE);
        this.getNavigation().stop();
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_STANCE.get(), SoundSource.HOSTILE, 3.0f, 1.2f);
    }

    /**
     * For ticks 1 to 10 the target gains 0.5 of velocity toward the boss plus 0.1 upward every
     * tick, so the pull stacks up over the window.
     */
    private void tickVoidPull() {
        voidPullTimer++;
        if (voidPullTimer <= VOID_PULL_TICKS) {
            Player target = resolveTrackedPlayer();
            if (target != null) {
                Vec3 dir = this.position().add(0, 1, 0)
                    .subtract(target.position().add(0, 1, 0)).normalize().scale(0.5);
                target.setDeltaMovement(target.getDeltaMovement().add(dir.x, 0.1, dir.z));
            }
        }
        // At tick 15 a slash starts without checking attackCooldown or range; it only hits if the
        // pull brought the player within reach.
        if (voidPullTimer >= VOID_PULL_TICKS + 5) {
            voidPullActive = false; beginSlash();
        }
    }

    /**
     * Applies one to three distinct effects chosen from five, and with a 7-in-10 chance adds 5
     * seconds of Darkness.
     */
    private void tickDebuffPlayer() {
        Player target = resolveTrackedPlayer();
        if (target == null) return;
        int count = 1 + this.random.nextInt(3);
        List<MobEffectInstance> pool = List.of(
            new MobEffectInstance(MobEffects.WEAKNESS,         160, 1, false, true),
            new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 1, false, true),
            new MobEffectInstance(MobEffects.BLINDNESS,         80, 0, false, true),
            new MobEffectInstance(MobEffects.POISON,           120, 0, false, true),
            new MobEffectInstance(MobEffects.HUNGER,           160, 2, false, true)
        );
        // Pick `count` distinct effects from pool
        List<MobEffectInstance> shuffled = new ArrayList<>(pool);
        // The shuffle is seeded from the entity's random source, so the choice follows the same
        // generator as the rest of the entity's rolls.
        Collections.shuffle(shuffled, new Random(this.random.nextLong()));
        for (int i = 0; i < Math.min(count, shuffled.size()); i++)
            target.addEffect(shuffled.get(i));
        if (this.random.nextInt(10) < 7) target.addEffect(
            new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, true));
    }

    /**
     * Horizontal reach is 3.0 and height difference must be under 4: offsets of 2 and 2 give 8 ≤ 9
     * and are in range, while 2.2 and 2.2 give 9.68 and are not.
     */
    private boolean isInMeleeRange(Player target) {
        double dx = this.getX() - target.getX();
        double dz = this.getZ() - target.getZ();
        double range = ATTACK_RANGE + 0.5;
        if (dx*dx + dz*dz > range*range) return false;
        return Math.abs(this.getY() - target.getY()) < 4.0;
    }

    /**
     * Movement stops at once; tickBurst keeps it stopped on every tick of the burst.
     */
    private void beginBurst() {
        burstActive = true; burstCount = 0; burstSubTimer = 0; burstSubState = 0;
        this.getNavigation().stop(); this.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Each burst runs 12-tick teleport cycles, then idle, laugh and pause stages of 10, 10 and 40
     * ticks; phase one and two bursts take about 108 ticks in all.
     */
    private void tickBurst() {
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        burstSubTimer++;

        int maxBursts = currentPhase == PHASE_THREE ? BURST_COUNT_P3 : BURST_COUNT;

        switch (burstSubState) {
            case 0 -> {
                // 12-tick cycle: phase out at 1, teleport at 4, face target at 8, count at 0
                int cycleLen = 12;
                // burstSubTimer starts at 1 on the first cycle tick, so cycle positions run 1..11
                // and then 0 on the cycle's last tick.
                int tickInCycle = burstSubTimer % cycleLen;

                if (tickInCycle == 1) {
                    setState(phaseOutState());
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                }
                if (tickInCycle == BURST_PHASE_ANIM_TICKS) {
                    // Lands 2 to 8 blocks from the boss and at least 4 from the player; with no
                    // spot found the boss stays put but still plays the phase-in.
                    BlockPos dest = findRandomNearbyPosAwayFromPlayer(6.0, BURST_MIN_PLAYER_DIST);
                    if (dest != null) {
                        safeTeleportTo(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
                    }
                    setState(phaseInState());
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                    // Phase 3: small explosion on each reappearance
                    if (currentPhase == PHASE_THREE && this.level() instanceof ServerLevel sl) {
                        sl.explode(this, this.getX(), this.getY() + 1.0, this.getZ(),
                            3.0f, false, Level.ExplosionInteraction.NONE);
                        pacifyNearbyMobsAfterExplosion(6.0);
                    }
                    this.getNavigation().stop(); this.setDeltaMovement(Vec3.ZERO);
                    forceTeleportPacket();
                }
                if (tickInCycle == BURST_PHASE_ANIM_TICKS * 2) {
                    Player t = resolveTrackedPlayer();
                    if (t != null) faceEntity(t);
                    this.getNavigation().stop(); this.setDeltaMovement(Vec3.ZERO);
                }
                // after the last teleport: final explosion, then freeze
                if (tickInCycle == 0 && burstSubTimer > 0) {
                    burstCount++;
                    if (burstCount >= maxBursts) {
                        triggerBurstExplosion();
                        this.getNavigation().stop(); this.setDeltaMovement(Vec3.ZERO);
                        forceTeleportPacket();
                        setState(idleState());
                        burstSubState = 1; burstSubTimer = 0;
                    }
                }
            }
            case 1 -> {
                setState(idleState());
                forceTeleportPacket();
                // The teleport packet is re-sent through the freeze so clients settle on the final
                // position.
                if (burstSubTimer >= BURST_FREEZE_TICKS) { burstSubState = 2; burstSubTimer = 0; }
            }
            case 2 -> {
                setState(idleState());
                if (burstSubTimer >= BURST_LAUGH_DELAY) {
                    // Laugh sound every burst
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_LAUGH.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
                    burstSubState = 3; burstSubTimer = 0;
                }
            }
            case 3 -> {
                setState(idleState());
                if (burstSubTimer >= BURST_POST_LAUGH_PAUSE) {
                    burstActive = false; burstSubState = 0; burstSubTimer = 0; burstCount = 0;
                    // The 60-tick window blocks slashes right after the burst, and the attack
                    // cooldown is also reset.
                    postBurstImmunity = POST_BURST_ATTACK_IMMUNITY;
                    attackCooldown = currentPhase == PHASE_THREE ? ATTACK_COOLDOWN_P3 : ATTACK_COOLDOWN_TICKS;
                    resetBehaviourTimer(); behaviourTimer = 0; setState(idleState());
                }
            }
        }
    }

    /**
     * Power-4 blast one block above the feet with no block damage, then a puff of 40 large smoke
     * particles.
     */
    private void triggerBurstExplosion() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        sl.explode(this, this.getX(), this.getY() + 1.0, this.getZ(),
            4.0f, false, Level.ExplosionInteraction.NONE);
        pacifyNearbyMobsAfterExplosion(8.0);
        for (int i = 0; i < 40; i++)
            sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                this.getX() + (this.random.nextDouble()-0.5)*4.0,
                this.getY() + 1.0 + this.random.nextDouble()*2.0,
                this.getZ() + (this.random.nextDouble()-0.5)*4.0,
                1, 0.0, 0.05, 0.0, 0.0);
    }

    /**
     * After 20 idle ticks the attack cooldown is zeroed so the boss can slash straight away.
     */
    private void tickExplosionResume() {
        explosionTimer++;
        setState(idleState());
        if (explosionTimer >= EXPLOSION_RESUME_TICKS) {
            explosionActive = false;
            resetBehaviourTimer(); behaviourTimer = 0; attackCooldown = 0;
        }
    }

    /**
     * The landing spot is chosen now, on a 7-block circle; the teleport itself happens after the
     * 10-tick phase-out.
     */
    private void beginTeleportStance() {
        teleportPhaseActive = true; teleportPhaseTimer = 0; teleportPhaseOut = true;
        teleportTarget = findTeleportPosition(TELEPORT_DIST);
        setState(phaseOutState());
        this.getNavigation().stop();
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    /**
     * teleportPhaseOut marks the first half; the timer resets when the boss lands so the phase-in
     * also gets 10 ticks.
     */
    private void tickTeleportPhase() {
        teleportPhaseTimer++;
        if (teleportPhaseOut) {
            if (teleportPhaseTimer >= PHASE_ANIM_TICKS) {
                if (teleportTarget != null)
                    safeTeleportTo(teleportTarget.getX()+0.5, teleportTarget.getY(), teleportTarget.getZ()+0.5);
                setState(phaseInState());
                teleportPhaseOut = false; teleportPhaseTimer = 0;
                this.level().playSound(null, this.blockPosition(),
                    ModSounds.EXEC_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            }
        } else {
            if (teleportPhaseTimer >= PHASE_ANIM_TICKS) {
                teleportPhaseActive = false; beginStance();
            }
        }
    }

    /**
     * Resets every stance counter and switches to the stance pose for the current phase.
     */
    private void beginStance() {
        stanceActive = true; stanceTimer = 0; stanceDecided = false; postStanceWait = false; postStanceTimer = 0;
        setState(stanceState());
        this.getNavigation().stop();
        // Summon stance sound after teleport
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_STANCE.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    private void tickStance() {
        // After the choice the boss holds for 60 ticks, then starts the 300-tick stance cooldown.
        if (postStanceWait) {
            postStanceTimer++;
            if (postStanceTimer >= POST_STANCE_STAND_TICKS) {
                postStanceWait = false; stanceActive = false;
                stanceSummonCooldown = STANCE_SUMMON_COOLDOWN;
                setState(idleState());
            }
            return;
        }

        stanceTimer++;
        // Phase three: even odds of summon or skull volley. Phase two: one in four evoker if its
        // cooldown is clear, otherwise the shared roll. Shared roll: 8 in 10 summon, else fireball
        // volley.
        if (stanceTimer >= STANCE_TICKS && !stanceDecided) {
            stanceDecided = true;
            if (currentPhase == PHASE_THREE) {
                if (this.random.nextBoolean()) doPhaseThreeSummon();
                else beginSkullVolley();
            } else if (currentPhase == PHASE_TWO && evokerCooldown <= 0 && this.random.nextInt(4) == 0) {
                // rare
                doEvokerSummon();
            } else if (this.random.nextInt(10) < 8) {
                doSummon();
            } else {
                beginFireballVolley();
            }
            // stanceActive comes before fireballActive and skullVolleyActive in tick(), so a
            // volley chosen here waits until this 60-tick hold ends.
            postStanceWait = true; postStanceTimer = 0;
        }
    }

    /**
     * Five mobs in phase one, eight from phase two on, all of one type chosen by spawnRandomMobs.
     */
    private void doSummon() {
        setState(summonState());
        int count = isP2orHigher() ? 8 : 5;
        spawnRandomMobs(count);
    }

    /**
     * Spawns six armed mobs: two drowned with tridents, two wither skeletons with bows and two
     * pillagers with crossbows, each 3 to 7 blocks away.
     */
    private void doPhaseThreeSummon() {
        setState(STATE_CRACK_SUMMON);
        if (!(this.level() instanceof ServerLevel sl)) return;
        
        for (int i = 0; i < 2; i++)
            spawnAtRandomAngle(sl, () -> {
                Drowned d = EntityType.DROWNED.create(sl);
                if (d == null) return null;
                d.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.TRIDENT));
                return d;
            });
        for (int i = 0; i < 2; i++)
            spawnAtRandomAngle(sl, () -> {
                WitherSkeleton ws = EntityType.WITHER_SKELETON.create(sl);
                if (ws == null) return null;
                ws.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                return ws;
            });
        for (int i = 0; i < 2; i++)
            spawnAtRandomAngle(sl, () -> {
                Pillager p = EntityType.PILLAGER.create(sl);
                if (p == null) return null;
                p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
                return p;
            });
    }

    // Helper: spawn one mob 3.0-7.0 blocks away at a random angle
    private void spawnAtRandomAngle(ServerLevel sl, MobFactory factory) {
        // Each mob gets its own angle and distance; the factory may return null, and then nothing
        // is spawned.
        double angle = this.random.nextDouble() * Math.PI * 2;
        double dist = 3.0 + this.random.nextDouble() * 4.0;
        // The int cast truncates toward zero, so -3.7 becomes -3 and 3.7 becomes 3.
        int x = (int)(this.getX() + Math.cos(angle) * dist);
        int z = (int)(this.getZ() + Math.sin(angle) * dist);
        int y = findFloorY(x, z, (int)this.getY() + 5, (int)this.getY() - 10);
        LivingEntity mob = factory.create();
        if (mob == null) return;
        mob.moveTo(x + 0.5, y, z + 0.5, this.random.nextFloat() * 360.0f, 0.0f);
        sl.addFreshEntity(mob);
        trackSpawnedMob(mob);
    }

    // Phase 2 rare summon: one evoker 4 blocks away, then EXEC is stunned
    private void doEvokerSummon() {
        // The evoker appears exactly 4 blocks away in a random direction, on the first floor found
        // by findFloorY.
        setState(STATE_CRACK_SUMMON);
        if (!(this.level() instanceof ServerLevel sl)) return;
        double angle = this.random.nextDouble() * Math.PI * 2;
        int x = (int)(this.getX() + Math.cos(angle) * 4.0);
        int z = (int)(this.getZ() + Math.sin(angle) * 4.0);
        int y = findFloorY(x, z, (int)this.getY() + 5, (int)this.getY() - 10);
        Evoker evoker = EntityType.EVOKER.create(sl);
        if (evoker == null) return;
        evoker.moveTo(x + 0.5, y, z + 0.5, this.random.nextFloat() * 360f, 0f);
        sl.addFreshEntity(evoker);
        this.trackSpawnedMob(evoker);

        // Starts the 2400-tick evoker cooldown and a 200-tick stun, and clears the stance flags so
        // the stun runs instead of the post-stance hold.
        evokerCooldown    = EVOKER_SUMMON_COOLDOWN; 
        evokerStunActive  = true;
        evokerStunTimer   = 0;
        postStanceWait    = false;
        stanceActive      = false;
    }

    // After the evoker summon, EXEC stands still for 10 seconds
    private void tickEvokerStun() {
        // Holds the boss still for 200 ticks, then starts the stance cooldown and a fresh
        // behaviour delay.
        evokerStunTimer++;
        setState(idleState());
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        if (evokerStunTimer >= EVOKER_STUN_TICKS) {
            evokerStunActive    = false;
            stanceSummonCooldown = STANCE_SUMMON_COOLDOWN;
            resetBehaviourTimer();
            behaviourTimer      = 0;
            setState(idleState());
        }
    }

    /**
     * Clears every volley counter so a new volley always starts at volley 0, shot 0.
     */
    private void beginFireballVolley() {
        setState(attackState());
        fireballActive = true;
        fireballVolleyIndex = 0; fireballShotIndex = 0; fireballShotTimer = 0;
        fireballVolleyPause = false; fireballVolleyPauseTimer = 0;
        fireballPostPause = false; fireballPostTimer = 0;
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_SUCCESS.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    /**
     * The post pause is checked first, then the gap between volleys, and only then is a shot
     * fired.
     */
    private void tickFireballVolley() {
        if (fireballPostPause) {
            fireballPostTimer++;
            if (fireballPostTimer >= FIREBALL_POST_PAUSE) {
                fireballActive = false; fireballPostPause = false; setState(idleState());
            }
            return;
        }
        if (fireballVolleyPause) {
            fireballVolleyPauseTimer++;
            if (fireballVolleyPauseTimer >= FIREBALL_VOLLEY_GAP) {
                fireballVolleyPause = false; fireballVolleyPauseTimer = 0;
                fireballShotIndex = 0; fireballShotTimer = 0;
            }
            return;
        }
        fireballShotTimer++;
        if (fireballShotTimer >= FIREBALL_BETWEEN_SHOTS) {
            fireballShotTimer = 0; shootSingleFireball(); fireballShotIndex++;
            // After the sixth shot the volley index grows; at three volleys the 40-tick tail
            // begins, otherwise a 20-tick gap.
            if (fireballShotIndex >= FIREBALL_PER_VOLLEY) {
                fireballVolleyIndex++;
                if (fireballVolleyIndex >= FIREBALL_VOLLEY_COUNT) {
                    fireballPostPause = true; fireballPostTimer = 0; setState(idleState());
                } else {
                    fireballVolleyPause = true; fireballVolleyPauseTimer = 0;
                }
            }
        }
    }

    /**
     * Aims from one block above the boss's feet to one above the player's, adds the spread, and
     * spawns the fireball 1.5 blocks up owned by the boss; with no target the shot is skipped but
     * still counted.
     */
    private void shootSingleFireball() {
        Player target = resolveTrackedPlayer();
        if (target == null) return;
        if (!(this.level() instanceof ServerLevel sl)) return;
        Vec3 dir = target.position().add(0, 1, 0)
            .subtract(this.position().add(0, 1, 0)).normalize();
        double vx = dir.x + (this.random.nextDouble() - 0.5) * FIREBALL_SPREAD;
        double vy = dir.y + (this.random.nextDouble() - 0.5) * FIREBALL_SPREAD;
        double vz = dir.z + (this.random.nextDouble() - 0.5) * FIREBALL_SPREAD;
        SmallFireball fb = new SmallFireball(this.level(), this, new Vec3(vx, vy, vz));
        fb.setPos(this.getX(), this.getY() + 1.5, this.getZ());
        sl.addFreshEntity(fb);
        sl.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY()+1.5, this.getZ(),
            5, 0.1, 0.1, 0.1, 0.02);
    }

    /**
     * Always uses the crack attack pose and resets the shot and pause counters.
     */
    private void beginSkullVolley() {
        setState(STATE_CRACK_ATTACK);
        skullVolleyActive = true;
        skullShotIndex = 0; skullShotTimer = 0; skullPostPause = false; skullPostTimer = 0;
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_CHARGE.get(), SoundSource.HOSTILE, 3.0f, 1.2f);
    }

    private void tickSkullVolley() {
        if (skullPostPause) {
            skullPostTimer++;
            if (skullPostTimer >= SKULL_POST_PAUSE) {
                skullVolleyActive = false; skullPostPause = false; setState(idleState());
            }
            return;
        }
        skullShotTimer++;
        if (skullShotTimer >= SKULL_BETWEEN_SHOTS) {
            skullShotTimer = 0; shootSingleSkull(); skullShotIndex++;
            // The tenth shot starts the 40-tick pause before the flag clears.
            if (skullShotIndex >= SKULL_COUNT) {
                skullPostPause = true; skullPostTimer = 0; setState(idleState());
            }
        }
    }

    private void shootSingleSkull() {
        Player target = resolveTrackedPlayer();
        if (target == null) return;
        if (!(this.level() instanceof ServerLevel sl)) return;
        Vec3 dir = target.position().add(0, 1, 0)
            .subtract(this.position().add(0, 1, 0)).normalize();
        // A tighter spread than fireballs: each component varies by at most 0.075 either way.
        double spread = 0.15;
        double vx = dir.x + (this.random.nextDouble() - 0.5) * spread;
        double vy = dir.y + (this.random.nextDouble() - 0.5) * spread;
        double vz = dir.z + (this.random.nextDouble() - 0.5) * spread;
        WitherSkull skull = new WitherSkull(this.level(), this, new Vec3(vx, vy, vz));
        skull.setPos(this.getX(), this.getY() + 1.5, this.getZ());
        sl.addFreshEntity(skull);
        sl.sendParticles(ParticleTypes.SOUL, this.getX(), this.getY()+1.5, this.getZ(),
            3, 0.1, 0.1, 0.1, 0.01);
    }

    /**
     * The teleport is immediate, so both phase sounds play on the same tick; the boss lands on a
     * 10-block circle if a spot is found, then winds up in the charge pose.
     */
    private void beginCharge(boolean isCrack) {
        isCrackCharge = isCrack; chargeActive = true; chargeTimer = 0;
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        BlockPos dest = findTeleportPosition(CHARGE_TELEPORT_DIST);
        if (dest != null)
            safeTeleportTo(dest.getX()+0.5, dest.getY(), dest.getZ()+0.5);
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        setState(chargeState());
        this.getNavigation().stop();
        // Charge sound on charge
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_CHARGE.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
    }

    /**
     * Keeps facing the target for 140 ticks, then sets off the payoff.
     */
    private void tickCharge() {
        chargeTimer++;
        Player t = resolveTrackedPlayer();
        if (t != null) faceEntity(t);
        if (chargeTimer >= CHARGE_TICKS) {
            chargeActive = false;
            doChargeExplosionPayoff();
        }
    }

    /**
     * Power-5 blast one block above the feet without block damage, plus 60 large smoke particles;
     * in phase three a skull volley follows at once, otherwise 20 idle ticks.
     */
    private void doChargeExplosionPayoff() {
        setState(chargeSummonState());

        if (!(this.level() instanceof ServerLevel sl)) return;
        sl.explode(this, this.getX(), this.getY() + 1.0, this.getZ(), 5.0f, false, Level.ExplosionInteraction.NONE);
        pacifyNearbyMobsAfterExplosion(10.0);
        this.level().playSound(null, this.blockPosition(), ModSounds.EXEC_SUCCESSFUL.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        for (int i = 0; i < 60; i++) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                this.getX() + (this.random.nextDouble()-0.5)*6.0,
                this.getY() + 1.0 + this.random.nextDouble()*3.0,
                this.getZ() + (this.random.nextDouble()-0.5)*6.0,
                1, 0, 0.05, 0, 0);
        }

        if (currentPhase == PHASE_THREE) {
            explosionActive = false;
            beginSkullVolley();
        } else {
            explosionActive = true; explosionTimer = 0;
        }
    }

    /**
     * Freezes the boss, stops the music and removes summoned mobs before the three crack lines.
     */
    private void beginCrack() {
        // All crack counters reset here. They are not saved, so a reload during the crack
        // restarts it from the animation.
        crackActive = true; crackAnimTimer = 0; crackMsgPhase = false;
        crackMsgIndex = 0; crackMsgTimer = 0; crackDone = false;
        this.getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        setState(STATE_CRACK);
        stopMusicLoop();
        // EXEC_CRACK on crack activation
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_CRACK.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
        killAllSpawnedMobs();
    }

    /**
     * 60 ticks of animation, then lines at 120, 240 and 360 ticks; beginPhaseTwo runs on the tick
     * of the third line.
     */
    private void tickCrack() {
        if (!crackMsgPhase) {
            crackAnimTimer++;
            if (crackAnimTimer >= CRACK_ANIM_TICKS) {
                crackMsgPhase = true; crackMsgTimer = 0; setState(STATE_CRACK_STAND);
            }
            return;
        }
        if (!crackDone) {
            crackMsgTimer++;
            if (crackMsgTimer >= CRACK_MSG_INTERVAL) {
                crackMsgTimer = 0;
                if (crackMsgIndex < CRACK_MESSAGES.length) {
                    sendGlobalMessage(CRACK_MESSAGES[crackMsgIndex]);
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_CHAT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                    crackMsgIndex++;
                }
                if (crackMsgIndex >= CRACK_MSG_COUNT) {
                    crackDone = true; beginPhaseTwo();
                }
            }
        }
    }

    /**
     * Walk speed returns to WALK_SPEED and the phase two track replaces the silence of the crack.
     */
    private void beginPhaseTwo() {
        crackActive = false; setPhase(PHASE_TWO); setState(STATE_CRACK_IDLE);
        // restore walk speed after the crack freeze
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
        resetBehaviourTimer(); behaviourTimer = 0;
        // Phase 2 music
        startMusicLoop(ModSounds.THE_FINAL_EXECUTION2.get(), MUSIC2_LENGTH_TICKS);
    }

    /**
     * Freezes the boss in the crack pose for the 100-tick rage; hurt() refuses damage until it
     * ends.
     */
    private void beginPhaseThreeRage() {
        phase3RageActive = true; phase3RageTimer = 0; phase3MsgSent = false;
        this.getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        setState(STATE_CRACK);
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_CRACK.get(), SoundSource.HOSTILE, 6.0f, 0.8f);
    }

    private void tickPhaseThreeRage() {
        phase3RageTimer++;
        setState(STATE_CRACK);
        this.getNavigation().stop(); this.setDeltaMovement(Vec3.ZERO);
        // The line goes out once, 40 ticks into the rage.
        if (!phase3MsgSent && phase3RageTimer >= PHASE3_MSG_DELAY) {
            phase3MsgSent = true;
            sendGlobalMessage("WHY CAN'T YOU JUST FALL??");
            this.level().playSound(null, this.blockPosition(),
                ModSounds.EXEC_CHAT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }
        if (phase3RageTimer >= PHASE3_STUN_TICKS) {
            phase3RageActive = false; enterPhaseThree();
        }
    }

    private void enterPhaseThree() {
        setPhase(PHASE_THREE); setState(STATE_CRACK_IDLE);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED_P3);
        this.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0, false, false));
        resetBehaviourTimer(); behaviourTimer = 0; attackCooldown = 0; debuffCooldown = 0;
        // The first Phase 3 action is the one-time KernelInvoke sequence
        if (!kernelInvokeUsed) beginKernelInvoke();
    }

    // ── KernelInvoke ────────────────────────
    private boolean kernelInvokeActive = false;
    /**
     * Saved in NBT and set as soon as the sequence begins, so it plays only once per boss even
     * across reloads.
     */
    private boolean kernelInvokeUsed   = false;
    private int kernelInvokeSubState   = 0;
    private int kernelInvokeTimer      = 0;
    private int kernelInvokeShotIndex  = 0;
    /**
     * While set, hurt() refuses damage and tick() runs tickKernelFreeze until the spawned entity
     * is gone.
     */
    private boolean kernelFreezeActive = false;
    // UUID of the spawned Kernel, watched during the freeze
    @Nullable private UUID kernelEntityUUID = null;

    // fluid clearer counts ticks and fires every FLUID_CLEAR_INTERVAL ticks
    private int fluidClearTimer = 0;
    /**
     * The fluid clearer runs on the 20th tick of each cycle, once a second.
     */
    private static final int FLUID_CLEAR_INTERVAL = 20;

    // substates: 0=phase out, 1=phase in + wait, 2=skulls (10), 3=wait,
    //            4=phase out/in, 5=wait, 6=skulls (10), 7=wait,
    //            8=phase out/in, 9=wait, 10=skulls (2),
    //            11=explosion + wait, 12=skulls (2), 13=spawn Kernel, then freeze

    private void beginKernelInvoke() {
        // Also drops any previous freeze and Kernel UUID, so the sequence starts from a clean
        // state.
        kernelInvokeActive   = true;
        kernelInvokeUsed     = true;
        kernelInvokeSubState = 0;
        kernelInvokeTimer    = 0;
        kernelInvokeShotIndex= 0;
        kernelFreezeActive   = false;
        kernelEntityUUID     = null;
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        setState(STATE_CRACK_PHASE_OUT);
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
    }

    private void tickKernelInvoke() {
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);

        // Each sub-state counts kernelInvokeTimer up to its limit, resets it to 0 and advances, so
        // the timer == 0 checks in sub-states 11 and 13 fire only on their first tick.
        switch (kernelInvokeSubState) {
            // First teleport
            case 0 -> {
                setState(STATE_CRACK_PHASE_OUT);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_WAIT_TICKS) {
                    kernelInvokeTimer = 0;
                    // Lands on a 5-block circle around the current position; if no spot is found
                    // the boss stays and the sequence carries on.
                    BlockPos d = findTeleportPosition(KINVOKE_TELEPORT_DIST);
                    if (d != null) safeTeleportTo(d.getX()+0.5, d.getY(), d.getZ()+0.5);
                    setState(STATE_CRACK_PHASE_IN);
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                    kernelInvokeSubState = 1;
                }
            }
            // Wait before the first skull batch
            case 1 -> {
                setState(STATE_CRACK_PHASE_IN);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_WAIT_TICKS) {
                    kernelInvokeTimer = 0; kernelInvokeShotIndex = 0;
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_MAGIC.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
                    kernelInvokeSubState = 2;
                }
            }
            // First skull batch
            case 2 -> {
                setState(STATE_CRACK_ATTACK);
                kernelInvokeTimer++;
                // One skull every 5 ticks; ten shots take 50 ticks before the wait sub-state.
                if (kernelInvokeTimer >= KINVOKE_SKULL_BETWEEN_SHOTS) {
                    kernelInvokeTimer = 0; shootSingleSkull(); kernelInvokeShotIndex++;
                    if (kernelInvokeShotIndex >= KINVOKE_SKULLS_BATCH1) {
                        kernelInvokeShotIndex = 0; kernelInvokeTimer = 0; kernelInvokeSubState = 3;
                    }
                }
            }
            // Wait, then phase out
            case 3 -> {
                setState(STATE_CRACK_STAND);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_WAIT_TICKS) {
                    kernelInvokeTimer = 0; kernelInvokeSubState = 4;
                    setState(STATE_CRACK_PHASE_OUT);
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                }
            }
            // Second teleport
            case 4 -> {
                setState(STATE_CRACK_PHASE_OUT);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_WAIT_TICKS) {
                    kernelInvokeTimer = 0;
                    BlockPos d = findTeleportPosition(KINVOKE_TELEPORT_DIST);
                    if (d != null) safeTeleportTo(d.getX()+0.5, d.getY(), d.getZ()+0.5);
                    setState(STATE_CRACK_PHASE_IN);
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                    kernelInvokeSubState = 5;
                }
            }
            // Wait before the second skull batch
            case 5 -> {
                setState(STATE_CRACK_PHASE_IN);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_WAIT_TICKS) {
                    kernelInvokeTimer = 0; kernelInvokeShotIndex = 0;
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_MAGIC.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
                    kernelInvokeSubState = 6;
                }
            }
            // Second skull batch
            case 6 -> {
                setState(STATE_CRACK_ATTACK);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_SKULL_BETWEEN_SHOTS) {
                    kernelInvokeTimer = 0; shootSingleSkull(); kernelInvokeShotIndex++;
                    if (kernelInvokeShotIndex >= KINVOKE_SKULLS_BATCH2) {
                        kernelInvokeShotIndex = 0; kernelInvokeTimer = 0; kernelInvokeSubState = 7;
                    }
                }
            }
            // Wait, then phase out
            case 7 -> {
                setState(STATE_CRACK_STAND);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_WAIT_TICKS) {
                    kernelInvokeTimer = 0; kernelInvokeSubState = 8;
                    setState(STATE_CRACK_PHASE_OUT);
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_PHASE_OUT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                }
            }
            // Third teleport
            case 8 -> {
                setState(STATE_CRACK_PHASE_OUT);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_WAIT_TICKS) {
                    kernelInvokeTimer = 0;
                    BlockPos d = findTeleportPosition(KINVOKE_TELEPORT_DIST);
                    if (d != null) safeTeleportTo(d.getX()+0.5, d.getY(), d.getZ()+0.5);
                    setState(STATE_CRACK_PHASE_IN);
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_PHASE_IN.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                    kernelInvokeSubState = 9;
                }
            }
            // Wait before the third skull batch
            case 9 -> {
                setState(STATE_CRACK_PHASE_IN);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_WAIT_TICKS) {
                    kernelInvokeTimer = 0; kernelInvokeShotIndex = 0;
                    kernelInvokeSubState = 10;
                }
            }
            // Third skull batch
            case 10 -> {
                setState(STATE_CRACK_ATTACK);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_SKULL_BETWEEN_SHOTS) {
                    kernelInvokeTimer = 0; shootSingleSkull(); kernelInvokeShotIndex++;
                    if (kernelInvokeShotIndex >= KINVOKE_SKULLS_BATCH3A) {
                        kernelInvokeShotIndex = 0; kernelInvokeTimer = 0; kernelInvokeSubState = 11;
                    }
                }
            }
            // Explosion, then wait
            case 11 -> {
                setState(STATE_CRACK_STAND);
                // Runs once on entry: a power-3 blast that breaks no blocks, with nearby mobs
                // calmed afterwards.
                if (kernelInvokeTimer == 0) {
                    if (this.level() instanceof ServerLevel sl) {
                        sl.explode(this, this.getX(), this.getY()+1.0, this.getZ(),
                            3.0f, false, Level.ExplosionInteraction.NONE);
                        pacifyNearbyMobsAfterExplosion(6.0);
                    }
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_CRACK.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
                }
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_WAIT_TICKS) {
                    kernelInvokeTimer = 0; kernelInvokeShotIndex = 0; kernelInvokeSubState = 12;
                }
            }
            // Fourth skull batch
            case 12 -> {
                setState(STATE_CRACK_ATTACK);
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= KINVOKE_SKULL_BETWEEN_SHOTS) {
                    kernelInvokeTimer = 0; shootSingleSkull(); kernelInvokeShotIndex++;
                    if (kernelInvokeShotIndex >= KINVOKE_SKULLS_BATCH3B) {
                        kernelInvokeShotIndex = 0; kernelInvokeTimer = 0; kernelInvokeSubState = 13;
                    }
                }
            }
            // Summon the Kernel, then enter the freeze after 20 ticks
            case 13 -> {
                setState(STATE_CRACK_STAND);
                // The Kernel is spawned once on entry; 20 ticks later the freeze replaces the
                // sequence.
                if (kernelInvokeTimer == 0) {
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_CRACK.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_KERNEL.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
                    // Spawn (UUID stored for freeze tracking)
                    kernelEntityUUID = spawnKernelEntity();
                }
                kernelInvokeTimer++;
                if (kernelInvokeTimer >= 20) {
                    kernelInvokeTimer = 0; kernelInvokeSubState = 0;
                    // Both flags change on the same tick, so tick() moves from tickKernelInvoke to
                    // tickKernelFreeze on the next one.
                    kernelFreezeActive = true;
                    kernelInvokeActive = false;
                    setState(STATE_CRACK_STAND);
                }
            }
        }
    }

    // Spawns a KernelEntity 5 blocks from EXEC at a random angle
    @Nullable
    private UUID spawnKernelEntity() {
        // Spawns the entity from ModEntities.KERNEL 5 blocks away in a random direction; it joins
        // the spawned-mob list, so crack, loss and death also remove it.
        if (!(this.level() instanceof ServerLevel sl)) return null;

        double angle = this.random.nextDouble() * Math.PI * 2;
        int x = (int)(this.getX() + Math.cos(angle) * 5.0);
        int z = (int)(this.getZ() + Math.sin(angle) * 5.0);
        int y = findFloorY(x, z, (int)this.getY() + 5, (int)this.getY() - 10);

        KernelEntity kernel = ModEntities.KERNEL.get().create(sl);
        // A null return leaves kernelEntityUUID null, and the freeze then ends on its first tick.
        if (kernel == null) return null;
        kernel.moveTo(x + 0.5, y, z + 0.5, this.random.nextFloat() * 360f, 0f);
        // Tell kernel which player to track
        if (trackedPlayerUUID != null) kernel.setTrackedPlayer(trackedPlayerUUID);
        sl.addFreshEntity(kernel);
        trackSpawnedMob(kernel);
        return kernel.getUUID();
    }

    /**
     * Holds the boss still and facing the player each tick until the Kernel is gone.
     */
    private void tickKernelFreeze() {
        // EXEC stands still and faces the player until the Kernel is gone.
        setState(STATE_CRACK_STAND);
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);

        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);

        if (kernelEntityUUID == null) {
            endKernelFreeze();
            return;
        }

        // Check if kernel entity is still alive (it may have died)
        if (this.level() instanceof ServerLevel sl) {
            // getEntity also returns null for an entity that is not loaded, which ends the freeze
            // the same way as its death.
            Entity kernelEntity = sl.getEntity(kernelEntityUUID);
            if (kernelEntity == null || !kernelEntity.isAlive()) {
                endKernelFreeze();
            }
        }
    }

    /**
     * Back to crack idle with a fresh behaviour delay and a zero attack cooldown.
     */
    private void endKernelFreeze() {
        kernelFreezeActive = false;
        kernelEntityUUID   = null;
        setState(STATE_CRACK_IDLE);
        resetBehaviourTimer(); behaviourTimer = 0; attackCooldown = 0;
    }

    // ── Death ─────────────────────────────────────────────────────────────────
    private void beginDeath() {
        // Locks the yaw, hides the bar, stops music, removes summoned mobs, grants the advancement
        // to players and records the defeat in the dimension data.
        isDying = true;
        deathMsgIndex = 0; deathMsgTimer = 0; deathMsgDone = false;
        fadeActive = false; fadeTimer = 0; deathDropped = false;
        deathLockedYaw = this.getYRot();
        setPhase(PHASE_DEATH);
        setState(STATE_DYING);
        this.getNavigation().stop();
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        hideBossBar();
        // Stop music on death
        stopMusicLoop();
        this.level().playSound(null, this.blockPosition(),
            ModSounds.EXEC_DEATH.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
        killAllSpawnedMobs();
        if (this.level() instanceof ServerLevel sl) {
            ModAdvancements.grantErrorProtocolToAll(sl);
        }
        // EXEC defeated — record it in the void dimension data
        if (this.level() instanceof ServerLevel serverLevel) {
            VoidDimensionStructure.markExecVoidDefeated(serverLevel);
        }
    }

    // Death sequence: 7 death messages (40 ticks apart) > fade (40 ticks) > loot + remove
    private void tickExecDeath() {
        // Lock rotation every tick
        this.setYRot(deathLockedYaw); this.yRotO = deathLockedYaw;
        // Writing both current and previous rotations leaves clients nothing to interpolate, so
        // the model does not turn during the death lines.
        this.yBodyRot = deathLockedYaw; this.yBodyRotO = deathLockedYaw;
        this.yHeadRot = deathLockedYaw; this.yHeadRotO = deathLockedYaw;
        this.setXRot(0f); this.xRotO = 0f;
        if (fadeActive) {
            fadeTimer++;
            // Loot drops once when the 40-tick fade ends, and the entity is removed in the same
            // tick.
            if (fadeTimer >= FADE_ANIM_TICKS) {
                // 2s fade done: drop loot and remove
                if (!deathDropped) {
                    deathDropped = true;
                    dropDeathLoot();
                }
                this.remove(RemovalReason.KILLED);
            }
            return;
        }
        // death messages
        if (!deathMsgDone) {
            deathMsgTimer++;
            // Lines go out every 40 ticks; the fade begins on the tick of the last line.
            if (deathMsgTimer >= DEATH_MSG_DELAY) {
                deathMsgTimer = 0;
                if (deathMsgIndex < DEATH_MESSAGES.length) {
                    sendGlobalMessage(DEATH_MESSAGES[deathMsgIndex]);
                    // Chat sound on death lines
                    this.level().playSound(null, this.blockPosition(),
                        ModSounds.EXEC_CHAT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
                    deathMsgIndex++;
                }
                if (deathMsgIndex >= DEATH_MESSAGES.length) {
                    deathMsgDone = true;
                    setState(STATE_FADE);
                    fadeActive   = true; fadeTimer = 0;
                }
            }
        }
    }

    /**
     * Drops a 200-point experience orb and the Core Remote, then builds the exit column only when
     * the boss dies in the dimension named by voidDim.
     */
    private void dropDeathLoot() {
        // 200 XP orb at EXEC's position
        this.level().addFreshEntity(new ExperienceOrb(
            this.level(), this.getX(), this.getY() + 0.5, this.getZ(), 200));
        // Drop the Core Remote
        spawnAtLocation(new ItemStack(ModItems.CORE_REMOTE.get()));

        // Place a 3-block-tall array_exit column at (11,-47,25), only in The Void.
        if (!(this.level() instanceof ServerLevel sl)) return;
        var currentDim = sl.dimension().location();
        var voidDim = ResourceLocation.fromNamespaceAndPath("brokenarray", "the_void");
        if (!currentDim.equals(voidDim)) return;
        BlockPos base = new BlockPos(11, -47, 25);
        var exitState = ModBlocks.ARRAY_EXIT.get().defaultBlockState();
        // Flag 3 updates neighbours and sends the change to clients.
        sl.setBlock(base,             exitState, 3);
        sl.setBlock(base.above(),     exitState, 3);
        sl.setBlock(base.above(2),    exitState, 3);
        LOGGER.info("[BrokenArray] Placed 3 array_exit blocks at {}.", base);
    }

    // ── Mob spawning ──────────────────────────────────────────────────────────
    private void spawnRandomMobs(int count) {
        // One type is rolled per call, so every mob in a summon is the same kind; each is placed 3
        // to 6 blocks away on a floor found by findFloorY.
        if (!(this.level() instanceof ServerLevel sl)) return;
        int roll = this.random.nextInt(4);
        for (int i = 0; i < count; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2;
            double dist = 3.0 + this.random.nextDouble() * 3.0;
            int x = (int)(this.getX() + Math.cos(angle) * dist);
            int z = (int)(this.getZ() + Math.sin(angle) * dist);
            int y = findFloorY(x, z, (int)this.getY()+5, (int)this.getY()-10);
            switch (roll) {
                case 0 -> spawnSpiderJockey(sl, x, y, z);
                case 1 -> spawnBoggedWithBow(sl, x, y, z);
                case 2 -> spawnStrayWithBow(sl, x, y, z);
                case 3 -> spawnZombieWithSword(sl, x, y, z);
            }
        }
    }

    // Spider ridden by a skeleton with a bow
    private void spawnSpiderJockey(ServerLevel sl, int x, int y, int z) {
        // Both entities must be created or neither is spawned.
        Spider spider = EntityType.SPIDER.create(sl);
        Skeleton skeleton = EntityType.SKELETON.create(sl);
        if (spider == null || skeleton == null) return;

        skeleton.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));

        spider.moveTo(x + 0.5, y, z + 0.5, this.random.nextFloat() * 360f, 0f);
        sl.addFreshEntity(spider);
        // The rider mounts before being added, so it joins the level already seated on the spider.
        skeleton.startRiding(spider);
        skeleton.moveTo(x + 0.5, y, z + 0.5, this.random.nextFloat() * 360f, 0f);
        sl.addFreshEntity(skeleton);

        trackSpawnedMob(spider); trackSpawnedMob(skeleton);
    }

    private void spawnBoggedWithBow(ServerLevel sl, int x, int y, int z) {
        Bogged bogged = EntityType.BOGGED.create(sl);
        if (bogged == null) return;
        bogged.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        bogged.moveTo(x + 0.5, y, z + 0.5, this.random.nextFloat() * 360f, 0f);
        sl.addFreshEntity(bogged); trackSpawnedMob(bogged);
    }

    private void spawnStrayWithBow(ServerLevel sl, int x, int y, int z) {
        Stray stray = EntityType.STRAY.create(sl);
        if (stray == null) return;
        stray.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        stray.moveTo(x + 0.5, y, z + 0.5, this.random.nextFloat() * 360f, 0f);
        sl.addFreshEntity(stray); trackSpawnedMob(stray);
    }

    private void spawnZombieWithSword(ServerLevel sl, int x, int y, int z) {
        Zombie zombie = EntityType.ZOMBIE.create(sl);
        if (zombie == null) return;
        zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WOODEN_SWORD));
        zombie.moveTo(x + 0.5, y, z + 0.5, this.random.nextFloat() * 360f, 0f);
        sl.addFreshEntity(zombie); trackSpawnedMob(zombie);
    }

    /**
     * Scans down from 5 above to 10 below the boss for air, air above it and a solid block below,
     * and takes the first match. If none is found it returns the boss's own Y, even if that spot
     * is blocked.
     */
    private int findFloorY(int x, int z, int searchFromY, int minY) {
        for (int y = searchFromY; y >= minY; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockPos above = new BlockPos(x, y + 1, z);
            BlockPos below = new BlockPos(x, y - 1, z);
            boolean airHere = this.level().getBlockState(pos).isAir();
            boolean airAbove = this.level().getBlockState(above).isAir();
            boolean solidBelow = this.level().getBlockState(below).isSolid();
            if (airHere && airAbove && solidBelow) {
                return y;
            }
        }
        return (int) this.getY(); // fallback to boss Y
    }

    /**
     * Tries 50 random points on a circle of exactly this radius; a spot needs air at feet and
     * head, a solid floor and no solid block beside the feet on any side. Returns null after 50
     * misses.
     */
    @Nullable
    private BlockPos findTeleportPosition(double dist) {
        for (int attempt = 0; attempt < 50; attempt++) {
            double angle = this.random.nextDouble() * Math.PI * 2;
            int x = (int)(this.getX() + Math.cos(angle) * dist);
            int z = (int)(this.getZ() + Math.sin(angle) * dist);
            int y = findFloorY(x, z, (int)this.getY() + 5, (int)this.getY() - 10);
            BlockPos feet   = new BlockPos(x, y,     z);
            BlockPos head   = new BlockPos(x, y + 1, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            if (this.level().getBlockState(feet).isAir()
                    && this.level().getBlockState(head).isAir()
                    && this.level().getBlockState(ground).isSolid()) {
                // Reject if any horizontal neighbor is solid — prevents clipping into walls
                boolean neighborsClear = true;
                for (Direction dir : new Direction[]{
                        Direction.NORTH, Direction.SOUTH,
                        Direction.EAST,  Direction.WEST}) {
                    if (this.level().getBlockState(feet.relative(dir)).isSolid()) {
                        neighborsClear = false; break;
                    }
                }
                if (neighborsClear) return feet;
            }
        }
        return null;
    }

    /**
     * Same checks as findTeleportPosition with 30 tries, but the distance varies from 2 to 2 +
     * radius instead of being fixed.
     */
    @Nullable
    private BlockPos findRandomNearbyPos(double radius) {
        for (int attempt = 0; attempt < 30; attempt++) {
            double angle = this.random.nextDouble() * Math.PI * 2;
            double d = 2.0 + this.random.nextDouble() * radius;
            int x = (int)(this.getX() + Math.cos(angle) * d);
            int z = (int)(this.getZ() + Math.sin(angle) * d);
            int y = findFloorY(x, z, (int)this.getY() + 5, (int)this.getY() - 10);
            BlockPos feet   = new BlockPos(x, y,     z);
            BlockPos head   = new BlockPos(x, y + 1, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            if (this.level().getBlockState(feet).isAir()
                    && this.level().getBlockState(head).isAir()
                    && this.level().getBlockState(ground).isSolid()) {
                boolean neighborsClear = true;
                for (Direction dir : new Direction[]{
                        Direction.NORTH, Direction.SOUTH,
                        Direction.EAST,  Direction.WEST}) {
                    if (this.level().getBlockState(feet.relative(dir)).isSolid()) {
                        neighborsClear = false; break;
                    }
                }
                if (neighborsClear) return feet;
            }
        }
        return null;
    }

    // Burst-TP specific: same as findRandomNearbyPos but rejects positions too close to
    // the tracked player.

    @Nullable
    private BlockPos findRandomNearbyPosAwayFromPlayer(double radius, double minPlayerDist) {
        // The player is resolved once before the loop; distances use the block corner against the
        // player's exact position, so a spot 3.9 blocks away is skipped with the default 4.0
        // limit.
        Player player = resolveTrackedPlayer();
        for (int attempt = 0; attempt < 50; attempt++) {
            double angle = this.random.nextDouble() * Math.PI * 2;
            double d = 2.0 + this.random.nextDouble() * radius;
            int x = (int)(this.getX() + Math.cos(angle) * d);
            int z = (int)(this.getZ() + Math.sin(angle) * d);
            int y = findFloorY(x, z, (int)this.getY() + 5, (int)this.getY() - 10);
            BlockPos feet   = new BlockPos(x, y,     z);
            BlockPos head   = new BlockPos(x, y + 1, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            if (this.level().getBlockState(feet).isAir()
                    && this.level().getBlockState(head).isAir()
                    && this.level().getBlockState(ground).isSolid()) {
                boolean neighborsClear = true;
                for (Direction dir : new Direction[]{
                        Direction.NORTH, Direction.SOUTH,
                        Direction.EAST,  Direction.WEST}) {
                    if (this.level().getBlockState(feet.relative(dir)).isSolid()) {
                        neighborsClear = false; break;
                    }
                }
                if (!neighborsClear) continue;
                // Reject if too close to tracked player
                if (player != null) {
                    double pdx = x - player.getX();
                    double pdz = z - player.getZ();
                    if (Math.sqrt(pdx * pdx + pdz * pdz) < minPlayerDist) continue;
                }
                return feet;
            }
        }
        // Fallback: accept any valid position (may be close)
        return findRandomNearbyPos(radius);
    }

    // ── safeTeleportTo ───────────────────────────────────────────────────
    // Teleports, pins the exact position, clears momentum and syncs clients
    // immediately and again on the next tick.
    private void safeTeleportTo(double x, double y, double z) {
        // teleportTo and setPos together pin the exact coordinates; velocity and navigation are
        // cleared so no movement carries over.
        this.teleportTo(x, y, z);
        this.setPos(x, y, z);
        this.setDeltaMovement(Vec3.ZERO);
        this.getNavigation().stop();
        forceTeleportPacket();
        // The flag makes tick() send a second teleport packet next tick, and the immunity window
        // keeps the boss from slashing while it settles.
        pendingTeleportPacket = true;
        // blocks melee until the teleport has settled
        postTeleportImmunity = POST_TELEPORT_IMMUNITY_TICKS;
    }

    private void forceTeleportPacket() {
        if (this.level() instanceof ServerLevel sl) {
            // Sent to every player tracking the boss so clients snap to the new position instead
            // of interpolating.
            sl.getChunkSource().broadcastAndSend(this, new ClientboundTeleportEntityPacket(this));
        }
    }

    // ── sendGlobalMessage ─────────────────────────────────────────────────────
    private void sendGlobalMessage(String message) {
        // Sends to every player on the server, with the boss's tag in front.
        if (!(this.level() instanceof ServerLevel sl)) return;
        Component msg = Component.literal("<EXEC_VOID> " + message);
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers())
            sp.sendSystemMessage(msg);
    }

    // ── faceEntity ────────────────────────────────────────────────────────────
    private void faceEntity(Entity target) {
        // Minecraft yaw is 0 toward +Z, so the atan2 angle is shifted by 90 degrees: a target due
        // +Z gives 90 - 90 = 0, and one due +X gives -90.
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw); this.yRotO = yaw; this.setYHeadRot(yaw);
    }

    /**
     * The search area is the bounding box inflated by range, a box rather than a sphere, so a
     * player near a corner can be farther than range; the closest by squared distance wins.
     */
    @Nullable
    private Player findNearestPlayer(double range, boolean survivalOnly) {
        List<Player> players = this.level().getEntitiesOfClass(Player.class,
            this.getBoundingBox().inflate(range),
            p -> {
                if (p.isSpectator()) return false;
                if (survivalOnly && p.isCreative()) return false;
                return p.isAlive();
            });
        Player nearest = null; double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * The fallback player is returned but not stored, so trackedPlayerUUID stays null until hurt,
     * an intro or tickBattle sets it.
     */
    @Nullable
    private Player resolveTrackedPlayer() {
        // A tracked player in creative or spectator mode, dead or in another dimension, is
        // dropped here and must be picked up again.
        if (trackedPlayerUUID != null && this.level().getServer() != null) {
            ServerPlayer sp = this.level().getServer().getPlayerList().getPlayer(trackedPlayerUUID);
            if (sp != null && sp.isAlive() && sp.level() == this.level() && !sp.isCreative() && !sp.isSpectator()) return sp;
            // Tracked player is gone, dead, elsewhere or not in survival — clear stale UUID
            trackedPlayerUUID = null;
        }
        // Fallback: nearest survival player within 64 blocks
        return findNearestPlayer(64.0, true);
    }

    // ── GeckoLib ──────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // One controller with 0 transition ticks, so each state change switches animation at once.
        registrar.add(new AnimationController<>(this, "exec_void_controller", 0, this::animController));
    }

    // Maps the synced state to its animation.
    private <E extends ExecVoidEntity> PlayState animController(AnimationState<E> state) {
        // Reads the synced value, so clients animate whatever the server last set.
        int s = this.entityData.get(DATA_STATE);
        switch (s) {
            case STATE_STAND            -> state.getController().setAnimation(ANIM_STAND);
            case STATE_IDLE             -> state.getController().setAnimation(ANIM_IDLE);
            case STATE_WALK             -> state.getController().setAnimation(ANIM_WALK);
            case STATE_SLASH1           -> state.getController().setAnimation(ANIM_SLASH1);
            case STATE_SLASH2           -> state.getController().setAnimation(ANIM_SLASH2);
            case STATE_PHASE_OUT        -> state.getController().setAnimation(ANIM_PHASE_OUT);
            case STATE_PHASE_IN         -> state.getController().setAnimation(ANIM_PHASE_IN);
            case STATE_CRACK_PHASE_OUT  -> state.getController().setAnimation(ANIM_CRACK_PHASE_OUT);
            case STATE_CRACK_PHASE_IN   -> state.getController().setAnimation(ANIM_CRACK_PHASE_IN);
            case STATE_STANCE           -> state.getController().setAnimation(ANIM_STANCE);
            case STATE_SUMMON           -> state.getController().setAnimation(ANIM_SUMMON);
            case STATE_ATTACK           -> state.getController().setAnimation(ANIM_ATTACK);
            case STATE_CHARGE           -> state.getController().setAnimation(ANIM_CHARGE);
            case STATE_CHARGE_SUMMON    -> state.getController().setAnimation(ANIM_CHARGE_SUMMON);
            case STATE_CRACK_CHARGE     -> state.getController().setAnimation(ANIM_CRACK_CHARGE);
            case STATE_CRACK_CHARGE_SUMMON -> state.getController().setAnimation(ANIM_CRACK_CHARGE_SUMMON);
            case STATE_CRACK            -> state.getController().setAnimation(ANIM_CRACK);
            case STATE_CRACK_STAND      -> state.getController().setAnimation(ANIM_CRACK_STAND);
            case STATE_CRACK_IDLE       -> state.getController().setAnimation(ANIM_CRACK_IDLE);
            case STATE_DYING            -> state.getController().setAnimation(ANIM_DEATH);
            case STATE_FADE             -> state.getController().setAnimation(ANIM_FADE);
            case STATE_CRACK_WALK       -> state.getController().setAnimation(ANIM_CRACK_WALK);
            case STATE_CRACK_SLASH1     -> state.getController().setAnimation(ANIM_CRACK_SLASH1);
            case STATE_CRACK_SLASH2     -> state.getController().setAnimation(ANIM_CRACK_SLASH2);
            case STATE_CRACK_STANCE     -> state.getController().setAnimation(ANIM_CRACK_STANCE);
            case STATE_CRACK_SUMMON     -> state.getController().setAnimation(ANIM_CRACK_SUMMON);
            case STATE_CRACK_ATTACK     -> state.getController().setAnimation(ANIM_CRACK_ATTACK);
            default                     -> state.getController().setAnimation(ANIM_CRACK_IDLE);
        }
        return PlayState.CONTINUE;
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
    /**
     * All three return null because every sound the boss makes is played explicitly by the server
     * code.
     */
    @Nullable @Override protected SoundEvent getAmbientSound()                    { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src)       { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()                      { return null; }
    /**
     * Other entities cannot push the boss, which keeps it on the spot chosen by its teleports.
     */
    @Override public boolean isPushable()      { return false; }
    @Override public boolean shouldShowName()  { return false; }

    // ── Supporting types ──────────────────────────────────────────────────────
    @FunctionalInterface
    private interface MobFactory { @Nullable LivingEntity create(); }

    // ── MOVE GOAL ────────────────────────────
    // Walks toward the current target while EXEC is in a walk state during combat.
    static class ExecVoidMoveGoal extends Goal {
        /**
         * Holds the boss it drives; the goal reads its package-visible state and phase.
         */
        private final ExecVoidEntity entity;
        ExecVoidMoveGoal(ExecVoidEntity entity) {
            this.entity = entity;
            // Claims movement and look control while it runs.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        @Override
        public boolean canUse() {
            // Active only in a walk state during combat phases, so every other state stops the
            // walking.
            return (entity.currentState == STATE_WALK || entity.currentState == STATE_CRACK_WALK)
                && entity.currentPhase != PHASE_INTRO && entity.currentPhase != PHASE_DEATH;
        }
        @Override public boolean canContinueToUse() { return this.canUse(); }

        @Override
        public void tick() {
            // The target is set by tickBattle; with none the goal idles.
            LivingEntity target = entity.getTarget();
            if (target == null) return;
            entity.getLookControl().setLookAt(target, 30f, 30f);
            entity.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
        }

        @Override
        public void stop() { entity.getNavigation().stop(); }
    }

    // ── Fluid clear helper ────────────────────────────────────────────────────
    // Replaces water, lava, cobwebs and any water/lava fluid block within a
    // sphere of radius 5 with air. Runs every FLUID_CLEAR_INTERVAL ticks.
    private void clearFluidsAndCobwebsNearby() {
        // Clears a sphere of radius 5 around the boss's block position, skipping the corners of
        // the cube.
        if (this.level().isClientSide) return;
        BlockPos center = this.blockPosition();
        int radius = 5;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -radius; dy <= radius; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    // Example: the offset (3,4,0) gives 25 and is cleared, while (3,4,1) gives 26
                    // and is skipped.
                    if (dx*dx + dy*dy + dz*dz > radius*radius) continue;
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = this.level().getBlockState(pos);
                    Block block = state.getBlock();
                    // Matching by fluid state also catches waterlogged blocks and plants that hold
                    // water; each such block is replaced whole by air.
                    if (block == Blocks.WATER || block == Blocks.LAVA
                            || block == Blocks.COBWEB
                            || state.getFluidState().is(FluidTags.WATER)
                            || state.getFluidState().is(FluidTags.LAVA)) {
                        this.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
    }

}
