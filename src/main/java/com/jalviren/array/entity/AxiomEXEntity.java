/*
 * A boss mob that runs on the server through a scripted intro, a melee-and-ranged combat loop, a
 * one-time block-rewriting domain attack and a timed custom death. Each tick, tick() passes
 * control to the first matching branch in this order: dying, domain, intro, phase, post-attack,
 * reflect, active attack, then the anti-cheese checks and tickCombatAI. Each attack has a begin
 * method that sets currentState, zeroes its timer and halts movement. Its tick method counts to
 * fixed frames and leaves through enterPostAttack. setState mirrors currentState into DATA_STATE,
 * and the client animation controller reads only that synced value. Domain block edits and frozen
 * mobs are saved to NBT and undone by endDomain, which beginDeath and setRemoved also call.
 */
package com.jalviren.array.entity;

import com.jalviren.array.block.ModBlocks;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.DomainExpansionPayload;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.FinaleDimensionStructure;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * All behaviour runs on the server; tick() returns early on the client, so the client side only
 * renders the synced state and invisibility flag through GeckoLib.
 */
public class AxiomEXEntity extends Monster implements GeoEntity {

    // ── GeckoLib ─────────────────────────────────────────────────────────────

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // ── Animation raw strings (must match JSON anim keys exactly) ─────────────

    private static final RawAnimation ANIM_OLD_IDLE     = RawAnimation.begin().thenLoop("animation.axiom_ex.oldidle");
    /**
     * Play-and-hold animations freeze on their last frame for as long as the synced state keeps
     * the same value. The looping ones (old idle, static idle, idle, walk) repeat instead, which
     * is why one-shot moves like punches need a fresh state value to play again.
     */
    private static final RawAnimation ANIM_OLD_CALCULATE = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.oldcalculate");
    private static final RawAnimation ANIM_OLD_CALCULATE_END = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.oldcalculate_end");
    private static final RawAnimation ANIM_TRANSFORM    = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.transform");
    private static final RawAnimation ANIM_FISTPOSE     = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.fistpose");
    private static final RawAnimation ANIM_STATIC_IDLE  = RawAnimation.begin().thenLoop("animation.axiom_ex.staticidle");
    private static final RawAnimation ANIM_IDLE         = RawAnimation.begin().thenLoop("animation.axiom_ex.idle");
    private static final RawAnimation ANIM_WALK         = RawAnimation.begin().thenLoop("animation.axiom_ex.walk");
    private static final RawAnimation ANIM_PHASE_OUT    = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.phaseout");
    private static final RawAnimation ANIM_PHASE_IN     = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.phasein");
    private static final RawAnimation ANIM_LEFT_PUNCH   = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.leftpunch");
    private static final RawAnimation ANIM_RIGHT_PUNCH  = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.rightpunch");
    private static final RawAnimation ANIM_BLOCK        = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.block");
    private static final RawAnimation ANIM_REFLECT      = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.reflect");
    private static final RawAnimation ANIM_ROCKET       = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.rocket");
    private static final RawAnimation ANIM_SALVO        = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.salvo");
    private static final RawAnimation ANIM_FINGERGUNS   = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.fingerguns");
    private static final RawAnimation ANIM_SUMMON       = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.summon");
    private static final RawAnimation ANIM_SUMMON_END   = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.summonend");
    private static final RawAnimation ANIM_DEATH        = RawAnimation.begin().thenPlayAndHold("animation.axiom_ex.death");

    // ── State constants ───────────────────────────────────────────────────────
    // Synced to client via DATA_STATE so the animation controller picks the right anim.

    public static final int STATE_INTRO_OLD_IDLE      = 0;
    public static final int STATE_INTRO_TALK_1        = 1;  // old idle + speaks, waits
    public static final int STATE_INTRO_OLD_CALC      = 2;  // old calculate
    public static final int STATE_INTRO_OLD_CALC_END  = 3;  // old calculate_end
    public static final int STATE_INTRO_TALK_2        = 4;  // old idle + speaks
    public static final int STATE_INTRO_IDLE_WAIT     = 5;  // old idle waits
    public static final int STATE_INTRO_TRANSFORM     = 6;  // transform 7.4s
    public static final int STATE_INTRO_FISTPOSE      = 7;  // fistpose 1.7s then hold
    /**
     * Entered when the intro finishes, and during the domain whenever the boss stands within 3
     * blocks of its target; it shares the static idle animation with STATE_POST_ATTACK.
     */
    public static final int STATE_STATIC_IDLE         = 8;
    public static final int STATE_IDLE                = 9;
    public static final int STATE_WALK                = 10;
    public static final int STATE_PHASE_OUT           = 11;
    public static final int STATE_PHASE_IN            = 12;
    public static final int STATE_LEFT_PUNCH          = 13;
    public static final int STATE_RIGHT_PUNCH         = 14;
    public static final int STATE_BLOCK               = 15;
    public static final int STATE_REFLECT             = 16;
    public static final int STATE_ROCKET              = 17;
    public static final int STATE_SALVO               = 18;
    public static final int STATE_FINGERGUNS          = 19;
    public static final int STATE_SUMMON              = 20;
    public static final int STATE_SUMMON_END          = 21;
    public static final int STATE_DOMAIN              = 22;
    public static final int STATE_DYING               = 23;
    /**
     * The hub between moves: every attack ends here through enterPostAttack, with speed 0 for
     * POST_ATTACK_TICKS, and tickPostAttack then switches to STATE_IDLE so tickCombatAI can choose
     * again.
     */
    public static final int STATE_POST_ATTACK         = 24;
    /**
     * While this value is current, hurt() refuses damage, tickActiveAttack ends the tick without
     * advancing anything, and the animation controller shows the phase-out animation.
     */
    public static final int STATE_MACE_DODGE          = 25;
    public static final int STATE_SHOCKWAVE           = 26;

    /**
     * Written only on the server through setState or on load, and read by animController on the
     * client; currentState is the server's own copy of the same number.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
        SynchedEntityData.defineId(AxiomEXEntity.class, EntityDataSerializers.INT);
    /**
     * Kept separate from vanilla invisibility so the renderer can query it through
     * isInvisibleForRenderer; setAxiomInvisible writes both together.
     */
    private static final EntityDataAccessor<Boolean> DATA_INVISIBLE =
        SynchedEntityData.defineId(AxiomEXEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Registers the synced defaults, so a freshly tracked client entity starts in old idle and
     * visible until the server sends its first update.
     */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STATE, STATE_INTRO_OLD_IDLE);
        builder.define(DATA_INVISIBLE, false);
    }

    /**
     * Reads the synced value rather than currentState, because on the client currentState is never
     * updated by the server logic.
     */
    public int getStateForRenderer() { return entityData.get(DATA_STATE); }

    public boolean isInvisibleForRenderer() { return entityData.get(DATA_INVISIBLE); }

    /**
     * Always write state through here during play: tick logic branches on currentState while
     * clients animate from DATA_STATE, and changing only one would leave the animation out of step
     * with the behaviour.
     */
    private void setState(int s) {
        this.currentState = s;
        this.entityData.set(DATA_STATE, s);
    }

    /**
     * The synced flag drives the renderer, and the vanilla call also sets the standard invisible
     * flag, so both are toggled together when phasing out and back in.
     */
    private void setAxiomInvisible(boolean v) {
        this.entityData.set(DATA_INVISIBLE, v);
        super.setInvisible(v);
    }

    // 1000 HP, speed 0.38, detect range 48.
    // Mobs they intentionally attack: Hazel entities and Iron Golems.
    private static final double MAX_HEALTH          = 1000.0;
    private static final double WALK_SPEED          = 0.38;
    private static final double CHASE_SPEED         = 0.45;
    private static final double DETECT_RANGE        = 48.0;
    private static final float  PUNCH_DAMAGE        = 14f;
    private static final float  KNOCKBACK_STRENGTH  = 0.8f;
    /**
     * tickCombatAI splits on this: at 4 blocks or less it punches or blocks, beyond 4 it chases,
     * and at RANGED_PRIORITY_RANGE (10) or more it prefers ranged attacks; between 4 and 10 only
     * the summon and salvo rolls can start a move.
     */
    private static final double PUNCH_RANGE         = 4.0;   // melee range for punch
    /**
     * Used both as the radius that starts the intro and as the distance at which the shockwave
     * fires; both checks treat it as inclusive.
     */
    private static final double APPROACH_TRIGGER_RANGE = 3.0; // intro/shockwave trigger
    // How long to linger in post-attack before picking next move (ticks)
    private static final int    POST_ATTACK_TICKS   = 8;

    /**
     * The punch damage is applied once, on tick 20 of a 30-tick punch, so the range test happens
     * late in the swing rather than when the punch starts.
     */
    private static final int PUNCH_HIT_TICK       = 20;
    private static final int PUNCH_TOTAL_TICKS    = 30;

    // Intro sequence tick constants
    private static final int INTRO_TALK_1_DELAY       = 60;   // 3s
    private static final int INTRO_OLD_CALC_ANIM      = 40;   // 2.0s
    private static final int INTRO_OLD_CALC_HOLD      = 60;   // 3s after calc
    private static final int INTRO_OLD_CALC_END_TIME  = 25;   // ~1.2s
    private static final int INTRO_TALK_2_DELAY       = 60;   // 3s
    private static final int INTRO_IDLE_WAIT          = 60;   // 3s
    /**
     * tickIntro counts with literal ticks that add up from these: the transform starts at 325, the
     * laugh comes at 325 + 120 = 445, the fist pose at 325 + 148 + 40 = 513, and the intro ends at
     * 513 + 35 = 548.
     */
    private static final int INTRO_TRANSFORM_ANIM     = 148;  // 7.4s
    private static final int INTRO_TRANSFORM_LAUGH    = 120;  // laughs at 6s
    private static final int INTRO_TRANSFORM_HOLD     = 40;   // extra hold at end
    private static final int INTRO_FISTPOSE_ANIM      = 35;   // 1.7s

    // Block timing
    private static final int BLOCK_DURATION_TICKS     = 60;   // 3s
    /**
     * tick() counts reflectTimer up to this value while blockReflecting is set, then ends the
     * reflect with enterPostAttack.
     */
    private static final int REFLECT_ANIM_TICKS       = 20;   // 1s reflect anim
    /**
     * Set when the block starts and counted down on every normal tick, including the block's own
     * 60 ticks, so it runs out at about the moment the block ends.
     */
    private static final int BLOCK_COOLDOWN_TICKS     = 60;

    // Rocket/salvo/fingerguns constants
    private static final int ROCKET_SHOOT_TICK        = 15;
    /**
     * The rocket leaves on tick 15 of 40; the remaining 25 ticks are recovery before post-attack.
     */
    private static final int ROCKET_TOTAL_TICKS       = 40;
    /**
     * Four rockets leave at ticks 20, 26, 32 and 38, and the salvo ends at tick 65, leaving 27
     * ticks after the last shot.
     */
    private static final int SALVO_TOTAL_TICKS        = 65;

    // Salvo: shots fired at these ticks
    private static final int[] SALVO_SHOOT_TICKS = {20, 26, 32, 38};

    // Fingerguns constants
    private static final int    FINGERGUNS_TOTAL_TICKS = 90;
    // Fingerguns: shots fired at these ticks
    private static final int[]  FINGERGUNS_SHOOT_TICKS = {9, 17, 21, 27, 31, 37, 44, 68};
    /**
     * Eight fingergun bullets leave at the ticks in FINGERGUNS_SHOOT_TICKS; each starts 3.5 blocks
     * above the feet, moves 2.5 blocks per tick and carries 3 base damage.
     */
    private static final double BULLET_SPEED           = 2.5;
    private static final double BULLET_Y_OFFSET        = 3.5;
    private static final float  BULLET_DAMAGE          = 3f;
    // Priority: ranged attacks vs blocking when player is using ranged weapon
    private static final double RANGED_PRIORITY_RANGE  = 10.0; // beyond this, only ranged stuff
    /**
     * Shared by rocket, salvo and fingerguns and set when each starts, so it overlaps the attack:
     * a 40-tick rocket uses it all up, while a salvo (65) or fingerguns (90) finishes with it
     * already at zero.
     */
    private static final int    RANGED_COOLDOWN_TICKS  = 40;

    // Summon constants
    private static final int SUMMON_SPAWN_TICK         = 30;
    /**
     * A summon takes 50 ticks with fangs at tick 30, then STATE_SUMMON_END runs for 15 more, so
     * the whole move is 65 ticks before post-attack.
     */
    private static final int SUMMON_END_TICKS          = 15;
    /**
     * 200 ticks counted from the summon's start, so about 135 ticks remain once the summon and its
     * end pose finish.
     */
    private static final int SUMMON_COOLDOWN_TICKS     = 200;
    private static final int SUMMON_TOTAL_TICKS        = 50;

    // Evoker fangs — dense, crazy
    private static final int   FANG_LINE_COUNT  = 16;
    /**
     * Each of the FANG_CIRCLE_RINGS rings has 16 slots 22.5 degrees apart; the outer ring skips
     * two neighbouring slots to leave a gap to escape through.
     */
    private static final int   FANG_CIRCLE_COUNT = 16;
    private static final int   FANG_CIRCLE_RINGS = 3;
    /**
     * At or below 500 health spawnEvokerFangs uses the line, the circle and the spiral together
     * instead of one random pattern.
     */
    private static final float ENRAGE_HEALTH    = 500f;

    // Shockwave
    private static final double SHOCKWAVE_TRIGGER_RANGE = 3.0;
    /**
     * Applied as an inflation of the bounding box, so the affected area is a box reaching 4 blocks
     * past each face, not a sphere.
     */
    private static final double SHOCKWAVE_RADIUS        = 4.0;
    private static final float  SHOCKWAVE_KNOCKBACK     = 1.5f;
    /**
     * The knockback lands once, on tick 30 of 35; the last 5 ticks pass before the shockwave hands
     * off to a salvo.
     */
    private static final int    SHOCKWAVE_HIT_TICK      = 30;
    private static final int    SHOCKWAVE_TOTAL_TICKS   = 35;
    /**
     * Set when the shockwave starts, so 160 ticks include its own 35, leaving about 125 ticks
     * before another close-range shockwave can start.
     */
    private static final int    SHOCKWAVE_COOLDOWN      = 160; // 8s

    // Phase out/in
    private static final int    PHASE_OUT_TICKS = 10;
    /**
     * A phase lasts PHASE_OUT_TICKS + PHASE_IN_TICKS + 10 = 30 ticks: teleport at tick 10,
     * reappear at 20, control returns at 30.
     */
    private static final int    PHASE_IN_TICKS  = 10;
    /**
     * Landing spots are picked at a random angle 4 to 8 blocks from the tracked player, or from
     * the boss itself when there is none.
     */
    private static final double PHASE_MIN_DIST  = 4.0;
    private static final double PHASE_MAX_DIST  = 8.0;

    // Random phase to dodge / counter
    private static final int RANDOM_PHASE_MIN_INTERVAL = 160; // 8s
    /**
     * Each new interval is 160 + nextInt(140), giving 160 to 299 ticks between random phases.
     */
    private static final int RANDOM_PHASE_MAX_INTERVAL = 300; // 15s

    // Domain
    private static final float  DOMAIN_HEALTH_THRESHOLD = 100f;
    /**
     * The domain ends once 300 ticks have passed after the freeze, and the slowness it applies
     * lasts 40 ticks longer than that.
     */
    private static final int    DOMAIN_FREEZE_TICKS      = 300;
    /**
     * One ring is added every second tick, starting on the freeze tick, so the 24th and last ring
     * goes down 46 ticks after the freeze.
     */
    private static final int    DOMAIN_SPREAD_RADIUS     = 24;  // rings, one added every 2 ticks
    private static final int    DOMAIN_TALK_TICK         = 60;
    /**
     * Counted from the freeze like DOMAIN_TALK_TICK, so the arrows appear 160 ticks before the
     * domain ends and hover until endDomain launches them.
     */
    private static final int    DOMAIN_ARROW_TICK        = 140;
    /**
     * Eight arrows per surrounded entity, 45 degrees apart on a 2-block ring.
     */
    private static final int    DOMAIN_ARROW_COUNT       = 8;
    private static final double DOMAIN_ARROW_DAMAGE      = 8.0;
    /**
     * The boss reappears 10 blocks from the domain target along the line from the target to where
     * the boss stood.
     */
    private static final int    DOMAIN_PHASE_DIST        = 10;
    /**
     * Players inside this inflated box get the freeze payload and slowness when the freeze starts;
     * endDomain clears the effect over a wider 64-block box.
     */
    private static final double DOMAIN_PLAYER_RADIUS     = 48.0;

    // Death
    private static final int DEATH_HOLD_TICKS      = 160;
    /**
     * The death explosion and the 95% heal happen on tick 39 of tickDying, after the panic message
     * at tick 10.
     */
    private static final int DEATH_EXPLOSION_TICK  = 39;  // 1.95s — disappearance vine fade
    private static final int DEATH_PANIC_TICK      = 10;

    // Anti-cheese
    private static final double MACE_XZ_RANGE            = 6.0;
    /**
     * A mace dodge needs all four conditions at once: the player at least 3 blocks above, falling
     * faster than 0.5 blocks per tick downward, holding a mace, and within 6 blocks horizontally.
     */
    private static final double MACE_Y_THRESHOLD         = 3.0;
    private static final float  MACE_FALL_THRESHOLD      = -0.5f;
    private static final int    MACE_DODGE_COOLDOWN      = 120;
    private static final int    TRAP_CHECK_INTERVAL      = 10;
    private static final int    TRAP_THRESHOLD           = 4;
    /**
     * The height check fires on any player at least 3 blocks higher within 10 blocks horizontally,
     * whatever they hold, checked every 15 ticks while off cooldown.
     */
    private static final double ABOVE_Y_THRESHOLD        = 3.0;
    private static final double ABOVE_XZ_RANGE           = 10.0;
    private static final int    ABOVE_CHECK_INTERVAL     = 15;
    private static final int    ABOVE_COOLDOWN           = 60;

    /**
     * Water around the feet is turned to cobblestone every second combat tick, not every tick.
     */
    private static final int    WATER_BRIDGE_INTERVAL    = 2;
    /**
     * Ambient sounds repeat at a random gap of 200 to 399 ticks, chosen again after each sound.
     */
    private static final int    AMBIENT_MIN_INTERVAL     = 200;
    private static final int    AMBIENT_MAX_INTERVAL     = 400;
    /**
     * Minimum ticks between two hurt sounds, so rapid hits, such as a volley of arrows, produce
     * one sound per 15 ticks.
     */
    private static final int    HURT_SOUND_COOLDOWN      = 15;

    /**
     * Static and filled once on first use, then shared by every instance; it cannot be built when
     * the class loads because ModBlocks entries are resolved through get().
     */
    private static Block[] MATH_BLOCKS;

    /**
     * Returns at once if the array is already set, so calling it at the start of every domain is
     * harmless.
     */
    private static void initMathBlocks() {
        if (MATH_BLOCKS != null) return;
        MATH_BLOCKS = new Block[] {
            ModBlocks.DELTA.get(),
            ModBlocks.EQUALS.get(),
            ModBlocks.FX.get(),
            ModBlocks.INFINITY.get(),
            ModBlocks.INTEGRAL.get(),
            ModBlocks.PI.get(),
            ModBlocks.SIGMA.get(),
            ModBlocks.SQRT.get(),
            ModBlocks.THEREFORE.get(),
            ModBlocks.VOID.get()
        };
    }

    // ── State fields ──────────────────────────────────────────────────────────

    private int currentState = STATE_INTRO_OLD_IDLE;

    // Intro
    private boolean introStarted;
    /**
     * Gates the targeting goals, stroll and look goals, damage and the whole combat branch of
     * tick(); it is saved, so a reloaded boss that finished the intro does not replay it.
     */
    private boolean introComplete;
    /**
     * The intro flags each mark one step as done, so each message, sound and state change fires
     * once even though tickIntro runs every tick.
     */
    private boolean introTalk1Sent;
    private boolean introCalcStarted;
    private boolean introCalcEndStarted;
    private boolean introTalk2Sent;
    private boolean introIdleWaitDone;
    private boolean introTransformDone;
    private boolean introTransformSoundPlayed; // transform noise plays when transform starts
    private boolean introLaughSent;
    private boolean introFistDone;
    /**
     * Counts ticks since a player came within range; the intro steps compare against it, some with
     * >= and some with exact equality.
     */
    private int     introTimer;

    // Attack timers
    private int     postAttackTimer;
    /**
     * Ticks into the current punch; reset by beginPunch and compared against PUNCH_HIT_TICK and
     * PUNCH_TOTAL_TICKS.
     */
    private int     attackTimer;
    private int     attackCooldownTimer;
    private boolean attackHitRegistered;

    // Block
    private int     blockTimer;
    private int     reflectTimer;
    private int     blockCooldown;
    /**
     * Allows one parry per block: the first projectile is reflected or the first melee hit is
     * parried, and later hits in the same block land normally.
     */
    private boolean blockParryUsed;
    private boolean blockReflecting;

    // Rocket / Salvo
    private int rocketTimer;
    /**
     * Index of the next salvo shot in SALVO_SHOOT_TICKS; also reset by beginRocketTarget's sibling
     * methods that start a salvo.
     */
    private int salvoShotIndex;

    // Fingerguns
    private int fingergunsTimer;
    private int fingergunsShotIndex;

    // Summon
    private int summonTimer;
    private int summonCooldown;
    /**
     * Keeps the fangs to one spawn per summon even though summonTimer passes SUMMON_SPAWN_TICK on
     * several ticks.
     */
    private boolean summonSpawned;

    // Shockwave
    private int     shockwaveTimer;
    private int     shockwaveCooldown;
    private boolean shockwaveHit;

    // Death
    private boolean deathHealSent; // healed nearby players at disappearance

    // Phase
    private boolean phaseActive;
    /**
     * Ticks since the phase started; tickPhase acts on exact values 10 and 20 and finishes at 30.
     */
    private int     phaseTimer;
    /**
     * Chosen when the phase starts and used at tick 10; if it is null the boss turns invisible but
     * stays where it is.
     */
    @Nullable private BlockPos phaseTarget;
    private boolean phaseIsMaceDodge;
    private boolean phaseIsPillarCounter;

    // Random phase dodge
    private int     randomPhaseTimer;
    private int     randomPhaseInterval;
    /**
     * Set by tickRandomPhase so that tickPhase starts a random attack on reappearing; mace dodges
     * and height counters go straight to a salvo instead.
     */
    private boolean randomPhaseAttackPending; // after random phase, immediately attack

    // Domain
    private boolean domainUsed;
    /**
     * While set, tick() hands all control to tickDomain, hurt() refuses damage and cooldowns stop
     * counting down; it is saved so a reloaded domain can run to its end.
     */
    private boolean domainActive;
    private int     domainTimer;
    /**
     * 0 until the freeze tick and 1 afterward; only phase 1 spreads blocks, walks, talks, spawns
     * arrows and ends the domain.
     */
    private int     domainPhase;
    /**
     * Radius of the last ring placed, from 1 up to DOMAIN_SPREAD_RADIUS.
     */
    private int     domainSpreadTick;
    /**
     * Holds the state each position had before it first became a math block; putIfAbsent keeps
     * that first state if the same position is replaced again.
     */
    private final Map<BlockPos, BlockState> domainSavedBlocks = new HashMap<>();
    /**
     * Not written to NBT, so after a reload endDomain only launches arrows spawned since that
     * load.
     */
    private final List<Arrow> domainArrows = new ArrayList<>();
    /**
     * The player chosen when the domain began; resolveDomainTarget prefers it over the tracked
     * player for the whole domain.
     */
    @Nullable private UUID domainTargetUUID;
    // Only entities frozen during domain — restored on end
    private final List<UUID> domainFrozenMobs = new ArrayList<>();

    // Death
    private boolean isDying;
    /**
     * Makes the explosion and 95% heal happen once, and the full heal at tick 139 waits for it.
     */
    private boolean deathExploded;
    private boolean deathPanicSent;
    private int     deathTimer;
    /**
     * The yaw at the moment of death, reapplied every dying tick so the body and head cannot turn
     * during the death animation.
     */
    private float   deathLockedYaw;

    // Tracked player
    @Nullable private UUID trackedPlayerUUID;

    // Spawn immunity — server tick does nothing for the first 3s
    private int spawnImmunityTicks = 60;

    // Anti-cheese
    private int hurtSoundCooldown;
    private int trapCheckTimer;
    private int maceDodgeCooldown;
    private int aboveCheckTimer;
    /**
     * Blocks tickAboveCheck for 60 ticks after it fires; it counts down during the phase too, so
     * about 30 ticks remain after the phase ends.
     */
    private int aboveCooldown;
    /**
     * Counts combat ticks to WATER_BRIDGE_INTERVAL; it does not run during the intro, phases,
     * attacks or the domain.
     */
    private int waterBridgeTimer;
    private int ambientSoundTimer;
    /**
     * Starts at the minimum so the first ambient sound comes 200 combat ticks in; later gaps are
     * random.
     */
    private int ambientSoundInterval = AMBIENT_MIN_INTERVAL;

    /**
     * Checked by tickCombatAI before the far-range attack pick and before the occasional salvo
     * roll.
     */
    private int rangedCooldown;

    // Target recalculation: only recompute chase path every N ticks to avoid lag
    private int chaseRecalcTimer;
    /**
     * With 4, a chasing boss asks for a new path on every fourth walking tick, so a moving target
     * is followed with a delay of up to 4 ticks.
     */
    private static final int CHASE_RECALC = 4;

    // ── Constructor ───────────────────────────────────────────────────────────

    public AxiomEXEntity(EntityType<? extends Monster> type, Level level) {
        // The constructor runs on both sides; the random phase interval chosen here only matters
        // on the server.
        super(type, level);
        // No experience is dropped, and the boss is kept from despawning by persistence plus the
        // empty checkDespawn.
        this.xpReward = 0;
        this.setPersistenceRequired();
        // The first random phase comes after 160 to 299 ticks of idle or walk, the same range used
        // for later ones.
        this.randomPhaseInterval = RANDOM_PHASE_MIN_INTERVAL + random.nextInt(RANDOM_PHASE_MAX_INTERVAL - RANDOM_PHASE_MIN_INTERVAL);
    }

    // ── Attributes ────────────────────────────────────────────────────────────

    public static AttributeSupplier.Builder createAttributes() {
        // Knockback resistance 1.0 together with the empty push() and isPushable false keeps the
        // boss from being moved by hits or other entities.
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH,         MAX_HEALTH)
            .add(Attributes.MOVEMENT_SPEED,     WALK_SPEED)
            .add(Attributes.FOLLOW_RANGE,       DETECT_RANGE)
            .add(Attributes.ATTACK_DAMAGE,      PUNCH_DAMAGE)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Ground navigation that can open and pass through doors, so the chase path is not stopped by
     * a closed door.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    /**
     * Lets the pathfinder plan drops of up to 20 blocks; causeFallDamage returns false, so such
     * drops cost no health.
     */
    @Override public int getMaxFallDistance() { return 20; }
    /**
     * Empty so the vanilla death counter cannot remove the entity; tickDying handles the whole
     * death and calls remove itself at tick 149.
     */
    @Override protected void tickDeath() {}
    /**
     * Empty override; nothing extra happens on the client when the entity is removed there.
     */
    @Override public void onClientRemoval() {}

    // ── Despawn / state ───────────────────────────────────────────────────────

    @Override public boolean fireImmune() { return true; }
    /**
     * While isDying is set this reports false even at zero health, so the entity keeps being
     * treated as living and ticking through the death sequence.
     */
    @Override public boolean isDeadOrDying() { return isDying ? false : super.isDeadOrDying(); }
    /**
     * No-op, so the natural despawn check never removes the boss.
     */
    public  void checkDespawn() {}
    @Override public boolean requiresCustomPersistence() { return true; }
    /**
     * Not pushable and push() is a no-op, so other entities and knockback cannot shove it.
     */
    @Override public boolean isPushable() { return false; }
    @Override public boolean shouldShowName() { return false; }
    @Override public void push(double x, double y, double z) {}

    /**
     * Widens the culling box by 10 blocks on each side so the large model is not culled while part
     * of it is still on screen.
     */
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(10.0); }
    /**
     * Returns false so falls never damage the boss.
     */
    @Override public boolean causeFallDamage(float f, float m, DamageSource s) { return false; }

    // ── Goals ─────────────────────────────────────────────────────────────────

    @Override
    protected void registerGoals() {
        // The chase goal holds MOVE and LOOK, so while it runs the stroll and look goals wait; it
        // only runs in STATE_WALK with a living vanilla target.
        goalSelector.addGoal(1, new AxiomEXChaseGoal(this));
        goalSelector.addGoal(2, new AxiomEXStrollGoal(this));
        goalSelector.addGoal(3, new AxiomEXLookGoal(this));

        // Target mobs they intentionally will attack (Hazels + Iron Golems)
        // Only after intro completes
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, HazelEntity.class, 10, true, false,
            entity -> entity instanceof HazelEntity h && h.isAlive() && h.isTamedByPlayer() && introComplete));
        // Both target goals check for a target every 10 ticks on average and require line of
        // sight; the introComplete test in each predicate keeps them idle until the intro ends.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, IronGolem.class, 10, true, false,
            golem -> golem.isAlive() && introComplete));
        // NOTE: do NOT add LivingEntity as generic target — it makes AxiomEX attack
        // everything including the player. Players are handled via tickCombatAI.
    }

    /**
     * A plain random stroll that only runs after the intro, outside death and outside the domain.
     */
    static class AxiomEXStrollGoal extends WaterAvoidingRandomStrollGoal {
        private final AxiomEXEntity axiom;
        AxiomEXStrollGoal(AxiomEXEntity entity) {
            super(entity, 1.0);
            this.axiom = entity;
        }
        /**
         * Checks the boss's own flags before the vanilla conditions, so stroll paths are never
         * started during the intro or the domain.
         */
        @Override public boolean canUse() {
            return axiom.introComplete && !axiom.isDying && !axiom.domainActive && super.canUse();
        }
    }

    /**
     * Random head turning limited to after the intro and outside death; it still runs during the
     * domain.
     */
    static class AxiomEXLookGoal extends RandomLookAroundGoal {
        private final AxiomEXEntity axiom;
        AxiomEXLookGoal(AxiomEXEntity entity) {
            super(entity);
            this.axiom = entity;
        }
        /**
         * During the domain tickDomain calls faceEntity every tick while a target exists, which
         * overrides any turn this goal makes.
         */
        @Override public boolean canUse() {
            return axiom.introComplete && !axiom.isDying && super.canUse();
        }
    }

    // ── Chat helpers ──────────────────────────────────────────────────────────

    private void sendAxiomMessage(String msg) {
        // Sends a system message with the "<Axiom>" prefix to every player in the same level
        // within 48 blocks (compared as squared distance 2304); does nothing on the client.
        if (!(level() instanceof ServerLevel sl)) return;
        Component c = Component.literal("<Axiom> " + msg);
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers())
            if (sp.level() == sl && sp.distanceToSqr(this) <= 48 * 48) sp.sendSystemMessage(c);
    }

    /**
     * Same delivery as sendAxiomMessage, differing only in the "<Axiom_EX>" prefix used after the
     * transformation.
     */
    private void sendAxiomEXMessage(String msg) {
        if (!(level() instanceof ServerLevel sl)) return;
        Component c = Component.literal("<Axiom_EX> " + msg);
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers())
            if (sp.level() == sl && sp.distanceToSqr(this) <= 48 * 48) sp.sendSystemMessage(c);
    }

    // ── Lore book trigger ─────────────────────────────────────────────────────

    private void tryUnlockLore(Player player) {
        // The flag is per boss and saved, so only the first player to reach here triggers the
        // unlock call; later players do not.
        if (loreUnlocked) return;
        if (!(player instanceof ServerPlayer sp)) return;
        loreUnlocked = true;
        LoreBookEvents.unlock(sp, "axiom_ex");
    }

    /**
     * Saved as EXLoreUnlocked so a reloaded boss does not unlock again.
     */
    private boolean loreUnlocked = false;

    // ── Damage ────────────────────────────────────────────────────────────────

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is refused while dying, before the intro ends, during the domain, and in the
        // phase, mace dodge and shockwave states; a refused hit returns false.
        if (isDying) return false;
        if (!introComplete) return false;
        if (domainActive) return false;
        if (currentState == STATE_PHASE_OUT || currentState == STATE_PHASE_IN) return false;
        if (currentState == STATE_MACE_DODGE || currentState == STATE_SHOCKWAVE) return false;

        // The first hit during a block is never applied: a projectile is reflected, anything else
        // is parried, and blockParryUsed stops a second parry in the same block.
        if (currentState == STATE_BLOCK && !blockParryUsed) {
            blockParryUsed = true;
            // Reflect if projectile — the hit never lands
            if (source.getDirectEntity() instanceof Projectile proj) {
                // The reflect takes over from the block: beginReflect switches to STATE_REFLECT
                // and tick() counts REFLECT_ANIM_TICKS before post-attack.
                beginReflect(proj);
                return false;
            }
            // Melee parry — play hurt sound and recoil backwards
            playSound(ModSounds.AXIOM_EX_HURT.get(), 3f, 1.0f);
            // Pushes the boss back half a block along the reverse of its look direction;
            // hurtMarked makes the server send the new velocity to clients.
            setDeltaMovement(getLookAngle().scale(-0.5));
            hurtMarked = true;
            // A melee parry ends the block at once rather than waiting for BLOCK_DURATION_TICKS.
            enterPostAttack();
            return false;
        }

        // The permanent resistance effect from tick() reduces the amount before health changes;
        // the rest of the reaction only runs if vanilla applied the hit.
        boolean result = super.hurt(source, amount);
        if (result && !level().isClientSide()) {
            playHurtSound();
            Entity src = source.getEntity();
            if (src instanceof Player p) {
                // A hurting player becomes the tracked player, so whoever last damaged the boss
                // becomes its focus.
                trackedPlayerUUID = p.getUUID();
                tryUnlockLore(p);
            } else if (src instanceof HazelEntity h && h.isTamedByPlayer()) {
                setTarget(h);
            } else if (src instanceof IronGolem g) {
                setTarget(g);
            }
            // Catches the case where the hit emptied health; if vanilla already called die(),
            // isDying is set and this does nothing.
            if (getHealth() <= 0 && !isDying) {
                beginDeath();
            }
        }
        return result;
    }

    @Override
    public void die(DamageSource source) {
        // Replaces vanilla death handling entirely; the isDying check makes repeated calls
        // harmless.
        if (!isDying) beginDeath();
    }

    private void playHurtSound() {
        // Throttled to one sound per 15 ticks using hurtSoundCooldown, which tick() counts down.
        if (hurtSoundCooldown > 0) return;
        hurtSoundCooldown = HURT_SOUND_COOLDOWN;
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_HURT.get(), SoundSource.HOSTILE, 3f, 1.0f);
    }

    // ── Block / Reflect ───────────────────────────────────────────────────────

    private void beginReflect(Projectile proj) {
        // blockReflecting puts tick() into the reflect branch before any active-attack handling,
        // so tickBlock stops running.
        blockReflecting = true;
        reflectTimer = 0;
        setState(STATE_REFLECT);

        // Reflect toward tracked player — or just reverse the velocity if no player
        Vec3 vel = proj.getDeltaMovement();
        // Change owner so player can be hit
        if (proj instanceof AbstractArrow arrow) {
            // Only arrows get the boss as owner; other projectiles keep theirs, though their
            // direction is still changed.
            arrow.setOwner(this);
        }
        Player target = resolveTrackedPlayer();
        if (target != null) {
            Vec3 dir = target.position().add(0, target.getBbHeight() * 0.5, 0)
                .subtract(proj.position()).normalize();
            // The redirected speed is at least 2.0: an arrow at 1.2 blocks per tick leaves at 2.0,
            // one at 3.0 keeps 3.0.
            proj.setDeltaMovement(dir.scale(Math.max(vel.length(), 2.0)));
        } else {
            // No player — just reverse as fallback so it doesn't hit us
            proj.setDeltaMovement(vel.scale(-1));
        }
        // Mark hurt so the velocity change is synced to clients
        proj.hurtMarked = true;
        // Played at the boss with a null player argument, so every nearby player hears it,
        // including the shooter.
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_REFLECT.get(),
            SoundSource.HOSTILE, 3f, 1.0f);
    }

    // ── NBT ──────────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the state number, the intro, domain, cooldown and lore flags, the tracked player
        // and domain undo data are saved; attack and phase timers restart from zero after a load.
        super.addAdditionalSaveData(tag);
        tag.putInt("EXState", currentState);
        tag.putBoolean("EXIntroComplete", introComplete);
        tag.putBoolean("EXDomainUsed", domainUsed);
        tag.putInt("EXSummonCooldown", summonCooldown);
        tag.putInt("EXMaceDodgeCd", maceDodgeCooldown);
        tag.putBoolean("EXLoreUnlocked", loreUnlocked);
        if (trackedPlayerUUID != null) tag.putUUID("EXTarget", trackedPlayerUUID);
        // An active domain is saved with the blocks and mobs it has to give back, so after a
        // reload it runs on to its end and undoes them.
        tag.putBoolean("EXDomainActive", domainActive);
        tag.putInt("EXDomainTimer", domainTimer);
        tag.putInt("EXDomainPhase", domainPhase);
        // Each saved block is its block-state compound with the position added as a packed long
        // under "Pos", which readAdditionalSaveData unpacks with BlockPos.of.
        ListTag savedBlocks = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : domainSavedBlocks.entrySet()) {
            CompoundTag block = NbtUtils.writeBlockState(e.getValue());
            block.putLong("Pos", e.getKey().asLong());
            savedBlocks.add(block);
        }
        tag.put("EXDomainBlocks", savedBlocks);
        ListTag frozenMobs = new ListTag();
        // Frozen mob UUIDs are stored as strings and parsed back with UUID.fromString on load.
        for (UUID id : domainFrozenMobs) frozenMobs.add(StringTag.valueOf(id.toString()));
        tag.put("EXDomainFrozen", frozenMobs);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Keys written by addAdditionalSaveData are read back with contains checks, so a tag
        // without them leaves the field defaults unchanged.
        super.readAdditionalSaveData(tag);
        if (tag.contains("EXState")) {
            currentState = tag.getInt("EXState");
            // Sets the synced value directly rather than through setState, because currentState
            // was already assigned on the line before.
            this.entityData.set(DATA_STATE, currentState);
        }
        if (tag.contains("EXIntroComplete")) introComplete = tag.getBoolean("EXIntroComplete");
        if (tag.contains("EXDomainUsed")) domainUsed = tag.getBoolean("EXDomainUsed");
        if (tag.contains("EXSummonCooldown")) summonCooldown = tag.getInt("EXSummonCooldown");
        if (tag.contains("EXMaceDodgeCd")) maceDodgeCooldown = tag.getInt("EXMaceDodgeCd");
        if (tag.contains("EXLoreUnlocked")) loreUnlocked = tag.getBoolean("EXLoreUnlocked");
        if (tag.hasUUID("EXTarget")) trackedPlayerUUID = tag.getUUID("EXTarget");
        // Missing domain keys read as false, 0 and empty lists, so a tag saved outside a domain
        // restores no domain.
        domainActive = tag.getBoolean("EXDomainActive");
        domainTimer  = tag.getInt("EXDomainTimer");
        domainPhase  = tag.getInt("EXDomainPhase");
        // Each entry rebuilds a block state through the block registry lookup and puts it back at
        // its packed position.
        for (Tag block : tag.getList("EXDomainBlocks", Tag.TAG_COMPOUND)) {
            domainSavedBlocks.put(BlockPos.of(((CompoundTag) block).getLong("Pos")),
                NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), (CompoundTag) block));
        }
        for (Tag id : tag.getList("EXDomainFrozen", Tag.TAG_STRING)) domainFrozenMobs.add(UUID.fromString(id.getAsString()));
        // A boss saved mid-intro starts over in old idle and waits again for a player within
        // APPROACH_TRIGGER_RANGE.
        if (!introComplete) {
            // Never trust a saved intro state — always restart from scratch.
            // The player-radius check will re-trigger the intro naturally.
            currentState   = STATE_INTRO_OLD_IDLE;
            this.entityData.set(DATA_STATE, STATE_INTRO_OLD_IDLE);
            introStarted   = false;
            introTimer     = 0;
        }
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // Vanilla ticking runs on both sides first; everything after the client return is
        // server-only.
        super.tick();
        if (level().isClientSide()) return;

        // Spawn immunity — 3s of no combat at spawn so player has time to react
        if (spawnImmunityTicks > 0) {
            // For the first 60 ticks after construction tick() returns here, skipping the intro,
            // combat and even the void check.
            spawnImmunityTicks--;
            // Keep standing still and doing nothing — don't even tick intro
            return;
        }

        // Void safety — return to the voided block if fallen out of the world
        if (getY() < -64.0) {
            // Below Y -64 the boss is moved to FinaleDimensionStructure.VOIDED_BLOCK, centred on
            // the block, and a teleport packet makes clients snap to it.
            BlockPos safePos = FinaleDimensionStructure.VOIDED_BLOCK;
            teleportTo(safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5);
            forceTeleportPacket();
            System.out.println("[AxiomEX] Void safety triggered \u2014 teleported to VOIDED_BLOCK at " + safePos);
        }

        // On Peaceful the boss removes itself; setRemoved then ends any running domain.
        if (level() instanceof ServerLevel sl && sl.getDifficulty() == Difficulty.PEACEFUL) {
            discard(); return;
        }

        // Resistance level 0 lasts 100 ticks and is reapplied when it runs out, so it stays on for
        // the whole fight after the intro.
        if (introComplete && !isDying && !hasEffect(MobEffects.DAMAGE_RESISTANCE)) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 0, false, false));
        }

        // Dying and domain return before the cooldowns below count down, so all cooldowns freeze
        // during those sequences.
        if (isDying) { tickDying(); return; }
        if (domainActive) { tickDomain(); return; }

        if (hurtSoundCooldown > 0) hurtSoundCooldown--;
        if (maceDodgeCooldown > 0) maceDodgeCooldown--;
        if (aboveCooldown > 0) aboveCooldown--;
        if (summonCooldown > 0) summonCooldown--;
        if (blockCooldown > 0) blockCooldown--;
        if (rangedCooldown > 0) rangedCooldown--;
        if (shockwaveCooldown > 0) shockwaveCooldown--;

        // During the intro only cooldowns count down; combat, anti-cheese and sounds wait until
        // introComplete.
        if (!introComplete) { tickIntro(); return; }
        // A running phase takes the whole tick until tickPhase clears phaseActive.
        if (phaseActive) { tickPhase(); return; }

        // Post-attack linger — pick next action
        if (currentState == STATE_POST_ATTACK) {
            // The linger ends by setting STATE_IDLE; combat resumes on the next tick.
            tickPostAttack();
            return;
        }

        // Block reflect tick
        if (blockReflecting) {
            // While reflecting the boss does nothing else until REFLECT_ANIM_TICKS pass.
            reflectTimer++;
            if (reflectTimer >= REFLECT_ANIM_TICKS) {
                blockReflecting = false;
                enterPostAttack();
            }
            return;
        }

        // Other active attacks
        if (tickActiveAttack()) return;

        // Combat idle/walk
        tickAntiCheese();
        // Only reached when no attack is running, so water is turned to cobblestone while idle or
        // walking.
        waterBridgeTimer++;
        if (waterBridgeTimer >= WATER_BRIDGE_INTERVAL) {
            waterBridgeTimer = 0;
            tickWaterBridge();
        }
        tickAmbientSound();
        // Keeps a valid tracked player or picks the nearest within DETECT_RANGE; the other helpers
        // only resolve and never choose a new player.
        refreshTrackedPlayer();

        // Random phase dodge — fires regardless of position to make him harder to predict
        tickRandomPhase();

        // Runs after the random phase check, and only if no phase started this tick.
        if (phaseActive) return;
        // Reached only when neither an attack nor a phase is active, so the AI picks at most one
        // new move per tick.
        tickCombatAI();
    }

    // ── Random phase ──────────────────────────────────────────────────────────

    private void tickRandomPhase() {
        // Random phases only start after the intro, outside death, domain and an already running
        // phase.
        if (!introComplete || isDying || domainActive || phaseActive) return;
        // The timer only advances in idle or walk, so it pauses during attacks and post-attack
        // lingers.
        if (currentState != STATE_IDLE && currentState != STATE_WALK) return;

        randomPhaseTimer++;
        if (randomPhaseTimer >= randomPhaseInterval) {
            randomPhaseTimer = 0;
            // A new interval of 160 to 299 ticks is drawn each time a random phase fires.
            randomPhaseInterval = RANDOM_PHASE_MIN_INTERVAL +
                random.nextInt(RANDOM_PHASE_MAX_INTERVAL - RANDOM_PHASE_MIN_INTERVAL);
            randomPhaseAttackPending = true;
            Player target = resolveTrackedPlayer();
            // Starts the phase even without a tracked player; findPhasePosition then picks a spot
            // around the boss itself.
            beginPhase(target, false, false);
        }
    }

    // ── Intro ─────────────────────────────────────────────────────────────────

    private void tickIntro() {
        // Before intro starts: require a player within 3 blocks
        if (!introStarted) {
            // Until a player arrives these are reapplied every tick, keeping the boss in old idle
            // with zero speed and no path.
            setState(STATE_INTRO_OLD_IDLE);
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);

            // Searches a box 3 blocks around the bounding box and picks the closest player by
            // squared distance, ignoring creative and spectator players.
            Player nearest = findNearestValidPlayer(APPROACH_TRIGGER_RANGE);
            if (nearest != null) {
                introStarted   = true;
                introTimer     = 0;
                trackedPlayerUUID = nearest.getUUID();
                tryUnlockLore(nearest);
                level().playSound(null, blockPosition(), ModSounds.AXIOM_HUM.get(),
                        SoundSource.HOSTILE, 2.5f, 1.0f);
            }
            return;
        }

        // From here introTimer goes up by one each tick, which the exact-equality checks below
        // rely on.
        introTimer++;
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);

        // ── Phase 1: old_idle (talks at 1s) ──────────────────────────────────
        // Already set to STATE_INTRO_OLD_IDLE
        if (!introTalk1Sent && introTimer >= 20) {
            // The first line goes out at tick 20 while the old idle animation is playing.
            introTalk1Sent = true;
            sendAxiomMessage("result(player) == 1. noted.");
            level().playSound(null, blockPosition(), ModSounds.AXIOM_WARNING.get(),
                SoundSource.HOSTILE, 3f, 1.0f);
        }
        // Holds old_idle until 4s, then switches to calc
        if (!introCalcStarted && introTimer >= 80) {
            // At tick 80 the calculate animation starts, with the second message.
            introCalcStarted = true;
            setState(STATE_INTRO_OLD_CALC);
            sendAxiomMessage("hardware.upgrade == true. new_body.initialized();");
            level().playSound(null, blockPosition(), ModSounds.AXIOM_WARNING.get(),
                SoundSource.HOSTILE, 3f, 1.0f);
        }

        // ── Phase 2: old_calculate → old_calculate_end ────────────────────────
        if (!introCalcEndStarted && introTimer >= 180) {
            // At tick 180 the calculate-end pose begins.
            introCalcEndStarted = true;
            setState(STATE_INTRO_OLD_CALC_END);
        }
        if (!introTalk2Sent && introTimer >= 205) {
            // At tick 205 the boss returns to old idle and says the third line.
            introTalk2Sent = true;
            setState(STATE_INTRO_OLD_IDLE);
            sendAxiomMessage("score: player=1. axiom=0. soon: axiom=1.");
            level().playSound(null, blockPosition(), ModSounds.AXIOM_WARNING.get(),
                SoundSource.HOSTILE, 3f, 1.0f);
        }

        // ── Phase 3: old_idle waits 6s ────────────────────────────────────────
        if (!introIdleWaitDone && introTimer >= 325) {
            // Tick 325 ends the waiting, and the transform block below runs in this same call.
            introIdleWaitDone = true;
        }

        // ── Phase 4: transform 7.4s + 2s hold, laughs at 6s ──────────────────
        if (introIdleWaitDone && !introTransformDone) {
            // Exact equality works because the transform block is reached on the same tick that
            // sets introIdleWaitDone, and introTimer never skips a value.
            if (introTimer == 325) {
                setState(STATE_INTRO_TRANSFORM);
            }
            // Play transform noise the moment transform starts
            if (!introTransformSoundPlayed && introTimer == 326) {
                // The transform sound plays one tick after the state change, at tick 326.
                introTransformSoundPlayed = true;
                level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_TRANSFORM.get(),
                    SoundSource.HOSTILE, 4f, 1.0f);
            }
            // The laugh comes at 445, 120 ticks after the transform starts.
            if (!introLaughSent && introTimer >= 445) {
                introLaughSent = true;
                sendAxiomEXMessage("AHAHAHAH");
                level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_WARNING.get(),
                    SoundSource.HOSTILE, 4f, 1.0f);
            }
            if (introTimer >= 513) {
                // Set at 513; the fist-pose block below runs in the same call, so its exact check
                // on 513 is not missed.
                introTransformDone = true;
            }
        }

        // ── Phase 5: fistpose 1.7s ────────────────────────────────────────────
        if (introTransformDone && !introFistDone) {
            if (introTimer == 513) {
                // The fist pose and its sound start at tick 513.
                setState(STATE_INTRO_FISTPOSE);
                level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_FIST.get(),
                    SoundSource.HOSTILE, 4f, 1.0f);
            }
            if (introTimer >= 548) {
                introFistDone  = true;
                // At tick 548 the intro ends: combat unlocks, the boss holds static idle and
                // regains walk speed.
                introComplete  = true;
                setState(STATE_STATIC_IDLE);
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
            }
        }
    }

    // ── Post-attack linger → pick next move ──────────────────────────────────

    private void enterPostAttack() {
        // Resets the linger timer and halts movement; every attack, parry and reflect ends through
        // here.
        setState(STATE_POST_ATTACK);
        postAttackTimer = 0;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
    }

    /**
     * Faces the tracked player while lingering so the next move starts already turned toward them.
     */
    private void tickPostAttack() {
        postAttackTimer++;
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);

        if (postAttackTimer >= POST_ATTACK_TICKS) {
            // Return to idle — tickCombatAI will pick the next move from the linger state
            setState(STATE_IDLE);
            // Restores walk speed that the attack set to zero.
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
        }
    }

    // ── Active attack ticks ───────────────────────────────────────────────────

    private boolean tickActiveAttack() {
        // Returns true when an attack owns this tick, which makes tick() return before anti-cheese
        // and the combat AI.
        return switch (currentState) {
            case STATE_LEFT_PUNCH, STATE_RIGHT_PUNCH -> { tickPunch(); yield true; }
            case STATE_BLOCK       -> { tickBlock();      yield true; }
            case STATE_ROCKET      -> { tickRocket();     yield true; }
            case STATE_SALVO       -> { tickSalvo();      yield true; }
            case STATE_FINGERGUNS  -> { tickFingerguns(); yield true; }
            case STATE_SUMMON      -> { tickSummon();     yield true; }
            case STATE_SUMMON_END  -> { tickSummonEnd();  yield true; }
            case STATE_SHOCKWAVE   -> { tickShockwave();  yield true; }
            case STATE_MACE_DODGE  -> { yield true; } // no tick needed
            default -> false;
        };
    }

    // ── Combat AI ─────────────────────────────────────────────────────────────

    private void tickCombatAI() {
        // Primary target is the tracked player; otherwise special mobs targeted by goals
        LivingEntity target = resolveTrackedPlayer();
        // Without a live tracked player, a living Hazel or Iron Golem held as the vanilla target
        // is used; players are not taken from getTarget here.
        if (target == null) {
            // Still allow attacking special mobs (Hazel/IronGolem) if they are the target
            // but never auto-target players here
            LivingEntity vanillaTarget = getTarget();
            if (vanillaTarget != null && vanillaTarget.isAlive()
                    && (vanillaTarget instanceof HazelEntity || vanillaTarget instanceof IronGolem)) {
                target = vanillaTarget;
            }
        }
        // With no target at all the boss sits in idle, and the stroll goal may still move it.
        if (target == null) { setState(STATE_IDLE); return; }

        // Straight-line distance including height, so a target above the boss counts as farther
        // away than it stands horizontally.
        double dist = distanceTo(target);

        // Domain trigger at 10% health
        if (!domainUsed && getHealth() <= DOMAIN_HEALTH_THRESHOLD) {
            // The domain needs a tracked player; against only a mob target it waits until a player
            // is tracked.
            Player pl = resolveTrackedPlayer();
            if (pl != null) { beginDomain(pl); return; }
        }

        // Shockwave when very close
        if (dist <= APPROACH_TRIGGER_RANGE && shockwaveCooldown <= 0) {
            // The shockwave ignores attackCooldownTimer; it only waits for its own 160-tick
            // cooldown.
            beginShockwave(); return;
        }

        // Chase
        if (dist > PUNCH_RANGE) {
            // Beyond punch range the boss walks toward the target, and the rest of this method
            // still runs in the same tick, so it can start a ranged move while closing in.
            setState(STATE_WALK);
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
            chaseRecalcTimer++;
            if (chaseRecalcTimer >= CHASE_RECALC) {
                chaseRecalcTimer = 0;
                getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
            }
            faceEntity(target);
        }

        // Attack cooldown
        if (attackCooldownTimer > 0) { attackCooldownTimer--; return; }

        // Check if target is using a ranged weapon — prioritise ranged when appropriate
        boolean ranged = (target instanceof Player p) && isPlayerUsingRanged(p);

        // Point-blank: a 1 in 5 chance to block when the block is off cooldown, otherwise a punch.
        if (dist <= PUNCH_RANGE) {
            // Melee range
            if (blockCooldown <= 0 && random.nextInt(5) == 0) { beginBlock(); return; }
            beginPunch();
            return;

        } else if (dist >= RANGED_PRIORITY_RANGE) {
            // Far away — if player has a gun/bow, respond with a ranged attack or block
            if (ranged && blockCooldown <= 0 && random.nextInt(4) == 0) {
                // Against a bow, crossbow or trident at long range there is a 1 in 4 chance to
                // block, if the block is off cooldown.
                beginBlock(); return;
            }
            // Far range: pick a random ranged attack
            if (rangedCooldown <= 0) {
                // Case 0 is a rocket, case 1 fingerguns, case 2 a coin flip between salvo and
                // rocket, so the odds are rocket 1/2, fingerguns 1/3, salvo 1/6.
                switch (random.nextInt(3)) {
                    case 0 -> beginRocketTarget(target);
                    case 1 -> beginFingergunsTarget(target);
                    case 2 -> {
                        if (random.nextBoolean()) beginSalvoTarget(target);
                        else beginRocketTarget(target);
                    }
                }
                // When the ranged cooldown is still running the far branch falls through to the
                // summon roll (3 in 60, 5%) and then the salvo roll.
                return;
            }
        }

        // Summon — low chance
        if (summonCooldown <= 0 && random.nextInt(60) < 3) { beginSummon(); return; }

        // Occasional salvo when ranged attacks are off cooldown
        if (rangedCooldown <= 0 && random.nextInt(50) < 2) {
            // A 2 in 50 (4%) roll for a salvo when the ranged cooldown is clear; only reached when
            // no other move began this tick.
            beginSalvoTarget(target);
        }
    }

    // Entity-based rocket/bullet helpers
    private void beginRocketTarget(LivingEntity t) {
        // rocketTimer is also used by the salvo; the shot itself is spawned by tickRocket at
        // ROCKET_SHOOT_TICK.
        setState(STATE_ROCKET);
        rocketTimer = 0;
        rangedCooldown = RANGED_COOLDOWN_TICKS;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        faceEntity(t);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_ROCKET.get(),
            SoundSource.HOSTILE, 3f, 1.0f);
        // Stored as an entity reference, so each shot aims at wherever the target stands when it
        // is fired, not where it stood at the start.
        rocketTargetEntity = t;
    }

    /**
     * Works on any LivingEntity, so mob targets can receive salvos; beginSalvo is the player-only
     * counterpart.
     */
    private void beginSalvoTarget(LivingEntity t) {
        setState(STATE_SALVO);
        rocketTimer = 0;
        salvoShotIndex = 0;
        rangedCooldown = RANGED_COOLDOWN_TICKS;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        faceEntity(t);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_ROCKETBARRAGE.get(),
            SoundSource.HOSTILE, 3f, 1.0f);
        rocketTargetEntity = t;
    }

    /**
     * The bullets come later from tickFingerguns via spawnBulletGeneric, which aims at this stored
     * target each time.
     */
    private void beginFingergunsTarget(LivingEntity t) {
        setState(STATE_FINGERGUNS);
        fingergunsTimer = 0;
        fingergunsShotIndex = 0;
        rangedCooldown = RANGED_COOLDOWN_TICKS;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        faceEntity(t);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_FINGERGUNS.get(),
            SoundSource.HOSTILE, 3f, 1.0f);
        rocketTargetEntity = t;
    }

    // Entity-based rocket/bullet spawn helpers
    @javax.annotation.Nullable
    private LivingEntity rocketTargetEntity = null;

    /**
     * Returns without spawning when the stored target is gone or dead; the calling salvo still
     * counts the shot.
     */
    private void spawnRocketGeneric() {
        if (!(level() instanceof ServerLevel sl)) return;
        if (rocketTargetEntity == null || !rocketTargetEntity.isAlive()) return;
        AxiomRocketEntity r = new AxiomRocketEntity(ModEntities.AXIOM_ROCKET.get(), level());
        r.setOwner(this);
        r.setPos(getX(), getY() + 2.0, getZ());
        Vec3 tp = rocketTargetEntity.position().add(0, rocketTargetEntity.getBbHeight() * 0.5, 0);
        r.setTargetPos(tp);
        // The arc runs from 2 blocks above the boss's feet to the target's mid-height as measured
        // at the moment of firing.
        r.startArc(position().add(0, 2.0, 0), tp);
        sl.addFreshEntity(r);
    }

    /**
     * The bullet starts 3.5 blocks above the feet and flies straight at the target's mid-height; a
     * missing or dead target means no bullet.
     */
    private void spawnBulletGeneric() {
        if (!(level() instanceof ServerLevel sl)) return;
        if (rocketTargetEntity == null || !rocketTargetEntity.isAlive()) return;
        AxiomBulletEntity b = new AxiomBulletEntity(ModEntities.AXIOM_BULLET.get(), level());
        b.setOwner(this);
        b.setPos(getX(), getY() + BULLET_Y_OFFSET, getZ());
        Vec3 dir = rocketTargetEntity.position().add(0, rocketTargetEntity.getBbHeight() * 0.5, 0)
            .subtract(b.position()).normalize();
        b.setDeltaMovement(dir.scale(BULLET_SPEED));
        b.setBaseDamage(BULLET_DAMAGE);
        sl.addFreshEntity(b);
    }

    /**
     * Only the main-hand item counts; a bow held in the off hand does not set the ranged flag.
     */
    private boolean isPlayerUsingRanged(Player p) {
        ItemStack m = p.getMainHandItem();
        return m.is(Items.BOW) || m.is(Items.CROSSBOW) || m.is(Items.TRIDENT);
    }

    // ── Shockwave ─────────────────────────────────────────────────────────────

    private void beginShockwave() {
        // Cooldown is set at the start, so the 160 ticks include the shockwave's own 35.
        setState(STATE_SHOCKWAVE);
        shockwaveTimer = 0;
        shockwaveHit = false;
        shockwaveCooldown = SHOCKWAVE_COOLDOWN;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_WARNING.get(),
            SoundSource.HOSTILE, 3f, 1.0f);
    }

    /**
     * Keeps facing the tracked player through the wind-up; the knockback itself needs no target.
     */
    private void tickShockwave() {
        shockwaveTimer++;
        Player target = resolveTrackedPlayer();
        if (target != null) faceEntity(target);

        if (!shockwaveHit && shockwaveTimer >= SHOCKWAVE_HIT_TICK) {
            shockwaveHit = true;
            if (level() instanceof ServerLevel sl) {

                // Shockwave ring visual — expanding ring of particles
                for (int ring = 0; ring < 4; ring++) {
                    // Four rings of radius 1 to 4, each with 24 points 15 degrees apart, drawn
                    // from a single particle burst on the hit tick.
                    double radius = 1.0 + ring;
                    for (int d = 0; d < 24; d++) {
                        double angle = d * (Math.PI * 2.0 / 24);
                        double px = getX() + Math.cos(angle) * radius;
                        double pz = getZ() + Math.sin(angle) * radius;
                        sl.sendParticles(ParticleTypes.SWEEP_ATTACK,
                            px, getY() + 0.5, pz, 1, 0, 0.1, 0, 0);
                        sl.sendParticles(ParticleTypes.ENCHANT,
                            px, getY() + 0.5, pz, 3, 0.1, 0.2, 0.1, 0.05);
                    }
                }

                // Knockback all nearby players
                List<Player> hit = sl.getEntitiesOfClass(Player.class,
                    getBoundingBox().inflate(SHOCKWAVE_RADIUS),
                    pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator());
                for (Player pl : hit) {
                    // The direction is normalized in 3D and only x and z are used, so a player
                    // higher up is pushed less sideways: 1 block out and 3 up gives about 1.5
                    // times 0.32, or 0.47.
                    Vec3 push = pl.position().subtract(position()).normalize();
                    pl.setDeltaMovement(pl.getDeltaMovement().add(
                        push.x * SHOCKWAVE_KNOCKBACK, 0.4, push.z * SHOCKWAVE_KNOCKBACK));
                    pl.hurtMarked = true;
                    // Every player caught by the shockwave can trigger the lore unlock, not only
                    // the tracked one.
                    tryUnlockLore(pl);
                }

                level().playSound(null, blockPosition(), ModSounds.AXIOM_LOCK.get(),
                    SoundSource.HOSTILE, 4f, 0.8f);
            }
        }

        if (shockwaveTimer >= SHOCKWAVE_TOTAL_TICKS) {
            // After shockwave, go straight to salvo on the target
            Player t = resolveTrackedPlayer();
            // With a tracked player the shockwave chains straight into a salvo without a
            // post-attack pause; otherwise it lingers as usual.
            if (t != null) beginSalvo(t);
            else enterPostAttack();
        }
    }

    // ── Attacks ───────────────────────────────────────────────────────────────

    private void beginPunch() {
        // Left or right is a coin flip; only the animation differs, the hit logic is the same.
        setState(random.nextBoolean() ? STATE_LEFT_PUNCH : STATE_RIGHT_PUNCH);
        attackTimer        = 0;
        attackHitRegistered = false;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_PUNCH.get(),
            SoundSource.HOSTILE, 3f, 1.0f);
    }

    private void tickPunch() {
        attackTimer++;
        // Prefers the tracked player and falls back to the vanilla target, so Hazels and Iron
        // Golems can be punched too.
        LivingEntity target = resolveTrackedPlayer() != null ? resolveTrackedPlayer() : getTarget();
        if (target != null) faceEntity(target);

        if (!attackHitRegistered && attackTimer >= PUNCH_HIT_TICK) {
            attackHitRegistered = true;
            // Range is checked on the hit tick, so a target that moved beyond 4 blocks during the
            // 20-tick wind-up is missed.
            if (target != null && distanceTo(target) <= PUNCH_RANGE) {
                if (target instanceof ServerPlayer sp) {
                    // Puts the shield on a 100-tick cooldown for a player target whether or not
                    // the hit lands.
                    sp.getCooldowns().addCooldown(Items.SHIELD, 100);
                }
                // Recorded before the hit so that only a kill made by this punch triggers the kill
                // sound and message.
                boolean wasAlive = target.isAlive();
                target.hurt(level().damageSources().mobAttack(this), PUNCH_DAMAGE);
                // Knockback uses the 3D direction's horizontal parts plus a fixed 0.35 upward
                // kick.
                Vec3 kb = target.position().subtract(position()).normalize();
                target.setDeltaMovement(target.getDeltaMovement().add(
                    kb.x * KNOCKBACK_STRENGTH, 0.35, kb.z * KNOCKBACK_STRENGTH));
                target.hurtMarked = true;
                // Slow the hit target for 4s so they can't immediately re-engage
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 0));
                level().playSound(null, target.blockPosition(), ModSounds.AXIOM_EX_IMPACT.get(),
                    SoundSource.HOSTILE, 3f, 1.0f);
                if (target instanceof Player pl) tryUnlockLore(pl);
                if (wasAlive && !target.isAlive() && target instanceof ServerPlayer sp) {
                    onPlayerKilled(sp);
                }
            }
        }

        // The punch always lasts the full 30 ticks, hit or miss.
        if (attackTimer >= PUNCH_TOTAL_TICKS) {
            enterPostAttack();
        }
    }

    private void beginBlock() {
        // Resets the one-parry flag and sets the block cooldown at the start.
        setState(STATE_BLOCK);
        blockTimer    = 0;
        blockParryUsed = false;
        blockReflecting = false;
        blockCooldown = BLOCK_COOLDOWN_TICKS;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
    }

    /**
     * tickBlock watches for projectiles itself, so a projectile can be reflected before it ever
     * reaches hurt().
     */
    private void tickBlock() {
        blockTimer++;
        Player t = resolveTrackedPlayer();
        if (t != null) faceEntity(t);

        // Only trigger reflect if block hasn't been used yet
        if (!blockParryUsed) {
            // Any live projectile within 2 blocks of the bounding box not owned by the boss is
            // reflected; only the first one found is handled.
            for (Projectile p : level().getEntitiesOfClass(Projectile.class,
                    getBoundingBox().inflate(2.0), p -> p.isAlive() && p.getOwner() != this)) {
                blockParryUsed = true;
                beginReflect(p);
                return;
            }
        }

        // An unused block simply times out after 60 ticks into post-attack.
        if (blockTimer >= BLOCK_DURATION_TICKS) enterPostAttack();
    }

    /**
     * Player-only version of beginRocketTarget, used by the random phase follow-up.
     */
    private void beginRocket(Player t) {
        setState(STATE_ROCKET);
        rocketTimer = 0;
        rangedCooldown = RANGED_COOLDOWN_TICKS;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        faceEntity(t);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_ROCKET.get(),
            SoundSource.HOSTILE, 3f, 1.0f);
        rocketTargetEntity = t;
    }

    /**
     * The exact comparison with ROCKET_SHOOT_TICK fires a single rocket.
     */
    private void tickRocket() {
        rocketTimer++;
        if (rocketTargetEntity != null) faceEntity(rocketTargetEntity);
        if (rocketTimer == ROCKET_SHOOT_TICK) spawnRocketGeneric();
        if (rocketTimer >= ROCKET_TOTAL_TICKS) enterPostAttack();
    }

    private void spawnRocket(@Nullable Player t) {
        if (!(level() instanceof ServerLevel sl)) return;
        if (t == null) return;
        AxiomRocketEntity r = new AxiomRocketEntity(ModEntities.AXIOM_ROCKET.get(), level());
        r.setOwner(this);
        r.setPos(getX(), getY() + 2.0, getZ());
        Vec3 tp = t.position().add(0, t.getBbHeight() * 0.5, 0);
        r.setTargetPos(tp);
        r.startArc(position().add(0, 2.0, 0), tp);
        sl.addFreshEntity(r);
    }

    /**
     * Player-only salvo start, used after the shockwave, mace dodge, height counter and random
     * phase.
     */
    private void beginSalvo(Player t) {
        setState(STATE_SALVO);
        rocketTimer = 0;
        salvoShotIndex = 0;
        rangedCooldown = RANGED_COOLDOWN_TICKS;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        faceEntity(t);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_ROCKETBARRAGE.get(),
            SoundSource.HOSTILE, 3f, 1.0f);
        rocketTargetEntity = t;
    }

    /**
     * At most one rocket per tick; shots go in order through SALVO_SHOOT_TICKS, with a 6-tick gap
     * between them.
     */
    private void tickSalvo() {
        rocketTimer++;
        if (rocketTargetEntity != null) faceEntity(rocketTargetEntity);
        if (salvoShotIndex < SALVO_SHOOT_TICKS.length && rocketTimer >= SALVO_SHOOT_TICKS[salvoShotIndex]) {
            spawnRocketGeneric();
            salvoShotIndex++;
        }
        if (rocketTimer >= SALVO_TOTAL_TICKS) enterPostAttack();
    }

    /**
     * Player-only fingerguns start, used by the random phase follow-up.
     */
    private void beginFingerguns(Player t) {
        setState(STATE_FINGERGUNS);
        fingergunsTimer    = 0;
        fingergunsShotIndex = 0;
        rangedCooldown     = RANGED_COOLDOWN_TICKS;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        faceEntity(t);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_FINGERGUNS.get(),
            SoundSource.HOSTILE, 3f, 1.0f);
        rocketTargetEntity = t;
    }

    /**
     * One bullet per tick at most; the gaps in FINGERGUNS_SHOOT_TICKS range from 4 ticks up to 24
     * before the last shot.
     */
    private void tickFingerguns() {
        fingergunsTimer++;
        if (rocketTargetEntity != null) faceEntity(rocketTargetEntity);
        if (fingergunsShotIndex < FINGERGUNS_SHOOT_TICKS.length
                && fingergunsTimer >= FINGERGUNS_SHOOT_TICKS[fingergunsShotIndex]) {
            spawnBulletGeneric();
            fingergunsShotIndex++;
        }
        if (fingergunsTimer >= FINGERGUNS_TOTAL_TICKS) enterPostAttack();
    }

    private void spawnBullet(@Nullable Player t) {
        if (!(level() instanceof ServerLevel sl) || t == null) return;
        AxiomBulletEntity b = new AxiomBulletEntity(ModEntities.AXIOM_BULLET.get(), level());
        b.setOwner(this);
        b.setPos(getX(), getY() + BULLET_Y_OFFSET, getZ());
        Vec3 dir = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(b.position()).normalize();
        b.setDeltaMovement(dir.scale(BULLET_SPEED));
        b.setBaseDamage(BULLET_DAMAGE);
        sl.addFreshEntity(b);
    }

    /**
     * Sets the 200-tick cooldown at the start and halts movement; the fangs come on tick 30.
     */
    private void beginSummon() {
        setState(STATE_SUMMON);
        summonTimer   = 0;
        summonSpawned = false;
        summonCooldown = SUMMON_COOLDOWN_TICKS;
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_WARNING.get(),
            SoundSource.HOSTILE, 3.0f, 1.0f);

    }

    /**
     * Fangs spawn around the tracked player; with none, spawnEvokerFangs spawns nothing but the
     * summon still plays out.
     */
    private void tickSummon() {
        summonTimer++;
        Player t = resolveTrackedPlayer();
        if (t != null) faceEntity(t);

        if (!summonSpawned && summonTimer >= SUMMON_SPAWN_TICK) {
            summonSpawned = true;
            spawnEvokerFangs();
            level().playSound(null, blockPosition(), ModSounds.AXIOM_LOCK.get(),
                SoundSource.HOSTILE, 3f, 1.0f);
        }
        // At tick 50 the end pose starts and summonTimer is reused from zero for its 15 ticks.
        if (summonTimer >= SUMMON_TOTAL_TICKS) {
            setState(STATE_SUMMON_END);
            summonTimer = 0;
        }
    }

    /**
     * No target logic here; the end pose just counts down to post-attack.
     */
    private void tickSummonEnd() {
        summonTimer++;
        if (summonTimer >= SUMMON_END_TICKS) enterPostAttack();
    }

    /**
     * Enraged (500 health or less) uses all three patterns; otherwise exactly one of line or
     * circle, since doCircle is the opposite of doLine.
     */
    private void spawnEvokerFangs() {
        if (!(level() instanceof ServerLevel sl)) return;
        Player target = resolveTrackedPlayer();
        if (target == null) return;

        boolean enraged = getHealth() <= ENRAGE_HEALTH;
        boolean doLine   = enraged || random.nextBoolean();
        boolean doCircle = enraged || !doLine;

        if (doLine)   spawnFangLine(sl, target);
        if (doCircle) spawnFangCircle(sl, target);
        if (enraged)  spawnFangSpiral(sl, target);
    }

    // Walks down from searchStartY (at most 20 blocks) to the first solid block with
    // clear space above and returns the Y above it; falls back to own Y if none found.
    private int findFangFloorY(int bx, int bz, int searchStartY) {
        // Scans down at most 20 blocks from searchStartY and stops above the world's minimum build
        // height.
        for (int by = searchStartY; by > searchStartY - 20 && by > level().getMinBuildHeight(); by--) {
            BlockPos pos   = new BlockPos(bx, by, bz);
            BlockPos above = new BlockPos(bx, by + 1, bz);
            BlockState below = level().getBlockState(pos);
            BlockState abov  = level().getBlockState(above);
            boolean solidBelow = below.isSolid();
            // Light and structure void blocks count as open space, so fangs can spawn where such
            // invisible blocks sit.
            boolean airAbove   = abov.isAir() || abov.is(Blocks.LIGHT)
                                 || abov.is(Blocks.STRUCTURE_VOID);
            if (solidBelow && airAbove) {
                return by + 1;
            }
        }
        // Falls back to the boss's own Y; the solid-floor check in each caller then skips the fang
        // if that spot has no floor.
        return (int) getY();
    }

    private void spawnFangLine(ServerLevel sl, Player target) {
        // The direction is normalized in 3D, so a target far above or below shortens the
        // horizontal spacing of the line.
        Vec3 dir = target.position().subtract(position()).normalize();
        // Search from 5 blocks above entity feet; findFangFloorY scans down from there
        int searchY = (int) getY() + 5;

        // Sixteen fangs 1.25 blocks apart reach 20 blocks; warm-up i * 2 gives 2 to 32 ticks, so
        // they erupt outward one after another.
        for (int i = 1; i <= FANG_LINE_COUNT; i++) {
            double fx = getX() + dir.x * i * 1.25;
            double fz = getZ() + dir.z * i * 1.25;

            // The column is floored, matching where the fang spawns, and this same column is used
            // for the floor check below.
            int fangY = findFangFloorY(Mth.floor(fx), Mth.floor(fz), searchY);
            // Guard: skip if there's no valid floor nearby
            BlockPos groundCheck = new BlockPos(Mth.floor(fx), fangY - 1, Mth.floor(fz));
            // Skips columns without a real floor so no fang appears mid-air.
            if (!sl.getBlockState(groundCheck).isSolid()) continue;

            // The fang takes its yaw in radians, the math angle as it is.
            float yaw = (float) Math.atan2(dir.z, dir.x);
            // The fang constructor takes the yaw in radians, so the raw atan2 result is passed
            // along.
            sl.addFreshEntity(new EvokerFangs(sl, fx, fangY, fz, yaw, i * 2, this));
        }
    }

    private void spawnFangCircle(ServerLevel sl, Player target) {
        // gap picks one slot; it and the next one, wrapping 15 around to 0, are left empty on the
        // outer ring.
        int gap = random.nextInt(FANG_CIRCLE_COUNT);
        int searchY = (int) target.getY() + 5;

        for (int ring = 0; ring < FANG_CIRCLE_RINGS; ring++) {
            // Radii 6, 4 and 2, from outer to inner.
            double radius = 6.0 - ring * 2.0;
            // Warm-up is ring * 15 + i: the outer ring erupts over ticks 0 to 15, the middle over
            // 15 to 30, the inner over 30 to 45, closing in on the target.
            int warmup = ring * 15;
            for (int i = 0; i < FANG_CIRCLE_COUNT; i++) {
                if (ring == 0 && (i == gap || i == (gap + 1) % FANG_CIRCLE_COUNT)) continue;
                double angle = i * (2 * Math.PI / FANG_CIRCLE_COUNT);
                double fx = target.getX() + Math.cos(angle) * radius;
                double fz = target.getZ() + Math.sin(angle) * radius;

                int fangY = findFangFloorY(Mth.floor(fx), Mth.floor(fz), searchY);
                BlockPos groundCheck = new BlockPos(Mth.floor(fx), fangY - 1, Mth.floor(fz));
                if (!sl.getBlockState(groundCheck).isSolid()) continue;

                // Each fang is turned to face the target's position at the moment of spawning.
                float yaw = (float) Math.atan2(target.getZ() - fz, target.getX() - fx);
                sl.addFreshEntity(new EvokerFangs(sl, fx, fangY, fz, yaw, warmup + i, this));
            }
        }
    }

    /**
     * 24 fangs at 45-degree steps make three turns, with the radius growing from 1 to 12.5 blocks;
     * warm-up i * 2 spreads them over 0 to 46 ticks.
     */
    private void spawnFangSpiral(ServerLevel sl, Player target) {
        int searchY = (int) target.getY() + 5;
        for (int i = 0; i < 24; i++) {
            double angle = i * (Math.PI / 4);
            double radius = 1.0 + i * 0.5;
            double fx = target.getX() + Math.cos(angle) * radius;
            double fz = target.getZ() + Math.sin(angle) * radius;

            int fangY = findFangFloorY(Mth.floor(fx), Mth.floor(fz), searchY);
            BlockPos groundCheck = new BlockPos(Mth.floor(fx), fangY - 1, Mth.floor(fz));
            if (!sl.getBlockState(groundCheck).isSolid()) continue;

            float yaw = (float) Math.atan2(target.getZ() - fz, target.getX() - fx);
            sl.addFreshEntity(new EvokerFangs(sl, fx, fangY, fz, yaw, i * 2, this));
        }
    }

    // ── Phase out/in (generic) ────────────────────────────────────────────────
    // Y stays at the current level (±1) — only X and Z offset from the player.

    private void beginPhase(@Nullable Player target, boolean isMaceDodge, boolean isPillarCounter) {
        // Phase flags route later ticks to tickPhase; the landing spot is chosen now, while the
        // boss is still visible.
        phaseActive       = true;
        phaseTimer        = 0;
        phaseIsMaceDodge  = isMaceDodge;
        phaseIsPillarCounter = isPillarCounter;
        setState(STATE_PHASE_OUT);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_PHASEOUT.get(),
            SoundSource.HOSTILE, 3f, 1.0f);

        // Pre-calculate safe target position
        phaseTarget = findPhasePosition();
    }

    /**
     * Timeline: tick 10 turns invisible and teleports, tick 20 reappears with the phase-in
     * animation, tick 30 gives control back. The PHASE states make hurt() refuse damage the whole
     * time.
     */
    private void tickPhase() {
        phaseTimer++;

        // Phase out: 10 ticks
        if (phaseTimer == PHASE_OUT_TICKS) {
            // The teleport happens while invisible so clients see the boss vanish at one spot and
            // reappear at the other.
            setAxiomInvisible(true);
            if (phaseTarget != null) {
                // Adding 0.5 to X and Z centres the boss on the chosen block.
                teleportTo(phaseTarget.getX() + 0.5, phaseTarget.getY(), phaseTarget.getZ() + 0.5);
                forceTeleportPacket();
            }
        }

        // Phase in: 10 ticks after phase out
        if (phaseTimer == PHASE_OUT_TICKS + PHASE_IN_TICKS) {
            setAxiomInvisible(false);
            setState(STATE_PHASE_IN);
            spawnPhaseParticles();
            // A second teleport packet at reappearance keeps clients' positions matched to the
            // server after the invisible gap.
            forceTeleportPacket();
            level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_PHASEIN.get(),
                SoundSource.HOSTILE, 3f, 1.0f);
        }

        // Speed is restored before choosing a follow-up, so a follow-up punch or salvo sets it
        // back to zero.
        if (phaseTimer >= PHASE_OUT_TICKS + PHASE_IN_TICKS + 10) {
            phaseActive = false;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);

            // After mace dodge or pillar counter: immediately attack
            if (phaseIsMaceDodge || phaseIsPillarCounter) {
                // Mace dodges and height counters end in a salvo at the tracked player; without
                // one they fall through to the random-phase check and then idle.
                Player t = resolveTrackedPlayer();
                if (t != null) { beginSalvo(t); return; }
            }

            // Random dodge: attack immediately after appearing
            if (randomPhaseAttackPending) {
                // The pending flag is cleared before the pick so the follow-up happens once.
                randomPhaseAttackPending = false;
                Player t = resolveTrackedPlayer();
                if (t != null) {
                    // Pick a random attack
                    int choice = random.nextInt(4);
                    // Each option has a 1 in 4 chance; a punch is chosen regardless of distance,
                    // and its hit only lands if the target is within range on tick 20.
                    switch (choice) {
                        case 0 -> beginPunch();
                        case 1 -> beginRocket(t);
                        case 2 -> beginFingerguns(t);
                        case 3 -> beginSalvo(t);
                    }
                    return;
                }
            }

            // Ends in idle so tickCombatAI picks the next move.
            setState(STATE_IDLE);
        }
    }

    // ── Anti-cheese ───────────────────────────────────────────────────────────

    private void tickAntiCheese() {
        // Both checks run every combat tick that is not an attack; the height check has its own
        // 15-tick interval.
        tickMaceCheck();
        tickAboveCheck();
    }

    private void tickMaceCheck() {
        // Runs every tick while off cooldown, because a falling mace attack gives only a few
        // ticks' warning.
        if (maceDodgeCooldown > 0) return;

        // The box reaches 6 blocks sideways and 20 up and down; the horizontal check below narrows
        // it to a circle.
        for (Player p : level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(MACE_XZ_RANGE, 20.0, MACE_XZ_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {

            if (p.getY() - getY() < MACE_Y_THRESHOLD) continue;
            if (p.getDeltaMovement().y > MACE_FALL_THRESHOLD) continue;
            if (!(p.getMainHandItem().is(Items.MACE))) continue;
            double dx = p.getX() - getX(), dz = p.getZ() - getZ();
            if (Math.sqrt(dx * dx + dz * dz) > MACE_XZ_RANGE) continue;

            // The matched player becomes the tracked player so the following salvo aims at them.
            maceDodgeCooldown = MACE_DODGE_COOLDOWN;
            trackedPlayerUUID = p.getUUID();
            sendAxiomEXMessage("kinetic exploit: countered");
            // beginPhase will set STATE_PHASE_OUT and handle the rest
            beginPhase(p, true, false);
            // Only the first matching player is handled per check.
            return;
        }
    }

    /**
     * Checks every 15 ticks while off cooldown; the box reaches 10 blocks sideways and 30 up and
     * down.
     */
    private void tickAboveCheck() {
        if (aboveCooldown > 0) return;
        aboveCheckTimer++;
        if (aboveCheckTimer < ABOVE_CHECK_INTERVAL) return;
        aboveCheckTimer = 0;

        for (Player p : level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(ABOVE_XZ_RANGE, 30.0, ABOVE_XZ_RANGE),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {

            // Only players at least 3 blocks above the boss's feet count.
            if (p.getY() - getY() < ABOVE_Y_THRESHOLD) continue;
            double dx = p.getX() - getX(), dz = p.getZ() - getZ();
            if (Math.sqrt(dx * dx + dz * dz) > ABOVE_XZ_RANGE) continue;

            // A matched player becomes the tracked player, and the phase set up below ends in a
            // salvo at them.
            aboveCooldown = ABOVE_COOLDOWN;
            trackedPlayerUUID = p.getUUID();
            sendAxiomEXMessage("elevation advantage: negated");

            // Don't become invisible yet — just fire a phase, then attack
            phaseActive       = true;
            // Sets up the same phase fields as beginPhase by hand so it can pick its own landing
            // spot instead of calling findPhasePosition.
            phaseTimer        = 0;
            phaseIsMaceDodge  = false;
            phaseIsPillarCounter = true;
            setState(STATE_PHASE_OUT);
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_PHASEOUT.get(),
                SoundSource.HOSTILE, 3f, 1.0f);

            // Phase next to the player — Y stays at own level
            double angle = random.nextDouble() * Math.PI * 2;
            // Lands 2 to 4 blocks from the player's X and Z at a random angle, with no clearance
            // or floor check.
            double dist  = 2.0 + random.nextDouble() * 2.0;
            // The boss's own block Y is kept, so it never rises to the player's height.
            int lockedY  = blockPosition().getY(); // never go up
            phaseTarget = new BlockPos(
                Mth.floor(p.getX() + Math.cos(angle) * dist),
                lockedY,
                Mth.floor(p.getZ() + Math.sin(angle) * dist));
            return;
        }
    }

    // ── Domain ────────────────────────────────────────────────────────────────

    private void beginDomain(Player target) {
        // domainUsed is saved, so the domain happens once per boss, even across reloads.
        domainUsed       = true;
        domainActive     = true;
        domainTimer      = 0;
        domainPhase      = 0;
        domainSpreadTick = 0;
        domainTargetUUID = target.getUUID();
        // Clears any leftovers before recording new blocks, arrows and frozen mobs.
        domainSavedBlocks.clear();
        domainArrows.clear();
        domainFrozenMobs.clear();

        // Init math blocks lazily (registry not available at class load)
        initMathBlocks();

        // The domain target can unlock the lore if no one has yet.
        tryUnlockLore(target);

        // Teleport to 10 blocks from the player, on the side he is already on.
        Vec3 dir = position().subtract(target.position()).normalize();
        // Boss 20 blocks east of the player puts the landing spot 10 blocks east of them; the
        // direction is normalized in 3D, so a height gap shortens it.
        double tx = target.getX() + dir.x * DOMAIN_PHASE_DIST;
        double tz = target.getZ() + dir.z * DOMAIN_PHASE_DIST;
        // Y stays at the boss's current block height, so the landing spot may be inside terrain or
        // over a drop.
        int    ty = blockPosition().getY(); // keep Y locked — no vertical movement

        // The domain shows its own phase-out without setting phaseActive; tickDomain makes it
        // reappear at domain tick 10.
        setState(STATE_PHASE_OUT);
        setAxiomInvisible(true);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_PHASEOUT.get(),
            SoundSource.HOSTILE, 3f, 1.0f);

        // Teleport instantly (no visual travel since invisible)
        teleportTo(tx, ty, tz);
        // Forces clients to the new position at once, since the teleport happens on the same tick.
        forceTeleportPacket();
    }

    /**
     * Replaces blocks only on the square ring at Chebyshev distance radius from the boss's current
     * block, 8 * radius columns of 7 blocks each; radius 1 covers 8 columns.
     */
    private void spreadMathBlocks(int radius) {
        if (!(level() instanceof ServerLevel)) return;
        BlockPos center = blockPosition();

        for (int dx = -radius; dx <= radius; dx++)
        for (int dz = -radius; dz <= radius; dz++) {
            // Only spread on the ring of this radius — not the whole filled area
            if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
            // 2 layers below and 4 above to cover standing surfaces
            for (int dy = -2; dy <= 4; dy++) {
                // The centre is read on each call, so rings follow the boss as it walks and can
                // overlap earlier ones.
                BlockPos pos = center.offset(dx, dy, dz);
                BlockState state = level().getBlockState(pos);
                // Only replace non-air blocks that are breakable and not too hard (no bedrock etc)
                if (!state.isAir() && !state.hasBlockEntity() && state.getDestroySpeed(level(), pos) >= 0 && state.getDestroySpeed(level(), pos) < 50f) {
                    // putIfAbsent keeps the true original when a position is covered again, so
                    // restoration never writes back a math block.
                    domainSavedBlocks.putIfAbsent(pos, state);
                    // Each replaced block gets a random one of the ten math blocks.
                    BlockState math = MATH_BLOCKS[random.nextInt(MATH_BLOCKS.length)].defaultBlockState();
                    // Flag 3 updates neighbours and sends the change to clients; endDomain
                    // restores with the same flag.
                    level().setBlock(pos, math, 3);
                }
            }
        }
    }

    /**
     * Surrounds the domain target plus every tamed Hazel within DETECT_RANGE of the boss.
     */
    private void spawnDomainArrows(Player target) {
        if (!(level() instanceof ServerLevel sl)) return;

        // Collect all entities to surround: player + all nearby tamed Hazels
        List<LivingEntity> surroundTargets = new ArrayList<>();
        // Null-checked because a spawn without the player still surrounds any nearby Hazels.
        if (target != null) surroundTargets.add(target);

        List<HazelEntity> nearHazels = sl.getEntitiesOfClass(HazelEntity.class,
            getBoundingBox().inflate(DETECT_RANGE),
            h -> h.isAlive() && h.isTamedByPlayer());
        surroundTargets.addAll(nearHazels);

        for (LivingEntity victim : surroundTargets) {
            // Spawn DOMAIN_ARROW_COUNT arrows in a ring around this entity
            // They point inward and hover until released in endDomain
            for (int i = 0; i < DOMAIN_ARROW_COUNT; i++) {
                // Eight arrows 45 degrees apart on a 2-block ring, 1 block above the victim's
                // feet.
                double angle = i * (2 * Math.PI / DOMAIN_ARROW_COUNT);
                double ringR = 2.0;
                double ax = victim.getX() + Math.cos(angle) * ringR;
                double az = victim.getZ() + Math.sin(angle) * ringR;
                double ay = victim.getY() + 1.0;

                Arrow arrow = EntityType.ARROW.create(sl);
                // An arrow that fails to create is skipped, leaving a gap in that ring.
                if (arrow == null) continue;
                arrow.moveTo(ax, ay, az);
                // No gravity and no physics let the arrows hang in place, through blocks, until
                // endDomain turns both back on.
                arrow.setNoGravity(true);
                arrow.setNoPhysics(true); // passes through walls/mobs while hovering
                arrow.setBaseDamage(DOMAIN_ARROW_DAMAGE);
                // The boss owns the arrows, so hits count as its damage.
                arrow.setOwner(this);
                // Aim inward at the victim center
                Vec3 toP = victim.position().add(0, victim.getBbHeight() * 0.5, 0)
                    .subtract(new Vec3(ax, ay, az)).normalize();
                arrow.setDeltaMovement(toP.scale(0.001));
                // Arrow yaw uses atan2(x, z) and pitch the negated vertical angle, so the arrow
                // model points at the victim's centre.
                float yaw   = (float) Math.toDegrees(Math.atan2(toP.x, toP.z));
                float pitch = (float) Math.toDegrees(-Math.atan2(toP.y, Math.sqrt(toP.x * toP.x + toP.z * toP.z)));
                arrow.setYRot(yaw);  arrow.setXRot(pitch);
                arrow.yRotO   = yaw; arrow.xRotO   = pitch;
                // Reset so normal physics kick in only when released in endDomain
                arrow.setDeltaMovement(Vec3.ZERO);
                sl.addFreshEntity(arrow);
                // Recorded so endDomain can launch each one; arrows removed in the meantime are
                // skipped there.
                domainArrows.add(arrow);
            }
        }
    }

    /**
     * Timeline in domain ticks: 10 reappear, 50 speak, 70 summon pose, 120 freeze. After that,
     * rings spread until elapsed 46, talk at 60, arrows at 140, and the end at 300, which is
     * domain tick 420.
     */
    private void tickDomain() {
        domainTimer++;
        Player target = resolveDomainTarget();

        // ── Phase 0: phase out → teleport → phase in ─────────────────────────
        // Phase out + teleport: in beginDomain (hidden)
        // Phase in:  tick 10
        // Talk:      tick 50     (after phase in, slight pause)
        // Then summon sequence

        if (domainTimer == PHASE_OUT_TICKS) {
            // Reappears 10 ticks after beginDomain's teleport; hurt() stays blocked for the whole
            // domain.
            setAxiomInvisible(false);
            setState(STATE_PHASE_IN);
            spawnPhaseParticles();
            forceTeleportPacket();
            level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_PHASEIN.get(),
                SoundSource.HOSTILE, 3f, 1.0f);
        }

        // Talk after phasing in (tick 50 = 2.5s after phase out begins)
        if (domainTimer == PHASE_OUT_TICKS + PHASE_IN_TICKS + 30) {
            // The domain line is spoken at domain tick 50.
            sendAxiomEXMessage("domain_expansion.execute();");
            level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_DOMAIN.get(),
                SoundSource.HOSTILE, 5.0f, 1.0f);
        }

        // Summon animation starts after talk delay (tick 70)
        int summonStart = PHASE_OUT_TICKS + PHASE_IN_TICKS + 50;
        // Summon pose at domain tick 70; domainPhase is reset here and set to 1 at the freeze.
        if (domainTimer == summonStart) {
            setState(STATE_SUMMON);
            domainPhase = 0;
        }

        // Freeze fires 50 ticks after the summon animation starts (tick 120)
        int freezeStart = summonStart + 50;
        // The freeze at domain tick 120 starts phase 1, and the phase-1 block below runs in this
        // same call with elapsed 0.
        if (domainTimer == freezeStart) {
            domainPhase = 1;
            if (level() instanceof ServerLevel sl) {
                // ── Freeze ALL nearby players (not just the target) ──
                // Send the domain visual and a full slow effect to every player within range.
                List<ServerPlayer> domainPlayers = sl.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(DOMAIN_PLAYER_RADIUS),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
                for (ServerPlayer pl : domainPlayers) {
                    // Tells each player's client to start the domain visual for 300 ticks;
                    // endDomain sends the stop message.
                    PacketDistributor.sendToPlayer(pl,
                        new DomainExpansionPayload(true, DOMAIN_FREEZE_TICKS));
                    // Slowness at amplifier 255, hidden, lasting 340 ticks, holds players still;
                    // endDomain removes it early.
                    pl.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, DOMAIN_FREEZE_TICKS + 40, 255, false, false));
                }

                // ── Freeze ALL nearby Hazels ──────────────────────────────────────
                List<HazelEntity> nearHazels = sl.getEntitiesOfClass(HazelEntity.class,
                    getBoundingBox().inflate(DETECT_RANGE),
                    h -> h.isAlive() && h.isTamedByPlayer());
                for (HazelEntity h : nearHazels) {
                    h.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, DOMAIN_FREEZE_TICKS + 40, 255, false, false));
                    h.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, DOMAIN_FREEZE_TICKS + 40, 255, false, false));
                    // Only Hazels that had AI are recorded, so one already without AI is not
                    // switched on again when the domain ends.
                    if (!h.isNoAi()) {
                        h.setNoAi(true);
                        domainFrozenMobs.add(h.getUUID());
                    }
                }
            }
            // Freeze only non-player mobs (not players — handled above)
            for (LivingEntity mob : level().getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(24.0),
                    e -> e != this && !(e instanceof Player) && !(e instanceof HazelEntity) && e.isAlive())) {
                // Other mobs within 24 blocks lose AI and are recorded for restoring; mobs already
                // without AI are left out.
                if (mob instanceof Mob m && !m.isNoAi()) {
                    m.setNoAi(true);
                    domainFrozenMobs.add(m.getUUID());
                }
            }
        }

        // All work after the freeze happens in this block, which runs every tick until endDomain
        // clears domainPhase.
        if (domainPhase == 1) {
            int elapsed = domainTimer - freezeStart;

            // Spread math blocks every 2 ticks, outward in expanding rings
            if (elapsed % 2 == 0 && domainSpreadTick < DOMAIN_SPREAD_RADIUS) {
                // domainSpreadTick is the new radius, so the rings expand from 1 to 24 over 46
                // ticks.
                domainSpreadTick++;
                spreadMathBlocks(domainSpreadTick);
            }

            // Walk slowly toward the target
            if (target != null) {
                // Speed 0.15 is reapplied every tick, replacing the zero speed set when the boss
                // stopped.
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.15); // slow him down
                setState(STATE_WALK);
                // Move toward target to close in on them
                if (distanceTo(target) > 3.0) {
                    // Path requests happen every tick here, without the 4-tick throttle used
                    // during normal chase.
                    getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
                } else {
                    // Within 3 blocks the boss stands still in static idle; stepping back makes it
                    // walk again.
                    getNavigation().stop();
                    getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                    setState(STATE_STATIC_IDLE);
                }
                faceEntity(target);
            }

            // Talk at elapsed 60, domain tick 180.
            if (elapsed == DOMAIN_TALK_TICK) {
                sendAxiomEXMessage("surprised? expected value: yes.");
                level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_WARNING.get(),
                    SoundSource.HOSTILE, 3f, 1.0f);
            }

            // Arrows only appear if a domain or tracked player is still valid at elapsed 140.
            if (elapsed == DOMAIN_ARROW_TICK && target != null) {
                spawnDomainArrows(target);
            }

            // Ends at elapsed 300, domain tick 420.
            if (elapsed >= DOMAIN_FREEZE_TICKS) {
                endDomain();
            }
        }
    }

    /**
     * Entity removal for any reason passes here, so the world gets its blocks back even if the
     * boss vanishes mid-domain.
     */
    @Override
    public void setRemoved(Entity.RemovalReason reason) {
        // Safety: if killed/discarded mid-domain, still undo block changes and arrow states.
        // Chunk unloads and dimension changes reach here too, without going through remove().
        if (domainActive) endDomain();
        // Runs after endDomain so the level is still reachable while blocks and mobs are restored.
        super.setRemoved(reason);
    }

    private void endDomain() {
        // Cleared first, so a removal triggered during the restore finds domainActive false and
        // does not run this again.
        domainActive = false;
        domainPhase  = 0;
        Player target = resolveDomainTarget();

        // Stop domain visual + slow effect on ALL nearby players, not just the target
        if (level() instanceof ServerLevel sl) {
            // Every live player within 64 blocks gets the stop message and loses slowness,
            // including any slowness that came from elsewhere.
            List<ServerPlayer> allNearby = sl.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(64.0), p -> p.isAlive());
            for (ServerPlayer pl : allNearby) {
                PacketDistributor.sendToPlayer(pl,
                    new DomainExpansionPayload(false, 0));
                pl.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
        }

        // Release all arrows — send them at the closest target
        for (Arrow arrow : domainArrows) {
            // Arrows already removed are skipped.
            if (!arrow.isAlive()) continue;
            // Find whoever this arrow was hovering around
            LivingEntity closest = null;
            double closestSq = Double.MAX_VALUE;
            // Each arrow starts with the domain target as its aim and switches to a tamed Hazel
            // within 8 blocks if that Hazel is closer.
            if (target != null) {
                closestSq = arrow.distanceToSqr(target);
                closest = target;
            }
            if (level() instanceof ServerLevel sl) {
                for (HazelEntity h : sl.getEntitiesOfClass(HazelEntity.class,
                        arrow.getBoundingBox().inflate(8),
                        h -> h.isAlive() && h.isTamedByPlayer())) {
                    double d = arrow.distanceToSqr(h);
                    if (d < closestSq) { closestSq = d; closest = h; }
                }
            }
            if (closest != null) {
                // Gravity and collision come back on launch, so the arrows fly and hit normally.
                arrow.setNoPhysics(false);
                arrow.setNoGravity(false);
                // Launch speed is 2.0 blocks per tick toward the chosen entity's mid-height.
                Vec3 launch = closest.position()
                    .add(0, closest.getBbHeight() * 0.5, 0)
                    .subtract(arrow.position()).normalize().scale(2.0);
                arrow.setDeltaMovement(launch);
                arrow.hurtMarked = true;
            }
        }
        domainArrows.clear();

        // Unfreeze only mobs we froze
        if (level() instanceof ServerLevel sl) {
            for (UUID id : domainFrozenMobs) {
                // A mob the level cannot find by UUID is left as it is, and its entry goes with
                // the clear below.
                Entity e = sl.getEntity(id);
                if (e instanceof Mob m) m.setNoAi(false);
            }
        }
        domainFrozenMobs.clear();

        // Restore math blocks
        for (Map.Entry<BlockPos, BlockState> e : domainSavedBlocks.entrySet()) {
            // Each saved position gets its original state back, with the same flag 3 used when it
            // was replaced.
            level().setBlock(e.getKey(), e.getValue(), 3);
        }
        domainSavedBlocks.clear();

        // After the domain the boss drops straight into normal combat at walk speed.
        setState(STATE_IDLE);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);
    }

    @javax.annotation.Nullable
    private Player resolveDomainTarget() {
        // Domain targets only need to be alive, online and in this dimension; creative or spectator
        // mode is not checked here.
        if (domainTargetUUID != null && level().getServer() != null) {
            // The domain target must be online, alive and in this dimension; otherwise the tracked
            // player is used.
            var sp = level().getServer().getPlayerList().getPlayer(domainTargetUUID);
            if (sp != null && sp.isAlive() && sp.level() == level()) return sp;
        }
        return resolveTrackedPlayer();
    }

    // ── Death ─────────────────────────────────────────────────────────────────

    private void beginDeath() {
        // The domain is ended first so its blocks, frozen mobs and arrows are restored before the
        // death sequence.
        if (domainActive) endDomain();
        isDying = true;
        deathTimer = 0;
        deathExploded = false;
        deathPanicSent = false;
        deathHealSent = false;
        // The yaw at the moment of death is stored and reapplied every dying tick.
        deathLockedYaw = getYRot();
        // Health may already be zero here; isDeadOrDying reports false while isDying is set so the
        // sequence keeps ticking.
        setState(STATE_DYING);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        
        // Death sound - played from his position, full intensity
        level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_DEATH.get(),
            SoundSource.HOSTILE, 4.0f, 1.0f);
    }

    /**
     * Timeline in dying ticks: 10 panic message, 39 explosion and 95% heal, 139 full heal within
     * 96 blocks, 149 removal.
     */
    private void tickDying() {
        // Keeps the vanilla death counter at zero every tick so the vanilla death pose does not
        // run.
        deathTime = 0; // freeze vanilla death anim counter
        deathTimer++;

        // Sets both current and previous rotations so clients cannot interpolate a turn while
        // dying.
        setYRot(deathLockedYaw);
        yRotO = deathLockedYaw;
        yBodyRot = deathLockedYaw;
        yBodyRotO = deathLockedYaw;
        yHeadRot = deathLockedYaw;
        yHeadRotO = deathLockedYaw;
        setXRot(0f);
        xRotO = 0f;

        // Panic message 10 ticks (~0.5s) into the death anim
        if (!deathPanicSent && deathTimer >= DEATH_PANIC_TICK) {
            // Sent once at tick 10.
            deathPanicSent = true;
            sendAxiomEXMessage("score: player=2. axiom_ex=0. :(");
            level().playSound(null, blockPosition(), ModSounds.AXIOM_EX_WARNING.get(),
                SoundSource.HOSTILE, 3f, 0.8f); // quieter now — he's losing
        }

        // Small corrupted particles as he fades
        if (level() instanceof ServerLevel sl && deathTimer % 3 == 0) {
            // Eight reverse-portal particles every third tick, within 1 block sideways and up to 3
            // blocks up.
            for (int i = 0; i < 8; i++) {
                sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    getX() + (random.nextDouble() - 0.5) * 2,
                    getY() + random.nextDouble() * 3,
                    getZ() + (random.nextDouble() - 0.5) * 2,
                    1, 0, 0.1, 0, 0.05);
            }
        }

        // Disappearance burst at DEATH_EXPLOSION_TICK
        if (!deathExploded && deathTimer >= DEATH_EXPLOSION_TICK) {
            // The burst happens once, at tick 39.
            deathExploded = true;
            if (level() instanceof ServerLevel sl) {
                // Mild disappearance burst — minimal, no terrain damage
                sl.explode(null, getX(), getY() + 1, getZ(), 3f,
                    net.minecraft.world.level.Level.ExplosionInteraction.NONE);

                // Restore 95% of missing health to players within 12 blocks
                for (Player pl : sl.getEntitiesOfClass(Player.class,
                        getBoundingBox().inflate(12),
                        p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
                    // Restores 95% of missing health: max 20 at 4 health is 16 missing, and 4 +
                    // 15.2 gives 19.2.
                    float missing = pl.getMaxHealth() - pl.getHealth();
                    if (missing > 0) pl.setHealth(Math.min(pl.getMaxHealth(),
                        pl.getHealth() + missing * 0.95f));
                }

                // Wide-radius disappearance effects
                for (int i = 0; i < 80; i++) {
                    // Four particle sprays of shrinking size: explosions over 16 blocks, smoke
                    // over 14, portal over 12, flame over 10.
                    double ox = (random.nextDouble() - 0.5) * 16;
                    double oy = random.nextDouble() * 8;
                    double oz = (random.nextDouble() - 0.5) * 16;
                    sl.sendParticles(ParticleTypes.EXPLOSION,
                        getX() + ox, getY() + oy, getZ() + oz, 1, 0, 0, 0, 0);
                }
                for (int i = 0; i < 120; i++) {
                    double ox = (random.nextDouble() - 0.5) * 14;
                    double oy = random.nextDouble() * 7;
                    double oz = (random.nextDouble() - 0.5) * 14;
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                        getX() + ox, getY() + oy, getZ() + oz, 1, 0, 0.05, 0, 0.02);
                }
                for (int i = 0; i < 60; i++) {
                    double ox = (random.nextDouble() - 0.5) * 12;
                    double oy = random.nextDouble() * 6;
                    double oz = (random.nextDouble() - 0.5) * 12;
                    sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        getX() + ox, getY() + oy, getZ() + oz, 1, 0, 0.1, 0, 0.05);
                }
                for (int i = 0; i < 40; i++) {
                    double ox = (random.nextDouble() - 0.5) * 10;
                    double oy = random.nextDouble() * 5;
                    double oz = (random.nextDouble() - 0.5) * 10;
                    sl.sendParticles(ParticleTypes.FLAME,
                        getX() + ox, getY() + oy, getZ() + oz, 1, 0, 0.05, 0, 0.02);
                }
            }
        }

        // Fully heal players within 96 blocks and clear their effects
        if (!deathHealSent && deathExploded && deathTimer >= 139) {
            // Once the explosion has happened, at tick 139 every live player in this level within
            // 96 blocks is fully healed and stripped of all effects.
            deathHealSent = true;
            if (level() instanceof ServerLevel sl) {
                for (ServerPlayer pl : sl.getServer().getPlayerList().getPlayers()) {
                    if (pl.isAlive() && pl.level() == sl && pl.distanceToSqr(this) <= 96 * 96) {
                        pl.setHealth(pl.getMaxHealth());
                        pl.removeAllEffects();
                    }
                }
            }
        }

        // Finish 10 ticks after the heal
        if (deathTimer >= 149) {
            // Removed as killed at tick 149; setRemoved then finds domainActive already false.
            this.remove(RemovalReason.KILLED);
        }
    }

    // ── Water bridge ──────────────────────────────────────────────────────────

    private void tickWaterBridge() {
        // Converts water in a 3x3 area at and one below the feet, plus the same area one block
        // ahead in the facing direction.
        BlockPos center = blockPosition();
        for (int dx = -1; dx <= 1; dx++)
        for (int dz = -1; dz <= 1; dz++) {
            replaceWater(center.offset(dx, 0, dz));
            replaceWater(center.offset(dx, -1, dz));
        }
        BlockPos facing = center.relative(getDirection());
        for (int dx = -1; dx <= 1; dx++)
        for (int dz = -1; dz <= 1; dz++) {
            replaceWater(facing.offset(dx, 0, dz));
            replaceWater(facing.offset(dx, -1, dz));
        }
    }

    private void replaceWater(BlockPos p) {
        // Only water blocks are replaced, flowing or source, and always with cobblestone.
        if (level().getBlockState(p).is(Blocks.WATER))
            level().setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 3);
    }

    // ── Kill message ──────────────────────────────────────────────────────────

    private void onPlayerKilled(ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Copied as an immutable position so the delayed task plays the sound where the player
        // died.
        final BlockPos killPos = p.blockPosition().immutable();
        // The kill sound is scheduled two server ticks later, so it comes after the kill itself
        // has been processed.
        sl.getServer().tell(new TickTask(sl.getServer().getTickCount() + 2, () -> {
            sl.playSound(null, killPos, ModSounds.AXIOM_KILL.get(), SoundSource.HOSTILE, 5f, 1.0f);
        }));
        // The message goes out immediately, before the delayed sound.
        sendAxiomEXMessage("variable eliminated. f(player) = 0;");
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void faceEntity(Entity t) {
        double dx = t.getX() - getX();
        double dz = t.getZ() - getZ();
        // Converts the math angle to game yaw: a target due south (+Z) gives atan2(1, 0) = 90,
        // minus 90 is yaw 0, which faces south.
        float  yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Sets yaw, previous yaw and head yaw together so the turn shows at once instead of
        // blending.
        setYRot(yaw); yRotO = yaw; setYHeadRot(yaw);
    }

    private void refreshTrackedPlayer() {
        // A tracked player who is still valid is kept; otherwise the UUID is cleared and the
        // nearest valid player within 48 blocks is chosen.
        if (trackedPlayerUUID != null && level().getServer() != null) {
            var e = level().getServer().getPlayerList().getPlayer(trackedPlayerUUID);
            if (e != null && e.isAlive() && e.level() == level() && !e.isCreative() && !e.isSpectator()) return;
            trackedPlayerUUID = null;
        }
        Player n = findNearestValidPlayer(DETECT_RANGE);
        if (n != null) trackedPlayerUUID = n.getUUID();
    }

    /**
     * Never picks a new player. A tracked player who is offline, dead, creative, a spectator or in
     * another dimension is forgotten and null is returned.
     */
    @Nullable
    Player resolveTrackedPlayer() {
        // Besides returning the player, this clears trackedPlayerUUID when the player is no longer
        // valid, so later callers see null too.
        if (trackedPlayerUUID != null && level().getServer() != null) {
            ServerPlayer sp = level().getServer().getPlayerList().getPlayer(trackedPlayerUUID);
            if (sp != null && sp.isAlive() && sp.level() == level() && !sp.isCreative() && !sp.isSpectator())
                return sp;
            trackedPlayerUUID = null;
        }
        return null;
    }

    @Nullable
    private Player findNearestValidPlayer(double range) {
        // Compares squared distances inside an inflated box; on a tie the first player found is
        // kept.
        Player nearest = null; double nearestDist = Double.MAX_VALUE;
        for (Player p : level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(range),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            double d = distanceToSqr(p);
            if (d < nearestDist) { nearestDist = d; nearest = p; }
        }
        return nearest;
    }

    // ── Phase position — Y near current level, only X/Z vary ────────────────
    /**
     * Find a phase landing position.
     * Y stays at AxiomEX's current Y (±1) — phases horizontally only.
     */
    @Nullable
    private BlockPos findPhasePosition() {
        // Landing spots are centred on the tracked player when there is one, otherwise on the
        // boss.
        Player t = resolveTrackedPlayer();
        // Lock Y to current level
        int lockedY = blockPosition().getY();

        // Up to 30 random tries, each checking the locked Y and then one block below and above.
        for (int attempt = 0; attempt < 30; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist  = PHASE_MIN_DIST + random.nextDouble() * (PHASE_MAX_DIST - PHASE_MIN_DIST);
            double baseX = t != null ? t.getX() : getX();
            double baseZ = t != null ? t.getZ() : getZ();

            // The int cast truncates toward zero, which for negative coordinates lands one block
            // east or south of where Mth.floor would.
            int x = (int)(baseX + Math.cos(angle) * dist);
            int z = (int)(baseZ + Math.sin(angle) * dist);

            // Check at locked Y — position must be clear (2 blocks high, solid floor)
            BlockPos candidate = new BlockPos(x, lockedY, z);
            // A spot is accepted only if feet and head blocks are air and the block beneath is
            // solid.
            boolean feetClear  = level().getBlockState(candidate).isAir();
            boolean headClear  = level().getBlockState(candidate.above()).isAir();
            boolean floorSolid = level().getBlockState(candidate.below()).isSolid();

            if (feetClear && headClear && floorSolid) return candidate;

            // Also try ±1 Y if the ground is slightly offset
            for (int dy = -1; dy <= 1; dy++) {
                // Skips 0, which was already checked just above.
                if (dy == 0) continue;
                BlockPos adjusted = new BlockPos(x, lockedY + dy, z);
                // The first adjusted height that passes wins; -1 is checked before +1.
                if (level().getBlockState(adjusted).isAir()
                        && level().getBlockState(adjusted.above()).isAir()
                        && level().getBlockState(adjusted.below()).isSolid())
                    return adjusted;
            }
        }
        // Last resort: 3 blocks diagonally from current position (no Y change)
        return new BlockPos(blockPosition().getX() + 3, lockedY, blockPosition().getZ() + 3);
    }

    /**
     * Sends an immediate teleport packet to every client tracking the boss so a teleport shows as
     * a snap instead of smoothed movement.
     */
    private void forceTeleportPacket() {
        if (level() instanceof ServerLevel sl)
            sl.getChunkSource().broadcastAndSend(this, new ClientboundTeleportEntityPacket(this));
    }

    /**
     * Thirty reverse-portal particles within 1 block sideways and up to 3 blocks up, shown when
     * the boss reappears.
     */
    private void spawnPhaseParticles() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (int i = 0; i < 30; i++) {
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                getX() + (random.nextDouble() - 0.5) * 2,
                getY() + random.nextDouble() * 3,
                getZ() + (random.nextDouble() - 0.5) * 2,
                1, 0, 0.05, 0, 0.05);
        }
    }

    // ── Ambient sound ─────────────────────────────────────────────────────────

    private void tickAmbientSound() {
        // Only counts during combat idle or walk, so ambient sounds pause during attacks, phases
        // and the domain.
        ambientSoundTimer++;
        if (ambientSoundTimer >= ambientSoundInterval) {
            ambientSoundTimer  = 0;
            // The next gap is 200 to 399 ticks, and each sound is a coin flip between idle and
            // hum.
            ambientSoundInterval = AMBIENT_MIN_INTERVAL + random.nextInt(AMBIENT_MAX_INTERVAL - AMBIENT_MIN_INTERVAL);
            level().playSound(null, blockPosition(),
                random.nextBoolean() ? ModSounds.AXIOM_IDLE.get() : ModSounds.AXIOM_HUM.get(),
                SoundSource.HOSTILE, 2.5f, 1.0f);
        }
    }

    // No ambient sound — he plays his own custom idle/hum sounds intentionally
    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    // Hurt/death sounds also handled by us
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource source) { return null; }
    /**
     * Returning null here silences the vanilla death sound; beginDeath plays its own.
     */
    @Nullable @Override protected SoundEvent getDeathSound() { return null; }

    // ── GeckoLib ──────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A single controller with 0 transition ticks, so animations switch instantly when the
        // synced state changes.
        registrar.add(new AnimationController<>(this, "axiom_ex_controller", 0, this::animController));
    }

    /**
     * Runs on the client and reads only the synced DATA_STATE; nothing here changes server state.
     */
    private PlayState animController(AnimationState<AxiomEXEntity> state) {
        // Every state constant from 0 to 26 has a case below, so the default only applies to an
        // out-of-range value.
        int s = entityData.get(DATA_STATE);
        state.getController().setAnimation(switch (s) {
            // Static idle and post-attack hold both use staticidle to eliminate micro-movements
            case STATE_STATIC_IDLE, STATE_POST_ATTACK -> ANIM_STATIC_IDLE;
            case STATE_IDLE     -> ANIM_IDLE;
            case STATE_WALK     -> ANIM_WALK;
            // Phase out and mace dodge share phase_out
            case STATE_PHASE_OUT, STATE_MACE_DODGE -> ANIM_PHASE_OUT;
            case STATE_PHASE_IN -> ANIM_PHASE_IN;
            case STATE_INTRO_OLD_IDLE, STATE_INTRO_TALK_1,
                 STATE_INTRO_TALK_2, STATE_INTRO_IDLE_WAIT -> ANIM_OLD_IDLE;
            case STATE_INTRO_OLD_CALC     -> ANIM_OLD_CALCULATE;
            case STATE_INTRO_OLD_CALC_END -> ANIM_OLD_CALCULATE_END;
            case STATE_INTRO_TRANSFORM    -> ANIM_TRANSFORM;
            case STATE_INTRO_FISTPOSE     -> ANIM_FISTPOSE;
            case STATE_LEFT_PUNCH   -> ANIM_LEFT_PUNCH;
            case STATE_RIGHT_PUNCH  -> ANIM_RIGHT_PUNCH;
            case STATE_BLOCK        -> ANIM_BLOCK;
            case STATE_REFLECT      -> ANIM_REFLECT;
            case STATE_ROCKET       -> ANIM_ROCKET;
            case STATE_SALVO        -> ANIM_SALVO;
            case STATE_FINGERGUNS   -> ANIM_FINGERGUNS;
            // Summon, domain and shockwave share the summon animation.
            case STATE_SUMMON, STATE_DOMAIN, STATE_SHOCKWAVE -> ANIM_SUMMON;
            case STATE_SUMMON_END   -> ANIM_SUMMON_END;
            case STATE_DYING        -> ANIM_DEATH;
            // Falls back to walk or idle according to whether the entity is moving.
            default -> state.isMoving() ? ANIM_WALK : ANIM_IDLE;
        });
        // CONTINUE keeps the controller running on every frame.
        return PlayState.CONTINUE;
    }

    /**
     * Cache created once per entity in the field initializer and handed to GeckoLib.
     */
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    // ── AI Goal — targeted chase ──────────────────────────────────────────────

    static class AxiomEXChaseGoal extends Goal {
        /**
         * Runs only in STATE_WALK with a living vanilla target; the path itself comes from
         * tickCombatAI's navigation calls.
         */
        private final AxiomEXEntity axiom;
        AxiomEXChaseGoal(AxiomEXEntity entity) {
            this.axiom = entity;
            // MOVE and LOOK keep the stroll and look goals idle while this goal runs.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }
        @Override public boolean canUse() {
            if (!axiom.introComplete || axiom.currentState != STATE_WALK) return false;
            LivingEntity t = axiom.getTarget();
            // A creative or spectator player held as the vanilla target does not activate the
            // goal.
            if (t instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
            return t != null && t.isAlive();
        }
        /**
         * Rechecked every tick, so leaving STATE_WALK ends the goal and stop() halts navigation.
         */
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public void start() {}
        @Override public void tick() {
            LivingEntity t = axiom.getTarget();
            // Only turns the look controller toward the target within 30 degrees a tick; movement
            // is left to tickCombatAI.
            if (t != null) axiom.getLookControl().setLookAt(t, 30, 30);
        }
        /**
         * Stops the current path when the goal ends, for example when an attack replaces
         * STATE_WALK.
         */
        @Override public void stop() { axiom.getNavigation().stop(); }
    }
}
