/*
 * Runs a two-form boss on the server tick: it fights in the tall True Convex form with melee and
 * stabs for a fixed time, then plays a 40-tick transformation into the player-sized Hazel form,
 * which uses sword swings, crit jumps, a bow, a shield and a summon before switching back. tick()
 * passes each server tick to at most one handler, chosen by the synced combat state. Those
 * handlers share plain timer fields and work in start/tick pairs, where the start method resets
 * the counters its tick method advances. Form, combat state and weapon mode are synced, so the
 * client's GeckoLib controller and the hitbox follow the server. Death replaces vanilla handling
 * with a two-stage sequence that ends in discard, and hardmode, fixed when the entity is created
 * or loaded, raises crit odds, adds Resistance and swaps arrows for spectral ones that queue a
 * burst of crit jumps.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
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
 * Two-form boss: the tall True Convex form fights in melee, and on a timer it
 * transforms into a Hazel form that uses a sword, a bow, a shield and summons.
 * Hardmode adds Resistance, higher crit chances and spectral arrows.
 */
public class TrueConvexEntity extends Monster implements GeoEntity {

        // ========================================================================
        // GECKOLIB SETUP
        // ========================================================================
        private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

        /**
         * True Convex clips: idle and walk loop for as long as their state lasts, attack and stab
         * play once per entry, and death plays and then holds its last frame so the body stays
         * posed until the entity is discarded.
         */
        private static final RawAnimation ANIM_TC_IDLE = RawAnimation.begin()
                        .thenLoop("animation.true_convex.idle");
        private static final RawAnimation ANIM_TC_WALK = RawAnimation.begin()
                        .thenLoop("animation.true_convex.walk");
        private static final RawAnimation ANIM_TC_ATTACK = RawAnimation.begin()
                        .thenPlay("animation.true_convex.attack");
        private static final RawAnimation ANIM_TC_STAB = RawAnimation.begin()
                        .thenPlay("animation.true_convex.stab");
        private static final RawAnimation ANIM_TC_DEATH = RawAnimation.begin()
                        .thenPlayAndHold("animation.true_convex.death");

        /**
         * Hazel clips: idle, both walks and the shield loop, while swing, swap, pull and shoot
         * play once each time their state is entered; the death clip holds its final frame.
         */
        private static final RawAnimation ANIM_HZ_IDLE = RawAnimation.begin()
                        .thenLoop("animation.hazel.bossidle");
        private static final RawAnimation ANIM_HZ_WALK_SWORD = RawAnimation.begin()
                        .thenLoop("animation.hazel.bosswalk");
        private static final RawAnimation ANIM_HZ_HIT = RawAnimation.begin()
                        .thenPlay("animation.hazel.bosshit");
        private static final RawAnimation ANIM_HZ_SWAP_TO_BOW = RawAnimation.begin()
                        .thenPlay("animation.hazel.boss_swap");
        private static final RawAnimation ANIM_HZ_WALK_BOW = RawAnimation.begin()
                        .thenLoop("animation.hazel.boss_walkbow");
        private static final RawAnimation ANIM_HZ_BOW_PULL = RawAnimation.begin()
                        .thenPlay("animation.hazel.boss_bowpull");
        private static final RawAnimation ANIM_HZ_BOW_SHOOT = RawAnimation.begin()
                        .thenPlay("animation.hazel.boss_bowshoot");
        private static final RawAnimation ANIM_HZ_SHIELD = RawAnimation.begin()
                        .thenLoop("animation.hazel.boss_shield");
        private static final RawAnimation ANIM_HZ_DEATH = RawAnimation.begin()
                        .thenPlayAndHold("animation.hazel.death");

        // ========================================================================
        // ENTITY PROPERTIES
        // ========================================================================
        private static final float TC_WIDTH = 1.4f;
        /**
         * The True Convex hitbox is 1.4 wide and 6 tall with eyes at 5.4; getDefaultDimensions
         * picks this box or the Hazel box from the synced form.
         */
        private static final float TC_HEIGHT = 6.0f;
        private static final float TC_EYE_HEIGHT = 5.4f;
        private static final float HAZEL_WIDTH = 0.6f;
        /**
         * The Hazel box has the same size and eye height as the vanilla player, so in that form
         * the boss fits through one-block-wide, two-block-tall gaps.
         */
        private static final float HAZEL_HEIGHT = 1.8f;
        private static final float HAZEL_EYE_HEIGHT = 1.62f;

        public static final float TC_RENDER_SCALE = 3.333f;

        // ========================================================================
        // SYNCHED DATA
        // ========================================================================
        private static final EntityDataAccessor<Integer> DATA_FORM = SynchedEntityData.defineId(TrueConvexEntity.class,
                        EntityDataSerializers.INT);
        /**
         * Holds one COMBAT_* code. The server writes it, and both sides read it: the server to
         * route tick(), the combat goal and hurt(), the client to choose an animation.
         */
        private static final EntityDataAccessor<Integer> DATA_COMBAT_STATE = SynchedEntityData
                        .defineId(TrueConvexEntity.class, EntityDataSerializers.INT);
        /**
         * Holds WEAPON_SWORD or WEAPON_BOW; only meaningful in Hazel form, and
         * finishTransformation resets it to sword on every form switch.
         */
        private static final EntityDataAccessor<Integer> DATA_WEAPON_MODE = SynchedEntityData
                        .defineId(TrueConvexEntity.class, EntityDataSerializers.INT);

        /**
         * Form codes stored in DATA_FORM and saved under TCForm; 0 is also the synced default, so
         * a fresh spawn starts as True Convex.
         */
        public static final int FORM_TRUE_CONVEX = 0;
        public static final int FORM_HAZEL = 1;

        /**
         * Combat state codes. The DYING_* codes are set only by the death path and TRANSFORM only
         * by startTransformation. tick(), the goal and the animation controller all branch on
         * these numbers, so each must stay distinct.
         */
        public static final int COMBAT_IDLE = 0;
        public static final int COMBAT_WALKING = 1;
        public static final int COMBAT_ATTACK = 2;
        public static final int COMBAT_STAB = 3;
        public static final int COMBAT_TRANSFORM = 4;
        public static final int COMBAT_SWAP_TO_BOW = 5;
        public static final int COMBAT_BOW_PULL = 6;
        public static final int COMBAT_BOW_SHOOT = 7;
        public static final int COMBAT_SUMMON = 8;
        public static final int COMBAT_SHIELD = 9;
        public static final int COMBAT_DYING_TC = 10;
        public static final int COMBAT_DYING_HAZEL = 11;
        public static final int COMBAT_WALK_BOW = 12;
        public static final int COMBAT_CRIT_JUMP = 13;

        /**
         * Weapon codes; bow mode is entered only at tick 15 of a swap and is left when the shot
         * budget runs out, when the shield starts or after a hardmode spectral shot.
         */
        public static final int WEAPON_SWORD = 0;
        public static final int WEAPON_BOW = 1;

        // ========================================================================
        // COMBAT TIMINGS
        // ========================================================================
        private static final double DETECT_RANGE = 32.0;

        /**
         * Form lengths in server ticks: 500 ticks (25 s at 20 ticks per second) as True Convex and
         * 3600 ticks (3 min) as Hazel; formTimer counts up to the one for the current form.
         */
        private static final int TC_FORM_DURATION_TICKS = 1 * 500;
        private static final int HAZEL_FORM_DURATION_TICKS = 3 * 1200;

        /**
         * The transformation lasts 40 ticks and sprays blossom particles on every 5th tick, giving
         * 8 bursts before finishTransformation adds one more.
         */
        private static final int TRANSFORM_TICKS = 40;

        /**
         * Base movement-speed attribute in True Convex form; navigation moves at this value times
         * the 1.0 modifier passed to moveTo.
         */
        private static final double TC_CHASE_SPEED = 0.35;
        /**
         * Decision ranges in blocks. The hit check allows one extra block, so a normal attack
         * lands up to 2.5 blocks away and a stab up to 4.5.
         */
        private static final double TC_NORMAL_RANGE = 1.5;
        private static final double TC_STAB_RANGE = 3.5;

        /**
         * Raw damage passed to hurt(); armor and other vanilla reductions on the target still
         * apply.
         */
        private static final float TC_ATTACK_DAMAGE = 8.0f;
        private static final float TC_STAB_DAMAGE = 18.0f;

        /**
         * Tick offsets within one attack: the normal swing hits on its 2nd tick and ends on its
         * 10th, while the stab winds up, hits on its 20th tick and ends on its 30th.
         */
        private static final int TC_ATTACK_HIT_TICK = 2;
        private static final int TC_ATTACK_END_TICK = 10;
        private static final int TC_STAB_HIT_TICK = 20;
        private static final int TC_STAB_END_TICK = 30;
        /**
         * Rolled on every tick that a decision is allowed and the target is within stab range, not
         * once per approach.
         */
        private static final double TC_STAB_CHANCE = 0.25;

        /**
         * Hazel's sword-form movement speed, restored after the shield, bow mode or a summon ends.
         */
        private static final double HZ_WALK_SPEED = 0.38;

        /**
         * Speed used while walking in bow mode, both when pathing in from beyond 24 blocks and
         * after each shot.
         */
        private static final double HZ_BOW_WALK_SPEED = 0.2;

        /**
         * Velocity per tick added directly, not through navigation, when backing away in bow mode;
         * the shoot phase uses half of it (0.07).
         */
        private static final double HZ_BACKPEDAL_SPEED = 0.14;

        /**
         * Sideways velocity per tick while strafing; the radial pull toward the ideal distance is
         * scaled by the same value.
         */
        private static final double HZ_BOW_STRAFE_SPEED = 0.1;
        /**
         * Swing decision range; the hit itself allows 0.5 more, so a swing lands up to 3.0 blocks
         * away.
         */
        private static final double HZ_SWING_RANGE = 2.5;
        /**
         * The combat goal stops pathing in sword form once the target is this close, so the boss
         * does not walk into it.
         */
        private static final double HZ_PREFERRED_DIST = 2.0;
        private static final float HZ_SWING_DAMAGE = 7.0f; // Hazel solo hits = 3.5 hearts
        private static final float HZ_CRIT_DAMAGE = 10.5f; // Crit jump hit = 5.25 hearts max
        /**
         * A Hazel swing deals its hit on tick 6, ends on tick 12, then waits 9 ticks before the
         * next decision.
         */
        private static final int HZ_HIT_TICK = 6;
        private static final int HZ_HIT_END_TICK = 12;
        private static final int HZ_SWING_COOLDOWN = 9;

        /**
         * The weapon mode becomes bow at tick 15 of the 30-tick swap, so the swap animation can
         * show the change halfway through.
         */
        private static final int HZ_SWAP_BOW_TICK = 15;
        private static final int HZ_SWAP_END_TICK = 30;

        /**
         * A shot cycle is a 30-tick draw followed by a 12-tick release, with the arrow fired at
         * tick 5 of the release.
         */
        private static final int HZ_BOW_PULL_TICKS = 30;
        private static final int HZ_BOW_SHOOT_HIT = 5;
        private static final int HZ_BOW_SHOOT_END = 12;
        /**
         * Bow mode distance bands: under 5 blocks it backs away, over 24 it paths closer, and
         * between them it strafes while keeping roughly 10 to 14 blocks around the ideal 12.
         */
        private static final double HZ_BOW_MIN_DIST = 5.0;
        private static final double HZ_BOW_MAX_DIST = 24.0;
        private static final double HZ_BOW_IDEAL_DIST = 12.0;

        // Summon
        private static final int HZ_SUMMON_TICKS = 30;
        /**
         * After a summon, no further summon can happen for 3600 ticks; once ready, each Hazel
         * decision has an 8% chance to summon.
         */
        private static final int HZ_SUMMON_COOLDOWN = 3600;
        private static final double HZ_SUMMON_CHANCE = 0.08;

        /**
         * The shield holds for 80 ticks (4 s). It starts on 12% of the hits that land while Hazel
         * walks with the sword.
         */
        private static final int HZ_SHIELD_TICKS = 80;
        private static final double HZ_SHIELD_CHANCE = 0.12;

        /**
         * In bow mode, staying within 2 blocks for 40 ticks or backing away for 20 ticks in a row
         * switches to the shield; each shot is followed by a 4-tick pause before the next draw.
         */
        private static final double HZ_BOW_SHIELD_DIST = 2.0;
        private static final int HZ_BOW_SHIELD_DELAY = 40;
        private static final int HZ_BOW_BACKPEDAL_SHIELD_DELAY = 20;
        private static final int HZ_BOW_REAIM_DELAY = 4;

        // ========================================================================
        // CRIT JUMP
        // ========================================================================
        private static final int CRIT_JUMP_TICKS = 14;
        /**
         * 0.42 upward matches the vanilla jump velocity; a crit jump lasts at most 14 ticks.
         */
        private static final double CRIT_JUMP_VELOCITY = 0.42;

        // ========================================================================
        // CRIT STACKING SYSTEM
        // ========================================================================
        private static final int MAX_CRIT_CHAIN = 6;
        /**
         * A chain queues 1 to 6 extra jumps (1 + nextInt(6)); between chained jumps the decision
         * cooldown is 8 ticks instead of the usual 30.
         */
        private static final int CRIT_CHAIN_COOLDOWN = 8;

        /**
         * Health tiers compared with <=: a ratio of 0.3 or less is low, 0.5 or less is half,
         * anything above is full; for example, 200 of 500 health gives 0.4, the half tier.
         */
        private static final double HALF_HEALTH_RATIO = 0.5;
        private static final double LOW_HEALTH_RATIO = 0.3;

        /**
         * Crit chance per decision when the target is within swing range and the boss is on the
         * ground.
         */
        private static final double CRIT_CHANCE_FULL = 0.12;
        private static final double CRIT_CHANCE_HALF = 0.55;
        private static final double CRIT_CHANCE_LOW = 0.70;

        /**
         * Chain chance, rolled only after the crit roll succeeds.
         */
        private static final double CHAIN_CHANCE_FULL = 0.08;
        private static final double CHAIN_CHANCE_HALF = 0.30;
        private static final double CHAIN_CHANCE_LOW = 0.50;

        // Hardmode versions
        private static final double CRIT_CHANCE_FULL_HARD = 0.36;
        /**
         * Hardmode replacements for the crit and chain tables; getCritChance and
         * getCritChainChance switch on wasHardmode.
         */
        private static final double CRIT_CHANCE_HALF_HARD = 0.75;
        private static final double CRIT_CHANCE_LOW_HARD = 0.92;

        private static final double CHAIN_CHANCE_FULL_HARD = 0.25;
        private static final double CHAIN_CHANCE_HALF_HARD = 0.55;
        private static final double CHAIN_CHANCE_LOW_HARD = 0.80;

        /**
         * Chance per decision to swap to the bow when the target is beyond 5.5 blocks; the same
         * table applies in hardmode.
         */
        private static final double BOW_CHANCE_FULL = 0.15;
        private static final double BOW_CHANCE_HALF = 0.30;
        private static final double BOW_CHANCE_LOW = 0.50;

        // ========================================================================
        // DEATH TIMINGS
        // ========================================================================
        private static final int DEATH_TC_TICKS = 40;

        /**
         * Death runs for 40 ticks in True Convex form, then for 200 ticks as Hazel, with the chat
         * message at tick 140 of the second stage.
         */
        private static final int DEATH_HAZEL_TICKS = 200;

        private static final int DEATH_HAZEL_MSG_TICK = 140;

        /**
         * Smoke falls on every 3rd tick of the first death stage, which gives bursts at ticks 3, 6
         * and so on through 39, 13 in all, before the final triple burst at tick 40.
         */
        private static final int DEATH_SMOKE_INTERVAL = 3;

        /**
         * Path refresh interval in ticks, used at close range and for bow-mode approaches; farther
         * chases refresh every 4 ticks.
         */
        private static final int PATH_RECALC_FAST = 2;

        /**
         * Speed and spread passed to the arrow's shoot call; the same values are used for normal
         * and spectral arrows.
         */
        private static final float ARROW_VELOCITY = 2.5f;

        private static final float ARROW_INACCURACY = 0.5f;

        /**
         * Number of crit jumps queued after a hardmode spectral shot.
         */
        private static final int SPECTRAL_CRIT_BURST = 6;

        /**
         * Refreshing every 100 ticks with a 200-tick effect keeps Resistance from running out
         * between refreshes.
         */
        private static final int RESISTANCE_REFRESH_INTERVAL = 100; // Ticks between buff refreshes
        private static final int RESISTANCE_DURATION = 200; // 10 seconds (refresh before expiry)

        // ========================================================================
        // INSTANCE STATE
        // ========================================================================
        private int formTimer = 0;
        /**
         * Per-action tick counters. Each is reset by its start method and advanced only by its
         * tick method. None is saved, so after a reload an action restored from the saved combat
         * state starts counting from zero.
         */
        private int transformTimer = 0;
        private int attackTimer = 0;
        private int bowTimer = 0;
        private int summonTimer = 0;
        private int summonCooldown = 0;
        private int shieldTimer = 0;
        private int swapTimer = 0;
        private int deathTimer = 0;
        /**
         * Counts down by one each tick in tick(); melee, bow and summon choices are made only when
         * it is 0 or less, and otherwise the boss keeps walking.
         */
        private int decisionCooldown = 0;
        private int critJumpTimer = 0;
        /**
         * Crit jumps left in the current chain, each run as soon as the short chain cooldown
         * expires while the target is within 4.5 blocks.
         */
        private int critChainRemaining = 0;
        /**
         * Consecutive ticks spent too close or backing away in bow mode; reaching their delays
         * switches to the shield.
         */
        private int bowProximityTimer = 0;
        private int bowBackpedalTimer = 0;

        /**
         * Guards the hit frame of a melee attack so the damage code runs at most once per swing or
         * stab.
         */
        private boolean hasDamaged = false;
        /**
         * Set only by die(). It blocks damage, use of the combat goal and normal ticking, and it
         * is saved, so a reload resumes the death sequence.
         */
        private boolean isDying = false;
        private boolean deathMsgSent = false;
        private boolean hasShot = false;
        private boolean swapWeaponReady = false;
        private boolean hazelDeathSoundPlayed = false;
        private boolean critHit = false;
        /**
         * Not saved, so the 40-tick pause runs again each time the entity is constructed,
         * including when it is loaded from disk.
         */
        private int spawnImmunityTicks = 40; // server logic stays paused for the first 2 seconds after spawning
        /**
         * Shot budget for the current bow phase, from 2 to 4; not saved, so after a reload in bow
         * mode the budget is 0 and bow mode ends on the first bow tick.
         */
        private int bowShotsFired = 0;
        private int bowMaxShots = 0;
        /**
         * Strafe side (+1 or -1) and the ticks since it last flipped.
         */
        private int strafeDir = 1;
        private int strafeChangeTick = 0;

        /**
         * Saved, so each boss grants its lore unlock at most once over its whole life.
         */
        private boolean loreUnlocked = false;

        /**
         * Hardmode flag taken from config in the constructor and replaced by the saved value on
         * load, so a boss keeps the mode it was created with.
         */
        private boolean wasHardmode = false;

        /** Crit jumps left to perform after a spectral arrow shot. */
        private int spectralCritBurstRemaining = 0;

        /**
         * UUID of the last resolved target. resolveTarget falls back to it through the server
         * player list when no candidate is nearby.
         */
        @Nullable
        private java.util.UUID targetUUID = null;

        // ========================================================================
        // HELPERS
        // ========================================================================
        private double getHealthRatio() {
                // Fraction of health left, from 0 to 1; for example, 150 of 500 gives 0.3, which
                // counts as the low tier because the checks use <=.
                return getHealth() / getMaxHealth();
        }

        private double getCritChance() {
                // Picks the crit chance from the health tier and mode; at 40% health, for example,
                // normal mode gives 0.55 and hardmode gives 0.75.
                double r = getHealthRatio();
                if (wasHardmode) {
                        if (r <= LOW_HEALTH_RATIO)
                                return CRIT_CHANCE_LOW_HARD;
                        if (r <= HALF_HEALTH_RATIO)
                                return CRIT_CHANCE_HALF_HARD;
                        return CRIT_CHANCE_FULL_HARD;
                }
                if (r <= LOW_HEALTH_RATIO)
                        return CRIT_CHANCE_LOW;
                if (r <= HALF_HEALTH_RATIO)
                        return CRIT_CHANCE_HALF;
                return CRIT_CHANCE_FULL;
        }

        private double getCritChainChance() {
                // Only consulted after a crit roll succeeds, so at full health in normal mode a
                // chain starts on about 0.12 × 0.08 ≈ 1% of melee decisions, and in hardmode at
                // low health on 0.92 × 0.80 ≈ 74%.
                double r = getHealthRatio();
                if (wasHardmode) {
                        if (r <= LOW_HEALTH_RATIO)
                                return CHAIN_CHANCE_LOW_HARD;
                        if (r <= HALF_HEALTH_RATIO)
                                return CHAIN_CHANCE_HALF_HARD;
                        return CHAIN_CHANCE_FULL_HARD;
                }
                if (r <= LOW_HEALTH_RATIO)
                        return CHAIN_CHANCE_LOW;
                if (r <= HALF_HEALTH_RATIO)
                        return CHAIN_CHANCE_HALF;
                return CHAIN_CHANCE_FULL;
        }

        private double getBowChance() {
                // Bow chance by health tier only; for example, at 25% health half of the decisions
                // made with the target beyond 5.5 blocks start a swap.
                double r = getHealthRatio();
                if (r <= LOW_HEALTH_RATIO)
                        return BOW_CHANCE_LOW;
                if (r <= HALF_HEALTH_RATIO)
                        return BOW_CHANCE_HALF;
                return BOW_CHANCE_FULL;
        }

        private void applyHardmodeResistance() {
                if (!wasHardmode)
                        return;
                if (isDying)
                        return;
                int amplifier = (getForm() == FORM_HAZEL) ? 1 : 0;
                addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, RESISTANCE_DURATION, amplifier, false,
                                false));
        }

        // ========================================================================
        // CONSTRUCTOR
        // ========================================================================
        public TrueConvexEntity(EntityType<? extends Monster> type, Level level) {
                // Grants no experience and requires persistence, so the boss stays through chunk
                // unloads instead of despawning.
                super(type, level);
                this.xpReward = 0;
                this.setPersistenceRequired();

                try {
                        // Any exception while reading the config falls back to normal mode instead
                        // of failing construction; the value can still be replaced by
                        // readAdditionalSaveData.
                        wasHardmode = Config.ENABLE_HARDMODE.get();
                } catch (Exception ignored) {
                        wasHardmode = false;
                }
        }

        // ========================================================================
        // ATTRIBUTES
        // ========================================================================
        public static AttributeSupplier.Builder createAttributes() {
                // Base stats. Movement speed is rewritten in code for each form and action, and
                // knockback resistance 0.6 removes most vanilla knockback.
                return Monster.createMonsterAttributes()
                                .add(Attributes.MAX_HEALTH, 500.0)
                                .add(Attributes.MOVEMENT_SPEED, 0.35)
                                .add(Attributes.FOLLOW_RANGE, 32.0)
                                .add(Attributes.ATTACK_DAMAGE, 8.0)
                                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                                .add(Attributes.ARMOR, 8.0);
        }

        @Override
        protected PathNavigation createNavigation(Level level) {
                // Lets ground pathing route through doors, so a chase can continue through doors.
                GroundPathNavigation nav = new GroundPathNavigation(this, level);
                nav.setCanOpenDoors(true);
                nav.setCanPassDoors(true);
                return nav;
        }

        @Override
        public int getMaxFallDistance() {
                // The pathfinder accepts drops of up to 10 blocks when planning routes toward a
                // target.
                return 10;
        }

        // ========================================================================
        // GOALS & TARGETS
        // ========================================================================
        @Override
        protected void registerGoals() {
                // The combat goal at priority 1 claims MOVE and LOOK, so the look goals at 2 and 3
                // run only when it cannot: with no live target, during a transformation or while
                // dying.
                this.goalSelector.addGoal(1, new TrueConvexCombatGoal(this));
                this.goalSelector.addGoal(2, new LookAtPlayerGoal(this, Player.class, 16.0F));
                this.goalSelector.addGoal(3, new RandomLookAroundGoal(this));

                // The target goals pick an initial target: players need no line of sight, while
                // tamed Hazels and iron golems must be visible. tick() then overwrites the target
                // on every tick that reaches resolveTarget, which searches the same three kinds.
                this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, false, false,
                                p -> p instanceof Player pl && !pl.isCreative() && !pl.isSpectator()));
                this.targetSelector.addGoal(2,
                                new NearestAttackableTargetGoal<>(this, HazelEntity.class, 10, true, false,
                                                e -> e instanceof HazelEntity h && h.isAlive() && h.isTamedByPlayer()));
                this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, 10, true,
                                false, g -> g.isAlive()));
        }

        /**
         * Left empty so the vanilla despawn check never removes the boss.
         */
        @Override
        public void checkDespawn() {
        }

        @Override
        public boolean requiresCustomPersistence() {
                // Works together with setPersistenceRequired in the constructor to keep the boss
                // loaded as a persistent mob.
                return true;
        }

        @Override
        public void onAddedToLevel() {
                // Recomputes the hitbox for a form that may have been loaded as Hazel, and gives
                // hardmode Resistance right away instead of waiting for the next 100-tick refresh.
                super.onAddedToLevel();
                this.refreshDimensions();
                applyHardmodeResistance();
        }

        // ========================================================================
        // SYNCHED DATA & DIMENSIONS
        // ========================================================================
        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
                // Registers the three synced values with True Convex, idle and sword as defaults;
                // saved values replace them on load.
                super.defineSynchedData(builder);
                builder.define(DATA_FORM, FORM_TRUE_CONVEX);
                builder.define(DATA_COMBAT_STATE, COMBAT_IDLE);
                builder.define(DATA_WEAPON_MODE, WEAPON_SWORD);
        }

        public int getForm() {
                // Reads synced form; valid on both sides, which is how the client renderer and
                // animation controller see form changes.
                return this.entityData.get(DATA_FORM);
        }

        public int getCombatState() {
                return this.entityData.get(DATA_COMBAT_STATE);
        }

        public int getWeaponMode() {
                return this.entityData.get(DATA_WEAPON_MODE);
        }

        /**
         * Writes synced values; only server code calls these, and the client receives the new
         * values through entity data sync.
         */
        private void setCombatState(int s) {
                this.entityData.set(DATA_COMBAT_STATE, s);
        }

        private void setWeaponMode(int m) {
                this.entityData.set(DATA_WEAPON_MODE, m);
        }

        private void setForm(int form) {
                this.entityData.set(DATA_FORM, form);
        }

        @Override
        public EntityDimensions getDefaultDimensions(Pose pose) {
                // Chosen by form alone, so any form change must be followed by refreshDimensions,
                // done in onSyncedDataUpdated and onAddedToLevel.
                if (getForm() == FORM_HAZEL) {
                        return EntityDimensions.scalable(HAZEL_WIDTH, HAZEL_HEIGHT).withEyeHeight(HAZEL_EYE_HEIGHT);
                }
                return EntityDimensions.scalable(TC_WIDTH, TC_HEIGHT).withEyeHeight(TC_EYE_HEIGHT);
        }

        @Override
        public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
                super.onSyncedDataUpdated(key);
                // Runs whenever the form value changes, so the hitbox resizes on every switch,
                // including the forced switches at the start and midpoint of the death sequence.
                if (DATA_FORM.equals(key)) {
                        this.refreshDimensions();
                }
        }

        // ========================================================================
        // NBT SAVE / LOAD
        // ========================================================================
        @Override
        public void addAdditionalSaveData(CompoundTag tag) {
                super.addAdditionalSaveData(tag);
                // Saves form, the form timer, synced states, the summon cooldown, death progress,
                // the lore and hardmode flags, and pending spectral jumps. The target UUID is
                // written only when present.
                tag.putInt("TCForm", getForm());
                tag.putInt("TCFormTimer", formTimer);
                tag.putInt("TCCombatState", getCombatState());
                tag.putInt("TCWeaponMode", getWeaponMode());
                tag.putInt("TCSummonCooldown", summonCooldown);
                tag.putBoolean("TCIsDying", isDying);
                tag.putInt("TCDeathTimer", deathTimer);
                tag.putBoolean("TCLoreUnlocked", loreUnlocked);
                tag.putBoolean("TCDeathMsg", deathMsgSent);
                tag.putBoolean("TCWasHardmode", wasHardmode);
                tag.putInt("TCSpectralBurst", spectralCritBurstRemaining);
                if (targetUUID != null)
                        tag.putUUID("TCTarget", targetUUID);
        }

        @Override
        public void readAdditionalSaveData(CompoundTag tag) {
                super.readAdditionalSaveData(tag);
                // Each key is optional, so a tag without one keeps the field's default. The form
                // is written straight into synced data so the dimensions update when the entity is
                // added to the level.
                if (tag.contains("TCForm"))
                        entityData.set(DATA_FORM, tag.getInt("TCForm"));
                if (tag.contains("TCFormTimer"))
                        formTimer = tag.getInt("TCFormTimer");
                if (tag.contains("TCCombatState"))
                        setCombatState(tag.getInt("TCCombatState"));
                if (tag.contains("TCWeaponMode"))
                        setWeaponMode(tag.getInt("TCWeaponMode"));
                if (tag.contains("TCSummonCooldown"))
                        summonCooldown = tag.getInt("TCSummonCooldown");
                if (tag.contains("TCIsDying"))
                        isDying = tag.getBoolean("TCIsDying");
                if (tag.contains("TCDeathTimer"))
                        deathTimer = tag.getInt("TCDeathTimer");
                if (tag.contains("TCDeathMsg"))
                        deathMsgSent = tag.getBoolean("TCDeathMsg");
                if (tag.hasUUID("TCTarget"))
                        targetUUID = tag.getUUID("TCTarget");
                if (tag.contains("TCLoreUnlocked"))
                        loreUnlocked = tag.getBoolean("TCLoreUnlocked");
                if (tag.contains("TCWasHardmode"))
                        wasHardmode = tag.getBoolean("TCWasHardmode");
                if (tag.contains("TCSpectralBurst"))
                        spectralCritBurstRemaining = tag.getInt("TCSpectralBurst");
        }

        // ========================================================================
        // DEATH
        // ========================================================================
        @Override
        public void die(DamageSource source) {
                // Replaces vanilla death, since super.die is never called. The first call starts
                // the sequence and later calls return early. The form is reset to True Convex so
                // the sequence always opens with that death clip, even when killed as Hazel.
                // Speed, navigation and target are cleared and the entity becomes invulnerable.
                if (isDying)
                        return;
                isDying = true;
                deathTimer = 0;
                deathMsgSent = false;
                hazelDeathSoundPlayed = false;
                setForm(FORM_TRUE_CONVEX);
                setCombatState(COMBAT_DYING_TC);
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                this.getNavigation().stop();
                this.setTarget(null);
                this.setInvulnerable(true);
        }

        /**
         * Empty so the default death tick never removes the body; tickDeathSequence discards it
         * once its own timer ends.
         */
        @Override
        protected void tickDeath() {
        }

        // ========================================================================
        // DAMAGE HANDLING
        // ========================================================================
        @Override
        public boolean hurt(DamageSource source, float amount) {
                // All damage is refused once the death sequence has begun.
                if (isDying)
                        return false;

                // While Hazel shields, no damage gets through. A player holding an axe breaks the
                // shield: the boss returns to sword idle with a 30-tick decision cooldown and is
                // pushed 0.6 horizontally away from the attacker and 0.3 up. Any other weapon, or
                // a source with no player, only plays the block sound.
                if (getForm() == FORM_HAZEL && getCombatState() == COMBAT_SHIELD) {
                        if (source.getEntity() instanceof Player attacker) {
                                ItemStack weapon = attacker.getMainHandItem();
                                if (weapon.getItem() instanceof AxeItem) {
                                        level().playSound(null, blockPosition(), SoundEvents.SHIELD_BREAK,
                                                        SoundSource.HOSTILE, 1.0f, 1.0f);
                                        setCombatState(COMBAT_IDLE);
                                        shieldTimer = 0;
                                        setWeaponMode(WEAPON_SWORD);
                                        decisionCooldown = 30;
                                        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(HZ_WALK_SPEED);

                                        Vec3 knockDir = this.position().subtract(attacker.position()).normalize();
                                        this.setDeltaMovement(knockDir.x * 0.6, 0.3, knockDir.z * 0.6);
                                        this.hasImpulse = true;
                                        return false;
                                } else {
                                        level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK,
                                                        SoundSource.HOSTILE, 1.0f, 1.0f);
                                        return false;
                                }
                        }
                        level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0f,
                                        1.0f);
                        return false;
                }

                // Vanilla damage handling decides whether the hit counts; the reactions below run
                // only on the server and only when it returned true.
                boolean result = super.hurt(source, amount);

                if (result && !level().isClientSide()) {
                        Entity attackerEntity = source.getEntity();
                        // A player hit can grant the lore entry. A tamed Hazel or an iron golem
                        // becomes the target, though resolveTarget may replace it on the next tick
                        // with the nearest candidate.
                        if (attackerEntity instanceof Player p) {
                                tryUnlockLore(p);
                        } else if (attackerEntity instanceof HazelEntity h && h.isTamedByPlayer()) {
                                setTarget(h);
                                targetUUID = h.getUUID();
                        } else if (attackerEntity instanceof IronGolem g) {
                                setTarget(g);
                                targetUUID = g.getUUID();
                        }

                        // Play hit sound indicating hits
                        if (getForm() == FORM_TRUE_CONVEX) {
                                playRandomTCHitSound();
                        }

                        // getHurtSound returns null, so each form's hurt sound is played here
                        // instead.
                        if (getForm() == FORM_HAZEL) {
                                level().playSound(null, blockPosition(), SoundEvents.PLAYER_HURT,
                                                SoundSource.HOSTILE, 1.0f, 1.0f);

                                // Rolled once for each hit that lands while Hazel walks with the
                                // sword; for example, ten such hits start the shield at least once
                                // with a chance of 1 - 0.88^10, about 72%.
                                if (getCombatState() == COMBAT_WALKING && getWeaponMode() == WEAPON_SWORD) {
                                        if (random.nextDouble() < HZ_SHIELD_CHANCE) {
                                                startShield();
                                        }
                                }
                        }
                }

                return result;
        }

        /**
         * Plays one of the 3 True Convex hit sounds at random when damaged.
         */
        private void playRandomTCHitSound() {
                // nextInt(3) returns 0, 1 or 2 with equal odds, so each of the three sounds plays
                // on about a third of hits.
                SoundEvent sound = switch (random.nextInt(3)) {
                case 0 -> ModSounds.TRUE_CONVEX_HIT_1.get();
                case 1 -> ModSounds.TRUE_CONVEX_HIT_2.get();
                default -> ModSounds.TRUE_CONVEX_HIT_3.get();
                };
                level().playSound(null, blockPosition(), sound, SoundSource.HOSTILE, 1.5f, 1.0f);
        }

        /** Unlocks the True Convex lore entry once, for the first server player
         * that damages him or is hit by him. */
        private void tryUnlockLore(Player player) {
                // A player that is not a ServerPlayer does not set the flag, so a later
                // server-side player can still unlock the entry.
                if (loreUnlocked)
                        return;
                if (player instanceof ServerPlayer sp) {
                        loreUnlocked = true;
                        LoreBookEvents.unlock(sp, "true_convex");
                }
        }

        // ========================================================================
        // GROUND MOVEMENT
        // ========================================================================
        private void forceFaceTarget(LivingEntity target) {
                // Turns the horizontal offset into a yaw: atan2 measures the angle from +x, and
                // subtracting 90 converts it to the game's yaw, where 0 faces +z. A target
                // straight along +z gives atan2(1, 0) = 90°, so yaw 0.
                double dx = target.getX() - this.getX();
                double dz = target.getZ() - this.getZ();
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0f);

                this.setYRot(yaw);
                // Setting the previous-tick yaw and the head and body rotations as well snaps the
                // whole model to the new heading instead of easing toward it.
                this.yRotO = yaw;
                this.setYHeadRot(yaw);
                this.setYBodyRot(yaw);
                this.getLookControl().setLookAt(target, 360F, 90F);
        }

        @Override
        public void tick() {
                // super.tick runs vanilla movement and the AI goals first. All combat logic below
                // is server-only; clients see only the synced state.
                super.tick();
                if (this.level().isClientSide())
                        return;

                // Server logic pauses for the first 40 ticks after construction, with no targeting
                // and no timers.
                if (spawnImmunityTicks > 0) {
                        spawnImmunityTicks--;
                        return;
                }

                // While dying, only the death sequence runs; cooldowns, the form timer and
                // targeting stay frozen.
                if (isDying) {
                        tickDeathSequence();
                        return;
                }

                // Decision and summon cooldowns count down on every living tick, even during
                // multi-tick actions.
                if (decisionCooldown > 0)
                        decisionCooldown--;
                if (summonCooldown > 0)
                        summonCooldown--;

                // Hardmode refresh on every 100th tick of the entity's age, in step with the
                // 200-tick effect length.
                if (wasHardmode && tickCount % RESISTANCE_REFRESH_INTERVAL == 0) {
                        applyHardmodeResistance();
                }

                // Advances on every living tick, with or without a target and during any action,
                // so form switches keep their schedule even with no one nearby.
                formTimer++;
                int formDuration = (getForm() == FORM_TRUE_CONVEX) ? TC_FORM_DURATION_TICKS
                                : HAZEL_FORM_DURATION_TICKS;

                // Checked before any state routing, so reaching the form duration cuts off an
                // attack, a shield, a swap, a bow shot or a crit jump. The TRANSFORM exclusion
                // stops the transformation from restarting every tick, since formTimer keeps
                // counting until finishTransformation resets it.
                if (formTimer >= formDuration && getCombatState() != COMBAT_TRANSFORM) {
                        startTransformation();
                        return;
                }

                // These actions take over the tick until they end and are routed before target
                // resolution, so the shield and the crit jump use getTarget as it stands and can
                // run with none.
                if (getCombatState() == COMBAT_TRANSFORM) {
                        tickTransformation();
                        return;
                }

                if (getCombatState() == COMBAT_SHIELD) {
                        tickShield();
                        return;
                }

                if (getCombatState() == COMBAT_SWAP_TO_BOW) {
                        tickWeaponSwap();
                        return;
                }

                if (getCombatState() == COMBAT_CRIT_JUMP) {
                        tickCritJump();
                        return;
                }

                // The target is rebuilt every tick rather than kept from the target goals, so the
                // boss always turns to the nearest valid candidate.
                LivingEntity target = resolveTarget();
                this.setTarget(target);

                // With no target the boss stands idle and stops pathing, but the form timer above
                // keeps advancing.
                if (target == null) {
                        setCombatState(COMBAT_IDLE);
                        this.getNavigation().stop();
                        return;
                }

                if (getForm() == FORM_TRUE_CONVEX) {
                        tickTrueConvex(target);
                } else {
                        tickHazel(target);
                }
        }

        private void tickDeathSequence() {
                // The first stage plays smoke on True Convex, then switches the form to Hazel,
                // which shrinks the hitbox, and starts the second stage with the timer back at
                // zero.
                deathTimer++;

                if (getCombatState() == COMBAT_DYING_TC) {
                        if (deathTimer % DEATH_SMOKE_INTERVAL == 0) {
                                spawnSmoke();
                        }

                        // Closes the first stage with three extra smoke bursts, blossoms and the
                        // death sound at volume 3.0, so it can be heard farther away than the 1.0
                        // to 1.5 volumes of combat sounds.
                        if (deathTimer >= DEATH_TC_TICKS) {
                                for (int i = 0; i < 3; i++)
                                        spawnSmoke();
                                spawnBlossomParticles();

                                setForm(FORM_HAZEL);
                                setCombatState(COMBAT_DYING_HAZEL);
                                deathTimer = 0;

                                level().playSound(null, blockPosition(), ModSounds.HAZEL_DEATH.get(),
                                                SoundSource.HOSTILE, 3.0f, 1.0f);
                        }

                } else if (getCombatState() == COMBAT_DYING_HAZEL) {

                        // deathMsgSent is saved, so a reload after tick 140 does not send the
                        // message again.
                        if (deathTimer >= DEATH_HAZEL_MSG_TICK && !deathMsgSent) {
                                deathMsgSent = true;
                                broadcastDeathMessage();
                        }

                        // After 200 ticks in the second stage, the final burst plays and the
                        // entity is discarded, with no vanilla death handling.
                        if (deathTimer >= DEATH_HAZEL_TICKS) {
                                spawnFinalDeathParticles();
                                this.discard();
                        }
                }
        }

        private void spawnSmoke() {
                // Twelve particles per call, 8 large and 4 small, spread over the full current
                // hitbox height: up to 6 blocks as True Convex.
                if (!(level() instanceof ServerLevel sl))
                        return;

                double x = this.getX();
                double z = this.getZ();

                for (int i = 0; i < 8; i++) {
                        double offX = x + (random.nextDouble() - 0.5) * 1.5;
                        double offY = this.getY() + random.nextDouble() * this.getBbHeight();
                        double offZ = z + (random.nextDouble() - 0.5) * 1.5;
                        sl.sendParticles(ParticleTypes.LARGE_SMOKE, offX, offY, offZ, 1, 0, 0.04, 0, 0.02);
                }

                for (int i = 0; i < 4; i++) {
                        double offX = x + (random.nextDouble() - 0.5);
                        double offY = this.getY() + random.nextDouble() * this.getBbHeight();
                        double offZ = z + (random.nextDouble() - 0.5);
                        sl.sendParticles(ParticleTypes.SMOKE, offX, offY, offZ, 1, 0, 0.03, 0, 0.01);
                }
        }

        private void broadcastDeathMessage() {
                // Sends one chat line to every player inside the hitbox grown by 64 blocks on each
                // side, a box rather than a sphere.
                if (!(level() instanceof ServerLevel sl))
                        return;

                Component msg = Component.literal("<Hazel> Thank you... for freeing me...");
                for (Player p : sl.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(64))) {
                        p.sendSystemMessage(msg);
                }
        }

        private void spawnFinalDeathParticles() {
                // One hundred particles in total: 20 poofs in a player-sized column, then 40
                // clouds, 30 cherry leaves and 10 hearts around mid-height. With the Hazel box
                // this is 0.9 blocks up.
                if (!(level() instanceof ServerLevel sl))
                        return;

                double x = this.getX();
                double y = this.getY() + this.getBbHeight() * 0.5;
                double z = this.getZ();

                for (int i = 0; i < 20; i++) {
                        double offX = x + (random.nextDouble() - 0.5) * 0.8;
                        double offY = this.getY() + random.nextDouble() * 1.6;
                        double offZ = z + (random.nextDouble() - 0.5) * 0.8;
                        sl.sendParticles(ParticleTypes.POOF, offX, offY, offZ, 1, 0, 0, 0, 0.05);
                }

                for (int i = 0; i < 40; i++) {
                        double offX = x + (random.nextDouble() - 0.5) * 1.5;
                        double offY = y + random.nextDouble() * 2.0;
                        double offZ = z + (random.nextDouble() - 0.5) * 1.5;
                        sl.sendParticles(ParticleTypes.CLOUD, offX, offY, offZ, 1, 0, 0.05, 0, 0.02);
                }

                for (int i = 0; i < 30; i++) {
                        double offX = x + (random.nextDouble() - 0.5) * 3.0;
                        double offY = y + random.nextDouble() * 3.0;
                        double offZ = z + (random.nextDouble() - 0.5) * 3.0;
                        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, offX, offY, offZ, 1, 0, 0.02, 0, 0.01);
                }

                for (int i = 0; i < 10; i++) {
                        double offX = x + (random.nextDouble() - 0.5) * 2.0;
                        double offY = y + random.nextDouble() * 2.5;
                        double offZ = z + (random.nextDouble() - 0.5) * 2.0;
                        sl.sendParticles(ParticleTypes.HEART, offX, offY, offZ, 1, 0, 0.05, 0, 0.02);
                }
        }

        private void startTransformation() {
                // Freezes the boss with zero speed and no path for the 40-tick transformation;
                // canUse in the combat goal also refuses to run in this state.
                setCombatState(COMBAT_TRANSFORM);
                transformTimer = 0;
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                this.getNavigation().stop();
                spawnBlossomParticles();
                level().playSound(null, blockPosition(), ModSounds.HAZEL_TRANSFORMATION.get(), SoundSource.HOSTILE,
                                3.0f, 1.0f);
        }

        private void tickTransformation() {
                // Blossom bursts fall on ticks 5, 10 and so on through 40, and tick 40 also
                // finishes the transformation.
                transformTimer++;

                if (transformTimer % 5 == 0)
                        spawnBlossomParticles();

                if (transformTimer >= TRANSFORM_TICKS) {
                        finishTransformation();
                }
        }

        private void finishTransformation() {
                // Toggles the form and picks the new form's speed. The weapon always returns to
                // sword.
                if (getForm() == FORM_TRUE_CONVEX) {
                        setForm(FORM_HAZEL);
                        setWeaponMode(WEAPON_SWORD);
                        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(HZ_WALK_SPEED);
                } else {
                        setForm(FORM_TRUE_CONVEX);
                        setWeaponMode(WEAPON_SWORD);
                        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(TC_CHASE_SPEED);
                }

                // Clears the form timer, bow budget, proximity counters and pending crit jumps, so
                // nothing from one form carries into the next.
                formTimer = 0;
                bowShotsFired = 0;
                bowMaxShots = 0;
                bowProximityTimer = 0;
                bowBackpedalTimer = 0;
                critChainRemaining = 0;
                spectralCritBurstRemaining = 0;
                setCombatState(COMBAT_IDLE);

                spawnBlossomParticles();

                // Reapplied so the Resistance level matches the new form straight away instead of
                // at the next 100-tick refresh.
                applyHardmodeResistance();
        }

        private void spawnBlossomParticles() {
                // Uses a minimum height of 2.5, so the 1.8-tall Hazel box still gets particles up
                // to 2.5 blocks.
                if (!(level() instanceof ServerLevel sl))
                        return;

                double x = this.getX();
                double z = this.getZ();
                float h = Math.max(this.getBbHeight(), 2.5f);

                for (int i = 0; i < 30; i++) {
                        double offX = x + (random.nextDouble() - 0.5) * 2.0;
                        double offY = this.getY() + random.nextDouble() * h;
                        double offZ = z + (random.nextDouble() - 0.5) * 2.0;
                        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, offX, offY, offZ, 1, 0, 0.02, 0, 0.01);
                }

                for (int i = 0; i < 15; i++) {
                        double offX = x + (random.nextDouble() - 0.5) * 1.5;
                        double offY = this.getY() + random.nextDouble() * h;
                        double offZ = z + (random.nextDouble() - 0.5) * 1.5;
                        sl.sendParticles(ParticleTypes.HEART, offX, offY, offZ, 1, 0, 0.02, 0, 0.01);
                }
        }

        // ========================================================================
        // TRUE CONVEX COMBAT
        // ========================================================================

        private void tickTrueConvex(LivingEntity target) {
                // Distance between positions as measured by distanceTo, compared against the
                // decision ranges below.
                double dist = this.distanceTo(target);

                // An attack or stab in progress takes the whole tick until its end tick returns
                // the boss to idle.
                if (getCombatState() == COMBAT_ATTACK || getCombatState() == COMBAT_STAB) {
                        tickTCAttack(target);
                        return;
                }

                if (decisionCooldown <= 0) {
                        // Within 3.5 blocks, each ready decision rolls the stab first. Between 1.5
                        // and 3.5 blocks a failed roll sets no cooldown, so the roll repeats every
                        // tick: the chance of still not stabbing after four ticks is 0.75^4 ≈ 32%.
                        if (dist <= TC_STAB_RANGE && random.nextDouble() < TC_STAB_CHANCE) {
                                this.getNavigation().stop();
                                setCombatState(COMBAT_STAB);
                                level().playSound(null, blockPosition(), ModSounds.TRUE_CONVEX_STAB_CHARGE.get(),
                                                SoundSource.HOSTILE, 1.5f, 1.0f);
                                attackTimer = 0;
                                hasDamaged = false;
                                decisionCooldown = 10;
                                return;
                        }

                        // Reached only when the stab roll fails or the target is out of stab
                        // range; the normal attack needs the target within 1.5 blocks.
                        if (dist <= TC_NORMAL_RANGE) {
                                this.getNavigation().stop();
                                setCombatState(COMBAT_ATTACK);
                                attackTimer = 0;
                                hasDamaged = false;
                                decisionCooldown = 10;
                                return;
                        }
                }

                // Walking leaves movement to the combat goal, which paths toward the target and
                // adds the melee rush inside 4 blocks.
                setCombatState(COMBAT_WALKING);
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(TC_CHASE_SPEED);
        }

        private void tickTCAttack(LivingEntity target) {
                // Faces the target on every tick of the attack, so the hit frame lands toward
                // where the target is now.
                attackTimer++;
                forceFaceTarget(target);

                boolean isStab = getCombatState() == COMBAT_STAB;
                int hitTick = isStab ? TC_STAB_HIT_TICK : TC_ATTACK_HIT_TICK;
                int endTick = isStab ? TC_STAB_END_TICK : TC_ATTACK_END_TICK;
                float damage = isStab ? TC_STAB_DAMAGE : TC_ATTACK_DAMAGE;
                double range = isStab ? TC_STAB_RANGE : TC_NORMAL_RANGE;

                // Damage is checked exactly on the hit tick and guarded by hasDamaged; a miss on
                // that tick is not retried later in the same attack.
                if (attackTimer == hitTick && !hasDamaged) {
                        hasDamaged = true;
                        if (this.distanceTo(target) <= range + 1.0) {
                                // A stab against a player puts shields on a 100-tick (5 s)
                                // cooldown and stops active blocking. It also clears the player's
                                // invulnerable time, so a recent hit from something else cannot
                                // swallow the stab.
                                if (isStab && target instanceof Player player) {
                                        player.getCooldowns().addCooldown(Items.SHIELD, 100);
                                        if (player.isBlocking()) {
                                                player.stopUsingItem();
                                                level().playSound(null, player.blockPosition(),
                                                                SoundEvents.SHIELD_BREAK, SoundSource.HOSTILE, 1.0f,
                                                                1.0f);
                                        }
                                        target.invulnerableTime = 0;
                                }

                                target.hurt(damageSources().mobAttack(this), damage);

                                if (target instanceof Player p) {
                                        tryUnlockLore(p);
                                }

                                level().playSound(null, blockPosition(),
                                                isStab ? ModSounds.TRUE_CONVEX_STAB_HIT.get()
                                                                : ModSounds.TRUE_CONVEX_ATTACK_HIT.get(),
                                                SoundSource.HOSTILE, 1.5f, 1.0f);
                        }
                }

                // After the attack the boss waits 15 ticks before deciding again, longer than the
                // 10 set when the attack began.
                if (attackTimer >= endTick) {
                        setCombatState(COMBAT_IDLE);
                        attackTimer = 0;
                        decisionCooldown = 15;
                }
        }

        // ========================================================================
        // HAZEL COMBAT
        // ========================================================================

        private void tickHazel(LivingEntity target) {
                // Faces the target every tick in Hazel form, whatever the action, before routing
                // to the action in progress.
                double dist = this.distanceTo(target);
                int state = getCombatState();

                forceFaceTarget(target);

                // Swing, bow draw or release, and summon each finish before any new choice is
                // made.
                if (state == COMBAT_ATTACK) {
                        tickHZSwing(target);
                        return;
                }
                if (state == COMBAT_BOW_PULL || state == COMBAT_BOW_SHOOT) {
                        tickHZBow(target);
                        return;
                }
                if (state == COMBAT_SUMMON) {
                        tickHZSummon();
                        return;
                }

                // Bow mode has its own decision logic, and the melee choices below are skipped
                // while it lasts.
                if (getWeaponMode() == WEAPON_BOW) {
                        tickHazelBowMode(target, dist);
                        return;
                }

                // Pending spectral jumps run before all else: one per ready decision while on the
                // ground with the target within 4.5 blocks. If the target is farther, the rest of
                // the burst is dropped.
                if (spectralCritBurstRemaining > 0 && this.onGround() && decisionCooldown <= 0) {
                        if (dist <= 4.5) {
                                spectralCritBurstRemaining--;
                                startCritJump(target);
                                return;
                        }
                        spectralCritBurstRemaining = 0;
                }

                // Chain jumps from a successful crit roll follow the same rules, after any
                // spectral burst has been used up.
                if (critChainRemaining > 0 && this.onGround() && decisionCooldown <= 0) {
                        if (dist <= 4.5) {
                                critChainRemaining--;
                                startCritJump(target);
                                return;
                        }
                        critChainRemaining = 0;
                }

                // The order is summon, then bow swap, then melee. At full health in normal mode
                // with the summon ready and the target 2 blocks away, 8% of decisions summon and
                // 12% of the rest crit jump while on the ground; the others swing.
                if (decisionCooldown <= 0) {
                        if (summonCooldown <= 0 && random.nextDouble() < HZ_SUMMON_CHANCE) {
                                startHZSummon();
                                return;
                        }

                        // A bow swap is considered only when the target is beyond 5.5 blocks, just
                        // past the 5-block bow backpedal threshold.
                        if (dist > 5.5 && random.nextDouble() < getBowChance()) {
                                startWeaponSwap();
                                return;
                        }

                        if (dist <= HZ_SWING_RANGE) {
                                if (this.onGround() && random.nextDouble() < getCritChance()) {
                                        if (random.nextDouble() < getCritChainChance()) {
                                                critChainRemaining = 1 + random.nextInt(MAX_CRIT_CHAIN);
                                        }
                                        startCritJump(target);
                                } else {
                                        startHZSwing();
                                }
                                return;
                        }

                        // Nothing was chosen at this range, so the boss walks for 10 ticks before
                        // rolling again.
                        decisionCooldown = 10;
                }

                // Walking is reapplied every tick without an action, and the combat goal does the
                // pathing.
                setCombatState(COMBAT_WALKING);
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(HZ_WALK_SPEED);

                // Within 1.5 blocks, horizontal velocity is set to a 0.05-per-tick drift away from
                // the target, which keeps the small Hazel box from sitting inside it.
                if (dist < 1.5) {
                        Vec3 away = this.position().subtract(target.position()).normalize();
                        this.setDeltaMovement(away.x * 0.05, this.getDeltaMovement().y, away.z * 0.05);
                }
        }

        private void startCritJump(LivingEntity target) {
                // Launches with 0.3 horizontal speed toward the target and the standard 0.42
                // upward, ready for tickCritJump to resolve the landing.
                setCombatState(COMBAT_CRIT_JUMP);
                critJumpTimer = 0;
                critHit = false;
                this.getNavigation().stop();

                Vec3 toTarget = target.position().subtract(this.position()).normalize();
                this.setDeltaMovement(toTarget.x * 0.3, CRIT_JUMP_VELOCITY, toTarget.z * 0.3);
                this.hasImpulse = true;
        }

        private void tickCritJump() {
                // Resolves the jump on landing; the earliest is tick 5, so the ticks right after
                // launch are not taken as a landing. The latest is tick 14 even in the air.
                critJumpTimer++;
                LivingEntity target = getTarget();

                if (target != null)
                        forceFaceTarget(target);

                if (critJumpTimer >= CRIT_JUMP_TICKS || (critJumpTimer > 4 && this.onGround())) {
                        // Damage is checked once per jump and needs the target within 3 blocks at
                        // landing; a miss still ends the jump.
                        if (!critHit && target != null) {
                                critHit = true;
                                double dist = this.distanceTo(target);
                                if (dist <= 3.0) {
                                        target.hurt(damageSources().mobAttack(this), HZ_CRIT_DAMAGE);

                                        if (target instanceof Player p) {
                                                tryUnlockLore(p);
                                        }

                                        level().playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                                                        SoundSource.HOSTILE, 1.0f, 1.0f);
                                        if (level() instanceof ServerLevel sl) {
                                                sl.sendParticles(ParticleTypes.CRIT, target.getX(),
                                                                target.getY() + target.getBbHeight() * 0.5,
                                                                target.getZ(),
                                                                15, 0.3, 0.3, 0.3, 0.2);
                                        }
                                        level().playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                                                        SoundSource.HOSTILE, 1.0f, 1.0f);
                                }
                        }

                        setCombatState(COMBAT_IDLE);
                        critJumpTimer = 0;
                        // An 8-tick cooldown keeps a burst or chain going quickly, while a plain
                        // crit jump is followed by 30 ticks of walking.
                        decisionCooldown = (spectralCritBurstRemaining > 0 || critChainRemaining > 0) ? CRIT_CHAIN_COOLDOWN : 30;
                }
        }

        private void tickHazelBowMode(LivingEntity target, double dist) {
                // Each bow-mode tick checks in order: too close for too long, shot budget used up,
                // backing away, walking in from range, then drawing or strafing.
                forceFaceTarget(target);

                // Ticks within 2 blocks are counted, and the count resets as soon as the target
                // steps farther away. At 40 ticks the weapon goes back to sword and the shield
                // starts.
                if (dist <= HZ_BOW_SHIELD_DIST) {
                        bowProximityTimer++;
                        if (bowProximityTimer >= HZ_BOW_SHIELD_DELAY) {
                                bowProximityTimer = 0;
                                bowBackpedalTimer = 0;
                                setWeaponMode(WEAPON_SWORD);
                                startShield();
                                return;
                        }
                } else {
                        bowProximityTimer = 0;
                }

                // Once the budget is spent, bow mode ends at once, back to sword speed with a
                // 20-tick pause before the next melee decision.
                if (bowShotsFired >= bowMaxShots) {
                        setWeaponMode(WEAPON_SWORD);
                        setCombatState(COMBAT_IDLE);
                        bowShotsFired = 0;
                        bowMaxShots = 0;
                        bowProximityTimer = 0;
                        bowBackpedalTimer = 0;
                        decisionCooldown = 20;
                        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(HZ_WALK_SPEED);
                        return;
                }

                if (getCombatState() == COMBAT_BOW_PULL || getCombatState() == COMBAT_BOW_SHOOT)
                        return;

                // Under 5 blocks the boss backs away at 0.14 per tick. After 20 ticks of this in a
                // row it drops the bow and raises the shield.
                if (dist < HZ_BOW_MIN_DIST) {
                        setCombatState(COMBAT_WALK_BOW);
                        Vec3 away = this.position().subtract(target.position()).normalize();
                        this.setDeltaMovement(away.x * HZ_BACKPEDAL_SPEED, this.getDeltaMovement().y,
                                        away.z * HZ_BACKPEDAL_SPEED);

                        bowBackpedalTimer++;
                        if (bowBackpedalTimer >= HZ_BOW_BACKPEDAL_SHIELD_DELAY) {
                                bowBackpedalTimer = 0;
                                setWeaponMode(WEAPON_SWORD);
                                startShield();
                        }
                        return;
                }

                // Any tick outside the backpedal band restarts its count, so only 20 ticks in a
                // row trigger the shield.
                bowBackpedalTimer = 0;

                // Beyond 24 blocks it walks in at the bow speed; the combat goal keeps refreshing
                // this path every 2 ticks.
                if (dist > HZ_BOW_MAX_DIST) {
                        setCombatState(COMBAT_WALK_BOW);
                        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(HZ_BOW_WALK_SPEED);
                        this.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
                        return;
                }

                // In range, a ready decision starts a draw, and otherwise the boss strafes until
                // the cooldown runs out.
                if (decisionCooldown <= 0) {
                        startHZBowPull(target);
                } else {
                        setCombatState(COMBAT_WALK_BOW);
                        doSkeletonStrafe(target);
                }
        }

        private void doSkeletonStrafe(LivingEntity target) {
                // The flip threshold is rolled again on every tick from 40 to 79, so the side
                // changes somewhere between 40 and 79 ticks after the last flip.
                strafeChangeTick++;
                if (strafeChangeTick >= 40 + random.nextInt(40)) {
                        strafeChangeTick = 0;
                        strafeDir = -strafeDir;
                }

                double dx = target.getX() - this.getX();
                double dz = target.getZ() - this.getZ();
                // Horizontal distance only, so height differences do not change the strafe band.
                double dist = Math.sqrt(dx * dx + dz * dz);

                // Skips the tick when nearly on top of the target, which avoids dividing by a
                // distance near zero.
                if (dist < 0.1)
                        return;

                // Unit vector toward the target; rotating it by 90° gives the sideways direction,
                // and strafeDir picks the side.
                double nx = dx / dist;
                double nz = dz / dist;

                double perpX = -nz * strafeDir;
                double perpZ = nx * strafeDir;

                // Within 2 blocks of the ideal 12 there is no radial motion; under 10 the boss
                // drifts outward and over 14 it drifts inward.
                double distFactor = 0;
                if (dist < HZ_BOW_IDEAL_DIST - 2) {
                        distFactor = -0.3;
                } else if (dist > HZ_BOW_IDEAL_DIST + 2) {
                        distFactor = 0.3;
                }

                // For example, at 8 blocks the velocity is 0.1 sideways plus 0.03 away from the
                // target per tick; vertical velocity is kept, so gravity still applies.
                this.setDeltaMovement(
                                perpX * HZ_BOW_STRAFE_SPEED + nx * distFactor * HZ_BOW_STRAFE_SPEED,
                                this.getDeltaMovement().y,
                                perpZ * HZ_BOW_STRAFE_SPEED + nz * distFactor * HZ_BOW_STRAFE_SPEED);
        }

        private void startWeaponSwap() {
                // Holds the boss still for the 30-tick swap; tick() routes this state ahead of
                // target resolution.
                setCombatState(COMBAT_SWAP_TO_BOW);
                swapTimer = 0;
                swapWeaponReady = false;
                this.getNavigation().stop();
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        }

        private void tickWeaponSwap() {
                // The mode flips to bow once, at tick 15, guarded by swapWeaponReady, while the
                // swap animation continues to tick 30.
                swapTimer++;

                if (swapTimer >= HZ_SWAP_BOW_TICK && !swapWeaponReady) {
                        swapWeaponReady = true;
                        setWeaponMode(WEAPON_BOW);
                }

                if (swapTimer >= HZ_SWAP_END_TICK) {
                        setCombatState(COMBAT_IDLE);
                        bowShotsFired = 0;
                        // A bow phase allows 2 to 4 shots (2 + nextInt(3)) and starts after a
                        // 10-tick decision pause at the bow walking speed.
                        bowMaxShots = 2 + random.nextInt(3);
                        bowProximityTimer = 0;
                        bowBackpedalTimer = 0;
                        decisionCooldown = 10;
                        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(HZ_BOW_WALK_SPEED);
                }
        }

        private void startHZSwing() {
                // Stops pathing so the swing is made in place; tickHZSwing takes over from the
                // next tick.
                setCombatState(COMBAT_ATTACK);
                attackTimer = 0;
                hasDamaged = false;
                this.getNavigation().stop();
        }

        private void tickHZSwing(LivingEntity target) {
                // The sweep sound plays on the hit tick even if the target has moved out of range.
                attackTimer++;
                forceFaceTarget(target);

                if (attackTimer == HZ_HIT_TICK && !hasDamaged) {
                        hasDamaged = true;

                        level().playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                                        SoundSource.HOSTILE, 1.0f, 1.0f);

                        // The hit lands up to 3.0 blocks away, the 2.5 swing range plus 0.5.
                        if (this.distanceTo(target) <= HZ_SWING_RANGE + 0.5) {
                                target.hurt(damageSources().mobAttack(this), HZ_SWING_DAMAGE);

                                level().playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                                                SoundSource.HOSTILE, 1.0f, 1.0f);
                        }
                }

                // A 9-tick decision cooldown follows, so at close range a swing cycle totals about
                // 21 ticks.
                if (attackTimer >= HZ_HIT_END_TICK) {
                        setCombatState(COMBAT_IDLE);
                        attackTimer = 0;
                        decisionCooldown = HZ_SWING_COOLDOWN;
                }
        }

        private void startHZBowPull(LivingEntity target) {
                // Starts a fresh 30-tick draw with the arrow not yet fired; navigation stops, so
                // only strafe velocity moves the boss.
                setCombatState(COMBAT_BOW_PULL);
                bowTimer = 0;
                hasShot = false;
                this.getNavigation().stop();
                forceFaceTarget(target);
        }

        private void tickHZBow(LivingEntity target) {
                // Draw and release are counted on separate timers, since the counter is reset when
                // the draw ends.
                bowTimer++;
                forceFaceTarget(target);

                if (getCombatState() == COMBAT_BOW_PULL) {

                        // Keeps strafing while drawing, so the boss is hard to close in on during
                        // the 30 ticks.
                        doSkeletonStrafe(target);

                        if (bowTimer >= HZ_BOW_PULL_TICKS) {
                                setCombatState(COMBAT_BOW_SHOOT);
                                bowTimer = 0;
                        }
                } else if (getCombatState() == COMBAT_BOW_SHOOT) {

                        // During the release the boss drifts straight back at 0.07 per tick.
                        Vec3 away = this.position().subtract(target.position()).normalize();
                        this.setDeltaMovement(away.x * HZ_BACKPEDAL_SPEED * 0.5, this.getDeltaMovement().y,
                                        away.z * HZ_BACKPEDAL_SPEED * 0.5);

                        // Fires once, at tick 5 of the release, and counts the shot toward the bow
                        // budget.
                        if (bowTimer >= HZ_BOW_SHOOT_HIT && !hasShot) {
                                hasShot = true;
                                shootArrow(target);
                                bowShotsFired++;
                        }

                        // Returns to bow idle with a 4-tick pause; tickHazelBowMode then decides
                        // whether to draw again or end the phase.
                        if (bowTimer >= HZ_BOW_SHOOT_END) {
                                setCombatState(COMBAT_IDLE);
                                bowTimer = 0;
                                decisionCooldown = HZ_BOW_REAIM_DELAY;
                                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(HZ_BOW_WALK_SPEED);
                        }
                }
        }

        private void shootArrow(LivingEntity target) {
                // Arrows are created only on the server; the spawned entity reaches clients
                // through normal entity sync.
                if (level().isClientSide())
                        return;

                // Hardmode fires a single spectral arrow and then ends the bow phase by filling
                // the shot count. It switches back to the sword and queues 6 crit jumps for when
                // the target comes within 4.5 blocks.
                if (wasHardmode) {
                        SpectralArrow spectral = new SpectralArrow(EntityType.SPECTRAL_ARROW, level());
                        // Fired from just below the boss's eye height toward the target's eyes.
                        spectral.setPos(this.getX(), this.getEyeY() - 0.1, this.getZ());

                        double dx = target.getX() - this.getX();
                        double dy = target.getEyeY() - spectral.getY();
                        double dz = target.getZ() - this.getZ();
                        double dist = Math.sqrt(dx * dx + dz * dz);

                        // Aim correction by horizontal distance: under 8 blocks it aims 0.3 lower,
                        // from 8 to 16 it aims 0.1 lower, and beyond that it raises the aim by 2%
                        // of the distance, for example 0.4 blocks at 20 blocks.
                        double yAdjust;
                        if (dist < 8) {
                                yAdjust = dy - 0.3;
                        } else if (dist < 16) {
                                yAdjust = dy - 0.1;
                        } else {
                                yAdjust = dy + dist * 0.02;
                        }

                        // Velocity 2.5 and spread 0.5 apply to both arrow types; shoot uses the
                        // adjusted vector as a direction.
                        spectral.shoot(dx, yAdjust, dz, ARROW_VELOCITY, ARROW_INACCURACY);

                        // Base damage 2.0 is the vanilla arrow default, and the arrow's own hit
                        // code turns it into damage from its speed; the owner is set so kills and
                        // damage are credited to the boss.
                        spectral.setBaseDamage(2.0);
                        spectral.setOwner(this);
                        level().addFreshEntity(spectral);

                        spectralCritBurstRemaining = SPECTRAL_CRIT_BURST;
                        setWeaponMode(WEAPON_SWORD);
                        bowShotsFired = bowMaxShots;
                } else {
                        // The normal-mode arrow uses the same spawn point and aim table as the
                        // spectral one, without the burst or the early end of the phase.
                        Arrow arrow = new Arrow(EntityType.ARROW, level());
                        arrow.setPos(this.getX(), this.getEyeY() - 0.1, this.getZ());

                        double dx = target.getX() - this.getX();
                        double dy = target.getEyeY() - arrow.getY();
                        double dz = target.getZ() - this.getZ();
                        double dist = Math.sqrt(dx * dx + dz * dz);

                        double yAdjust;
                        if (dist < 8) {
                                yAdjust = dy - 0.3;
                        } else if (dist < 16) {
                                yAdjust = dy - 0.1;
                        } else {
                                yAdjust = dy + dist * 0.02;
                        }

                        arrow.shoot(dx, yAdjust, dz, ARROW_VELOCITY, ARROW_INACCURACY);

                        arrow.setBaseDamage(2.0);
                        arrow.setOwner(this);
                        level().addFreshEntity(arrow);
                }

                level().playSound(null, blockPosition(), SoundEvents.ARROW_SHOOT, SoundSource.HOSTILE, 1.0f, 1.0f);
        }

        // ========================================================================
        // HAZEL SHIELD
        // ========================================================================

        private void startShield() {
                // Freezes the boss with zero speed and no path; hurt() blocks all damage while
                // this state lasts.
                setCombatState(COMBAT_SHIELD);
                shieldTimer = 0;
                this.getNavigation().stop();
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0f, 1.0f);
        }

        private void tickShield() {
                // Faces the target if there is one, and after 80 ticks returns to sword idle with
                // a 20-tick pause.
                shieldTimer++;
                LivingEntity target = getTarget();

                if (target != null) {
                        forceFaceTarget(target);
                }

                if (shieldTimer >= HZ_SHIELD_TICKS) {
                        setCombatState(COMBAT_IDLE);
                        shieldTimer = 0;
                        setWeaponMode(WEAPON_SWORD);
                        decisionCooldown = 20;
                        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(HZ_WALK_SPEED);
                }
        }

        // ========================================================================
        // HAZEL SUMMON
        // ========================================================================
        private void startHZSummon() {
                // Freezes the boss for the 30-tick summon; the pack appears only at the end.
                setCombatState(COMBAT_SUMMON);
                summonTimer = 0;
                this.getNavigation().stop();
                this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
        }

        private void tickHZSummon() {
                // When the summon finishes, movement speed comes back to match the current weapon,
                // since bow mode can be active underneath.
                summonTimer++;

                if (summonTimer >= HZ_SUMMON_TICKS) {
                        spawnPack();
                        summonCooldown = HZ_SUMMON_COOLDOWN;
                        decisionCooldown = 40;
                        setCombatState(COMBAT_IDLE);
                        this.getAttribute(Attributes.MOVEMENT_SPEED)
                                        .setBaseValue(getWeaponMode() == WEAPON_BOW ? HZ_BOW_WALK_SPEED : HZ_WALK_SPEED);
                }
        }

        private void spawnPack() {
                // The summon cooldown is still set by tickHZSummon even when spawning is skipped
                // here, as on a non-server level or when create returns null.
                if (!(level() instanceof ServerLevel sl))
                        return;

                PackEntity pack = ModEntities.PACK.get().create(sl);
                if (pack == null)
                        return;

                // Places the pack on a random circle 2 to 4 blocks around the boss at the boss's
                // own height; for example, angle 0 and radius 3 put it 3 blocks along +x.
                double angle = random.nextDouble() * Math.PI * 2;
                double radius = 2.0 + random.nextDouble() * 2.0;
                double px = this.getX() + Math.cos(angle) * radius;
                double py = this.getY();
                double pz = this.getZ() + Math.sin(angle) * radius;

                pack.moveTo(px, py, pz, random.nextFloat() * 360.0F, 0.0F);
                // The pack stays loaded like the boss and starts with the boss's current target.
                pack.setPersistenceRequired();
                pack.setTarget(getTarget());
                sl.addFreshEntity(pack);

                spawnBlossomParticles();
        }

        // ========================================================================
        // TARGET RESOLUTION
        // ========================================================================
        @Nullable
        private LivingEntity resolveTarget() {
                // Scans players first, then tamed Hazels, then iron golems, each inside the hitbox
                // grown by 32 blocks. The comparisons are strict, so on a tie the player found
                // earlier is kept.
                LivingEntity nearest = null;
                double nearestDsq = Double.MAX_VALUE;

                // Only live players outside creative and spectator count, the same filter the
                // player target goal uses.
                List<Player> players = level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(DETECT_RANGE),
                                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
                for (Player p : players) {
                        double dsq = this.distanceToSqr(p);
                        if (dsq < nearestDsq) {
                                nearestDsq = dsq;
                                nearest = p;
                        }
                }

                List<HazelEntity> hazels = level().getEntitiesOfClass(HazelEntity.class,
                                this.getBoundingBox().inflate(DETECT_RANGE),
                                h -> h.isAlive() && h.isTamedByPlayer());
                for (HazelEntity h : hazels) {
                        double dsq = this.distanceToSqr(h);
                        if (dsq < nearestDsq) {
                                nearestDsq = dsq;
                                nearest = h;
                        }
                }

                List<IronGolem> golems = level().getEntitiesOfClass(IronGolem.class, this.getBoundingBox().inflate(DETECT_RANGE),
                                g -> g.isAlive());
                for (IronGolem g : golems) {
                        double dsq = this.distanceToSqr(g);
                        if (dsq < nearestDsq) {
                                nearestDsq = dsq;
                                nearest = g;
                        }
                }

                // Remembers the chosen entity's UUID for the fallback below.
                if (nearest != null) {
                        targetUUID = nearest.getUUID();
                        return nearest;
                }

                // When nothing is nearby, the last UUID is looked up in the server player list
                // regardless of distance. A live, non-creative, non-spectator player keeps being
                // chased; otherwise the UUID is cleared.
                if (targetUUID != null && level().getServer() != null) {
                        ServerPlayer sp = level().getServer().getPlayerList().getPlayer(targetUUID);
                        if (sp != null && sp.isAlive() && !sp.isCreative() && !sp.isSpectator())
                                return sp;
                        targetUUID = null;
                }

                return null;
        }

        // ========================================================================
        // ANIMATION
        // ========================================================================
        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
                // One controller with a 3-tick blend between clips drives every animation.
                registrar.add(new AnimationController<>(this, "main_controller", 3, this::mainAnimController));
        }

        private PlayState mainAnimController(AnimationState<TrueConvexEntity> state) {
                // Reads only synced values, so the client picks the same clip the server state
                // implies.
                int form = getForm();
                int combat = getCombatState();
                AnimationController<TrueConvexEntity> ctrl = state.getController();

                // Death, transformation and crit jump are checked before the form, so they
                // override the per-form tables.
                if (combat == COMBAT_DYING_TC) {
                        if (!isCurrentAnim(ctrl, "animation.true_convex.death"))
                                ctrl.setAnimation(ANIM_TC_DEATH);
                        return PlayState.CONTINUE;
                }
                if (combat == COMBAT_DYING_HAZEL) {
                        if (!isCurrentAnim(ctrl, "animation.hazel.death"))
                                ctrl.setAnimation(ANIM_HZ_DEATH);
                        return PlayState.CONTINUE;
                }
                // During transformation the idle clip of the starting form plays, because the form
                // only changes in finishTransformation.
                if (combat == COMBAT_TRANSFORM) {
                        String idle = (form == FORM_TRUE_CONVEX) ? "animation.true_convex.idle"
                                        : "animation.hazel.bossidle";
                        if (!isCurrentAnim(ctrl, idle)) {
                                ctrl.setAnimation(
                                                form == FORM_TRUE_CONVEX ? ANIM_TC_IDLE : ANIM_HZ_IDLE);
                        }
                        return PlayState.CONTINUE;
                }
                // A crit jump shows Hazel's hit clip; crit jumps only start in Hazel form.
                if (combat == COMBAT_CRIT_JUMP) {
                        if (!isCurrentAnim(ctrl, "animation.hazel.bosshit"))
                                ctrl.setAnimation(ANIM_HZ_HIT);
                        return PlayState.CONTINUE;
                }

                if (form == FORM_TRUE_CONVEX) {
                        switch (combat) {
                        case COMBAT_WALKING:
                                if (!isCurrentAnim(ctrl, "animation.true_convex.walk"))
                                        ctrl.setAnimation(ANIM_TC_WALK);
                                break;
                        case COMBAT_ATTACK:
                                if (!isCurrentAnim(ctrl, "animation.true_convex.attack"))
                                        ctrl.setAnimation(ANIM_TC_ATTACK);
                                break;
                        case COMBAT_STAB:
                                if (!isCurrentAnim(ctrl, "animation.true_convex.stab"))
                                        ctrl.setAnimation(ANIM_TC_STAB);
                                break;
                        default:
                                if (!isCurrentAnim(ctrl, "animation.true_convex.idle"))
                                        ctrl.setAnimation(ANIM_TC_IDLE);
                                break;
                        }
                } else {
                        // The summon shows Hazel's idle clip; any state without its own case, such
                        // as idle, also falls back to idle.
                        switch (combat) {
                        case COMBAT_WALKING:
                                if (!isCurrentAnim(ctrl, "animation.hazel.bosswalk"))
                                        ctrl.setAnimation(ANIM_HZ_WALK_SWORD);
                                break;
                        case COMBAT_ATTACK:
                                if (!isCurrentAnim(ctrl, "animation.hazel.bosshit"))
                                        ctrl.setAnimation(ANIM_HZ_HIT);
                                break;
                        case COMBAT_SWAP_TO_BOW:
                                if (!isCurrentAnim(ctrl, "animation.hazel.boss_swap"))
                                        ctrl.setAnimation(ANIM_HZ_SWAP_TO_BOW);
                                break;
                        case COMBAT_WALK_BOW:
                                if (!isCurrentAnim(ctrl, "animation.hazel.boss_walkbow"))
                                        ctrl.setAnimation(ANIM_HZ_WALK_BOW);
                                break;
                        case COMBAT_BOW_PULL:
                                if (!isCurrentAnim(ctrl, "animation.hazel.boss_bowpull"))
                                        ctrl.setAnimation(ANIM_HZ_BOW_PULL);
                                break;
                        case COMBAT_BOW_SHOOT:
                                if (!isCurrentAnim(ctrl, "animation.hazel.boss_bowshoot"))
                                        ctrl.setAnimation(ANIM_HZ_BOW_SHOOT);
                                break;
                        case COMBAT_SUMMON:
                                if (!isCurrentAnim(ctrl, "animation.hazel.bossidle"))
                                        ctrl.setAnimation(ANIM_HZ_IDLE);
                                break;
                        case COMBAT_SHIELD:
                                if (!isCurrentAnim(ctrl, "animation.hazel.boss_shield"))
                                        ctrl.setAnimation(ANIM_HZ_SHIELD);
                                break;
                        default:
                                if (!isCurrentAnim(ctrl, "animation.hazel.bossidle"))
                                        ctrl.setAnimation(ANIM_HZ_IDLE);
                                break;
                        }
                }
                return PlayState.CONTINUE;
        }

        private boolean isCurrentAnim(AnimationController<?> ctrl, String animName) {
                // Compares the running clip's name so that setAnimation is called only on a
                // change, which keeps single-play clips from restarting every frame; no running
                // clip counts as a mismatch.
                if (ctrl.getCurrentAnimation() == null)
                        return false;
                return ctrl.getCurrentAnimation().animation().name().equals(animName);
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
                return geoCache;
        }

        // ========================================================================
        // SILENT NATURAL BEHAVIOR
        // ========================================================================
        @Nullable
        @Override
        protected SoundEvent getAmbientSound() {
                // Ambient, hurt and death sounds are silenced; hurt() and the death sequence play
                // their own sounds instead.
                return null;
        }

        @Nullable
        @Override
        protected SoundEvent getHurtSound(DamageSource s) {
                return null;
        }

        @Nullable
        @Override
        protected SoundEvent getDeathSound() {
                return null;
        }

        @Override
        public boolean isPushable() {
                // Other entities cannot shove the boss by collision.
                return false;
        }

        @Override
        public boolean shouldShowName() {
                // The name tag is never shown.
                return false;
        }

        // ========================================================================
        // INTERNAL COMBAT GOAL
        // ========================================================================
        static class TrueConvexCombatGoal extends Goal {

            /**
             * Movement and look goal tied to one boss. It drives navigation, while the boss's
             * tick() makes every combat choice.
             */
            private final TrueConvexEntity entity;
            private int recalcTimer = 0;

            TrueConvexCombatGoal(TrueConvexEntity e) {
                entity = e;
                // Claiming MOVE and LOOK keeps the lower-priority look goals from running while
                // this goal runs.
                this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            @Override
            public boolean canUse() {
                // Runs only while the boss is alive, not transforming or dying, and has a live
                // target.
                if (entity.isDying) return false;
                int cs = entity.getCombatState();
                if (cs == COMBAT_TRANSFORM || cs == COMBAT_DYING_TC || cs == COMBAT_DYING_HAZEL) return false;
                LivingEntity t = entity.getTarget();
                return t != null && t.isAlive();
            }

            @Override
            public boolean canContinueToUse() {
                // Re-checks the same conditions every tick, so the goal stops the moment a
                // transformation or death begins.
                return canUse();
            }

            @Override
            public void start() {
                // Starting with the counter at zero delays the first path request by one full
                // interval.
                recalcTimer = 0;
            }

            @Override
            public void tick() {
                // A missing target does nothing here, since canContinueToUse stops the goal on the
                // next check.
                LivingEntity t = entity.getTarget();
                if (t == null) return;

                entity.getLookControl().setLookAt(t, 360F, 90F);

                int cs = entity.getCombatState();

                // === Combat states where movement must not be interrupted ===
                if (cs == COMBAT_ATTACK || cs == COMBAT_STAB || cs == COMBAT_BOW_PULL || cs == COMBAT_BOW_SHOOT
                        || cs == COMBAT_SUMMON || cs == COMBAT_SHIELD || cs == COMBAT_SWAP_TO_BOW
                        || cs == COMBAT_CRIT_JUMP) return;

                // In bow mode with the bow walk state, the goal only refreshes the path while the
                // target is beyond 24 blocks; strafing and backing away set velocity directly.
                if (entity.getForm() == FORM_HAZEL && entity.getWeaponMode() == WEAPON_BOW
                        && cs == COMBAT_WALK_BOW) {
                    // Bow walking only paths toward targets that are out of range
                    double dist = entity.distanceTo(t);
                    if (dist > HZ_BOW_MAX_DIST) {
                        recalcTimer++;
                        if (recalcTimer >= PATH_RECALC_FAST) {
                            recalcTimer = 0;
                            entity.getNavigation().moveTo(t.getX(), t.getY(), t.getZ(), 1.0);
                        }
                    }
                    return;
                }

                double dist = entity.distanceTo(t);

                // Hazel with the sword stops pathing once close enough
                if (entity.getForm() == FORM_HAZEL && entity.getWeaponMode() == WEAPON_SWORD
                        && cs == COMBAT_WALKING) {
                    // A sword-form Hazel within 2 blocks stops pathing and leaves close spacing to
                    // tickHazel.
                    if (dist <= HZ_PREFERRED_DIST) {
                        entity.getNavigation().stop();
                        return;
                    }
                }

                // Dynamic recalc interval: faster when close, slower at distance
                int interval = (dist < 8.0) ? PATH_RECALC_FAST : 4;

                // For example, a target 5 blocks away gets a new path every 2 ticks, and one 20
                // blocks away every 4.
                recalcTimer++;
                if (recalcTimer >= interval) {
                    recalcTimer = 0;
                    // Within 6 blocks, Hazel aims at where the target will be in 10 ticks at its
                    // current velocity; a target moving 0.2 per tick along x is led by 2 blocks.
                    if (dist < 6.0 && entity.getForm() == FORM_HAZEL) {
                        // --- Predict future target position ---
                        Vec3 vel = t.getDeltaMovement();
                        double tx = t.getX() + vel.x * 10.0;
                        double tz = t.getZ() + vel.z * 10.0;
                        entity.getNavigation().moveTo(tx, t.getY(), tz, 1.0);
                    } else {
                        entity.getNavigation().moveTo(t.getX(), t.getY(), t.getZ(), 1.0);
                    }
                }

                // --- Melee rush: close distance slightly faster in melee range ---
                if (dist < 4.0 && dist > 0.5 && entity.getForm() == FORM_TRUE_CONVEX) {
                    // Adds a quarter of the current movement speed toward the target each tick; at
                    // the base 0.35 that is about 0.0875 per tick on top of the path motion.
                    Vec3 toTarget = t.position().subtract(entity.position()).normalize();
                    double speed = entity.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
                    Vec3 cur = entity.getDeltaMovement();
                    entity.setDeltaMovement(
                            cur.x + toTarget.x * speed * 0.25,
                            cur.y,
                            cur.z + toTarget.z * speed * 0.25
                    );
                }
            }

            @Override
            public void stop() {
                // Clears any path when the goal ends, so the boss does not keep walking during a
                // transformation or death.
                entity.getNavigation().stop();
            }
        }
    }
