/*
 * Runs a boss monster as a server-side state machine. Each server tick refreshes its resistance
 * effect and boss bar, fades a synced sky tint, corrupts the ground around it and now and then
 * broadcasts a dialogue line, then runs the handler for the current Phase. Handlers change phase
 * only through transitionTo, which resets the phase tick counter and the per-phase once-flags and
 * writes the phase name into synced data, where the GeckoLib controller reads it on clients to
 * choose an animation. hurt filters, caps or refuses damage, and die turns lethal damage into a
 * short flee phase that places a column of ARRAY_TELEPORTER blocks, drops a fragment and calls
 * ModEvents.markObsoleteBeaten before discarding the entity. Losing every survival player also
 * ends in the flee phase, but without those rewards; the ModEvents active state is set on entering
 * a level and cleared in setRemoved.
 */
package com.jalviren.array.entity;

import com.jalviren.array.block.ModBlocks;
import com.jalviren.array.events.ModEvents;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.ObsoleteDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The normal cycle is IDLE, then WALKING until a survival player is within KNEEL_RANGE, then
 * KNEELING, KNEEL_IDLE, one of three kneel actions, STANDING, and back to IDLE. MORTIS_WAIT
 * interrupts it once at low health. FLEEING and DEAD end it.
 */
public class ObsoleteEntity extends Monster implements GeoEntity {

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Each constant is keyed by an animation name that the registerControllers switch picks by
     * synced phase. HOLD_ON_LAST_FRAME clips stay posed until the phase changes. PLAY_ONCE clips
     * are replayed only when the phase is set again.
     */
    private static final RawAnimation ANIM_APPEAR = RawAnimation.begin().then("animation.obsolete.appear", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("animation.obsolete.idle");
    private static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("animation.obsolete.walk");
    private static final RawAnimation ANIM_KNEEL = RawAnimation.begin().then("animation.obsolete.kneel", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation ANIM_KNEEL_IDLE = RawAnimation.begin().thenLoop("animation.obsolete.kneelidle");
    private static final RawAnimation ANIM_BURY = RawAnimation.begin().then("animation.obsolete.bury", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation ANIM_RAISE = RawAnimation.begin().then("animation.obsolete.raise", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation ANIM_ATTACK = RawAnimation.begin().then("animation.obsolete.attack", Animation.LoopType.PLAY_ONCE);
    private static final RawAnimation ANIM_STAND = RawAnimation.begin().then("animation.obsolete.stand", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation ANIM_FLEE = RawAnimation.begin().then("animation.obsolete.flee", Animation.LoopType.PLAY_ONCE);

    /**
     * Holds the enum name of the server's current Phase, not an ordinal. The animation switch
     * compares against these exact strings, so renaming a Phase constant needs the matching case
     * renamed as well.
     */
    private static final EntityDataAccessor<String> DATA_PHASE =
            SynchedEntityData.defineId(ObsoleteEntity.class, EntityDataSerializers.STRING);
    /**
     * Mirrors skyRedFactor, which stays in the range 0 to 1, so clients can read the tint through
     * getSkyRedFactor.
     */
    private static final EntityDataAccessor<Float> DATA_SKY_RED_FACTOR =
            SynchedEntityData.defineId(ObsoleteEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Used as the MOVEMENT_SPEED attribute. tickWalking calls moveTo with a modifier of 1.0, so
     * this is the walking speed as given.
     */
    private static final double WALK_SPEED = 0.35;
    private static final double FOLLOW_RANGE = 512.0;
    /**
     * All range checks compare squared distances, so this 15 becomes 225 in the comparisons; a
     * player 20 blocks away gives 400 and keeps the entity walking.
     */
    private static final double KNEEL_RANGE = 15.0;
    private static final double ATTACK_RANGE = 35.0;
    private static final double ATTACK_WIDTH = 12.0;
    private static final double ATTACK_HEIGHT = 10.0;
    private static final float ATTACK_DAMAGE = 40.0f;
    private static final double BURY_RANGE = 40.0;
    private static final double BURY_WIDTH = 14.0;
    private static final double BURY_HEIGHT = 12.0;
    private static final float BURY_DAMAGE = 20.0f;
    /**
     * With MAX_HEALTH 600, the Mortis kneel starts once health is at or below one sixth of the
     * maximum.
     */
    private static final float MORTIS_THRESHOLD = 100.0f;
    /**
     * Any single hit above this is cut to 15 before vanilla armour and effect reduction. Taking
     * 600 health to zero therefore needs at least 40 capped hits.
     */
    private static final float DAMAGE_CAP = 15.0f;
    private static final int KNEEL_PAUSE_TICKS = 40;
    private static final int RAISE_TICKS = 40;
    private static final int APPEAR_TICKS = 30;
    private static final int APPEAR_SOUND_TICK = 5;
    private static final int STAND_TICKS = 20;
    private static final int FLEE_TICKS = 15;
    /**
     * Timeline of one BURY phase in ticks: sound on the first tick, screen shake at 30, tendril
     * hits at 43 and 47, back to STANDING at 80.
     */
    private static final int BURY_TOTAL_TICKS = 80;
    private static final int BURY_SHAKE_TICK = 30;
    private static final int BURY_TENDRIL_1_TICK = 43;
    private static final int BURY_TENDRIL_2_TICK = 47;
    private static final int ATTACK_HIT_TICK = 5;
    private static final int ATTACK_TOTAL_TICKS = 20;
    /**
     * spawnTransmits places this many entities evenly on a 10-block circle; with 2 they land on
     * opposite sides.
     */
    private static final int TRANSMIT_COUNT = 2;
    /**
     * At the usual 20 ticks per second this is one line every 30 seconds, counted only in phases
     * where tickDialogue runs.
     */
    private static final int DIALOGUE_INTERVAL_TICKS = 600;
    private static final int TERMINAL_HEIGHT = 5;
    private static final int FOOTSTEP_INTERVAL = 20;
    private static final int NAV_REFRESH_INTERVAL = 15;
    private static final int TARGET_RETARGET_INTERVAL = 20;
    private static final double LORE_UNLOCK_RANGE = 64.0;
    /**
     * Added each tick while active, so the tint takes 200 ticks to rise from 0 to 1. The fall in
     * flee phases uses a separate 0.02 per tick.
     */
    private static final float SKY_FADE_SPEED = 0.005f;
    /**
     * Largest yaw change per tick in smoothFaceTarget; a half turn of 180 degrees takes 30 ticks.
     */
    private static final float YAW_TURN_SPEED = 6.0f;

    /**
     * Codes returned by pickKneelAction and consumed by executeKneelAction; they only need to
     * differ from one another.
     */
    private static final int KNEEL_ACTION_SUMMON = 0;
    private static final int KNEEL_ACTION_BURY = 1;
    private static final int KNEEL_ACTION_ATTACK = 2;

    private static final String[] DIALOGUE_LINES = {
        "Don't you want stay in my REALM?",
        "You will see what THEY did to me...",
        "I will show you my REALM...",
        "You aren't escaping my REALM in tact...",
        "Are you RUNNING away from your problems?"
    };

    /**
     * Only the server advances these. Clients see them only as the name string in DATA_PHASE.
     */
    private enum Phase {
        APPEARING,
        IDLE,
        WALKING,
        KNEELING,
        KNEEL_IDLE,
        BURY,
        RAISE,
        ATTACK,
        STANDING,
        MORTIS_WAIT,
        FLEEING,
        DEAD
    }

    /**
     * Server-authoritative phase. On clients tick returns before any phase logic, so this field
     * keeps its APPEARING default there; hurt on a client therefore refuses damage.
     */
    private Phase currentPhase = Phase.APPEARING;
    /**
     * Counts ticks since the last transitionTo. It is saved, unlike the once-flags below, so a
     * phase resumed from a save fires any step it has already passed, along with its first-tick
     * sound, on its next tick.
     */
    private int phaseTicks = 0;
    /**
     * Once true, the low-health kneel never spawns a second Mortis, even if health stays under the
     * threshold. It is saved so this survives a reload.
     */
    private boolean mortisSpawned = false;
    /**
     * Each of these once-flags guards a step keyed on a phaseTicks threshold. The checks use >=,
     * so without the flag the step would repeat every later tick; transitionTo clears them all.
     */
    private boolean buryShakeDone = false;
    private boolean buryTendril1Done = false;
    private boolean buryTendril2Done = false;
    private boolean burySoundDone = false;
    private boolean attackHitDone = false;
    private boolean attackSoundDone = false;
    private boolean kneelSoundDone = false;
    private int kneelActionCount = 0;
    private int dialogueTimer = 0;
    /**
     * Not cleared by transitionTo and not saved; it only matters in APPEARING, which runs once per
     * instance.
     */
    private boolean appearSoundDone = false;

    /**
     * Server copy of the tint, pushed to DATA_SKY_RED_FACTOR on every update and saved to NBT.
     */
    private float skyRedFactor = 0.0f;
    private int footstepTimer = 0;
    /**
     * Where the teleporter column and the fragment are placed. die sets it, and the first flee
     * tick sets it again; if it is still null the current block position is used.
     */
    private BlockPos deathLocation = null;
    /**
     * True only while this instance holds the ModEvents active state, so setRemoved clears the
     * state once, and only when this instance set it.
     */
    private boolean activeStateRegistered = false;
    private boolean loreUnlocked = false;
    /**
     * Separates a flee caused by lethal damage, which places rewards, from a flee caused by losing
     * all players, which only removes the entity.
     */
    private boolean defeatedByDamage = false;
    /**
     * Counts walking ticks between full nearest-player searches and is reset to 0 by tickIdle and
     * at each search.
     */
    private int retargetTimer = 0;
    /**
     * Player chased between searches so that the target does not flip every tick; it is cleared
     * whenever the player can't be resolved or is no longer a valid survival target.
     */
    private @Nullable UUID cachedWalkTargetUUID = null;

    /**
     * Red progress bar whose progress and viewers are refreshed every server tick by updateBossBar
     * and emptied by removeBossBar.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.literal("Obsolete"),
            BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS
    );

    /**
     * Set by spawnMortis. tickMortisWait resolves it each tick to decide when the wait ends.
     */
    private @Nullable UUID mortisUUID = null;

    /**
     * Gives no experience and requires persistence, so vanilla distance-based despawning never
     * removes it; the boss bar also darkens the screen for its viewers.
     */
    public ObsoleteEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        this.bossBar.setDarkenScreen(true);
    }

    /**
     * Full knockback resistance and 600 health. ATTACK_DAMAGE is registered here, but
     * doSwingAttack applies its own constant directly.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 600.0D)
                .add(Attributes.MOVEMENT_SPEED, WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE, FOLLOW_RANGE)
                .add(Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /**
     * Lets the mover step up ledges as tall as 50 blocks instead of jumping, so it can climb most
     * terrain while walking.
     */
    @Override
    public float maxUpStep() {
        return 50.0f;
    }

    /**
     * Both keys must be defined here before any set or get; the defaults match the fields' initial
     * values.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, Phase.APPEARING.name());
        builder.define(DATA_SKY_RED_FACTOR, 0.0f);
    }

    /**
     * Returns the phase name from synced data, so it is valid on clients, where currentPhase is
     * not advanced.
     */
    public String getSyncedPhase() {
        return this.entityData.get(DATA_PHASE);
    }

    /**
     * Stores the enum name; the animation switch depends on the string matching exactly.
     */
    private void setSyncedPhase(Phase phase) {
        this.entityData.set(DATA_PHASE, phase.name());
    }

    public float getSkyRedFactor() {
        return this.entityData.get(DATA_SKY_RED_FACTOR);
    }

    private void setSkyRedFactor(float value) {
        this.entityData.set(DATA_SKY_RED_FACTOR, value);
    }

    /**
     * Extends the render-culling box 80 blocks on every side, so the model is still drawn while
     * its box is off screen but its visible parts are not.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(80.0);
    }

    /**
     * Ground navigation that may open and pass doors and swim. The doubled visited-node multiplier
     * allows larger searches across the 512-block follow range.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        nav.setMaxVisitedNodesMultiplier(2.0f);
        return nav;
    }

    /**
     * Every node type costs zero, including ones vanilla gives a negative, blocked malus or extra
     * cost, so paths go through them like open ground.
     */
    @Override
    public float getPathfindingMalus(PathType nodeType) {
        return 0.0f;
    }

    /**
     * Allows paths that drop up to 100 blocks.
     */
    @Override
    public int getMaxFallDistance() {
        return 100;
    }

    /**
     * Left empty: all movement and targeting come from the phase handlers called in tick, not from
     * vanilla goals.
     */
    @Override
    protected void registerGoals() {
    }

    /**
     * Guards run in a fixed order. Phases in which the entity is untouchable refuse everything
     * first, even damage that bypasses invulnerability. Next, such damage is passed through
     * uncapped. Next, hits credited to any "brokenarray" entity are refused. Last, the full-health
     * reset and the cap apply.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (currentPhase == Phase.MORTIS_WAIT) {
            return false;
        }

        if (currentPhase == Phase.APPEARING) {
            return false;
        }

        if (currentPhase == Phase.FLEEING) {
            return false;
        }

        if (currentPhase == Phase.DEAD) {
            return false;
        }

        // These sources skip both the brokenarray check and DAMAGE_CAP and reach vanilla hurt with
        // their full amount.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }

        // getEntity is the credited entity rather than the direct one, so a projectile fired by a
        // brokenarray entity is refused too.
        Entity attacker = source.getEntity();
        if (attacker != null && isBrokenArrayEntity(attacker)) {
            return false;
        }

        // Only the vanilla hurt call below uses the capped value; the reset check that follows
        // tests the raw amount.
        float capped = Math.min(amount, DAMAGE_CAP);

        // A single huge hit while still healthy restores full health instead of dealing damage
        if (amount >= this.getMaxHealth() * 0.5f && this.getHealth() > this.getMaxHealth() * 0.3f) {
            this.setHealth(this.getMaxHealth());
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_HURT.get(), SoundSource.HOSTILE, 3.0f, 0.5f);
            return false;
        }

        // The hurt sound only plays when vanilla accepted the hit; vanilla can still reject it,
        // for example during its invulnerability window.
        boolean result = super.hurt(source, capped);
        if (result) {
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_HURT.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
        }
        return result;
    }

    /**
     * Compares the registry namespace of the entity's type, so every entity type registered under
     * "brokenarray" matches, whatever its class.
     */
    private boolean isBrokenArrayEntity(Entity entity) {
        ResourceLocation entityId = EntityType.getKey(entity.getType());
        return entityId.getNamespace().equals("brokenarray");
    }

    /**
     * Limits the Mortis kneel to this dimension. Elsewhere, low health leaves the normal cycle
     * unchanged.
     */
    private boolean isInObsoleteDimension() {
        return level().dimension().equals(ObsoleteDimension.OBSOLETE_DIM);
    }

    /**
     * deathLocation, the once-flags, the target cache and activeStateRegistered are not written,
     * so after a reload they start from their defaults.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("ObsoletePhase", currentPhase.name());
        tag.putInt("ObsoletePhaseTicks", phaseTicks);
        tag.putBoolean("ObsoleteMortisSpawned", mortisSpawned);
        tag.putInt("ObsoleteKneelActionCount", kneelActionCount);
        tag.putInt("ObsoleteDialogueTimer", dialogueTimer);
        tag.putFloat("ObsoleteSkyRedFactor", skyRedFactor);
        tag.putBoolean("ObsoleteLoreUnlocked", loreUnlocked);
        tag.putBoolean("ObsoleteDefeatedByDamage", defeatedByDamage);
        if (mortisUUID != null) {
            tag.putUUID("ObsoleteMortisUUID", mortisUUID);
        }
    }

    /**
     * Missing keys keep their field defaults, so older saves load without some keys.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ObsoletePhase")) {
            try {
                currentPhase = Phase.valueOf(tag.getString("ObsoletePhase"));
            } catch (IllegalArgumentException e) {
                // A saved name that is no longer a Phase constant resumes at IDLE, which picks a
                // fresh phase on its first tick.
                currentPhase = Phase.IDLE;
            }
        }
        if (tag.contains("ObsoletePhaseTicks")) phaseTicks = tag.getInt("ObsoletePhaseTicks");
        if (tag.contains("ObsoleteMortisSpawned")) mortisSpawned = tag.getBoolean("ObsoleteMortisSpawned");
        if (tag.contains("ObsoleteKneelActionCount")) kneelActionCount = tag.getInt("ObsoleteKneelActionCount");
        if (tag.contains("ObsoleteDialogueTimer")) dialogueTimer = tag.getInt("ObsoleteDialogueTimer");
        if (tag.contains("ObsoleteSkyRedFactor")) skyRedFactor = tag.getFloat("ObsoleteSkyRedFactor");
        if (tag.contains("ObsoleteLoreUnlocked")) loreUnlocked = tag.getBoolean("ObsoleteLoreUnlocked");
        if (tag.contains("ObsoleteDefeatedByDamage")) defeatedByDamage = tag.getBoolean("ObsoleteDefeatedByDamage");
        if (tag.contains("ObsoleteMortisUUID")) mortisUUID = tag.getUUID("ObsoleteMortisUUID");
        // Loaded values are pushed into synced data so clients get the restored phase and tint,
        // not the defined defaults.
        setSyncedPhase(currentPhase);
        setSkyRedFactor(skyRedFactor);
    }

    /**
     * Server-only: sets the active state and tries the lore unlock as soon as the entity joins a
     * level, before its first tick.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide()) {
            ModEvents.setObsoleteActive(true);
            activeStateRegistered = true;
            unlockLoreForNearbyPlayers();
        }
    }

    /**
     * Unlocks in a single pass over alive, non-creative, non-spectator players within 64 blocks of
     * the bounding box. The flag is set even when nobody is found, so players arriving later are
     * not unlocked by this.
     */
    private void unlockLoreForNearbyPlayers() {
        if (loreUnlocked) return;
        if (level() instanceof ServerLevel sl) {
            AABB box = this.getBoundingBox().inflate(LORE_UNLOCK_RANGE);
            for (Player p : sl.getEntitiesOfClass(Player.class, box,
                    pl -> pl.isAlive() && !pl.isCreative() && !pl.isSpectator())) {
                if (p instanceof ServerPlayer sp) {
                    LoreBookEvents.unlock(sp, "obsolete");
                }
            }
            loreUnlocked = true;
        }
    }

    /**
     * Shared per-tick work runs before the phase switch. The early return on all-players-lost
     * skips sky fade, corruption, dialogue and the phase handler for that tick.
     */
    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide()) return;

        // Sets the active state at most once per instance if onAddedToLevel has not.
        // setRemoved() clears it.
        if (!activeStateRegistered) {
            ModEvents.setObsoleteActive(true);
            activeStateRegistered = true;
        }

        // A 40-tick Resistance II effect, ambient and with no particles or icon, is reapplied
        // every tick so it never lapses; it reduces damage after DAMAGE_CAP has been applied.
        this.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 1, true, false, false));
        updateBossBar();

        // APPEARING is excluded, so the intro always finishes; tickIdle then deals with missing
        // players on the next phase.
        if (areAllSurvivalPlayersDead() && currentPhase != Phase.FLEEING && currentPhase != Phase.DEAD && currentPhase != Phase.APPEARING) {
            handleNoPlayers();
            return;
        }

        updateSkyFade();
        corruptBlocksBeneath();
        tickDialogue();

        if (!loreUnlocked) {
            unlockLoreForNearbyPlayers();
        }

        // DEAD has no case, since discard follows in the same tick that enters it.
        switch (currentPhase) {
            case APPEARING -> tickAppearing();
            case IDLE -> tickIdle();
            case WALKING -> tickWalking();
            case KNEELING -> tickKneeling();
            case KNEEL_IDLE -> tickKneelIdle();
            case BURY -> tickBury();
            case RAISE -> tickRaise();
            case ATTACK -> tickAttack();
            case STANDING -> tickStanding();
            case MORTIS_WAIT -> tickMortisWait();
            case FLEEING -> tickFleeing();
        }
    }

    /**
     * Every player in this level is added each tick. Players who are dead, removed, disconnected
     * or in another dimension are then dropped. Progress is health over max, for example 150 of
     * 600 gives 0.25.
     */
    private void updateBossBar() {
        bossBar.setProgress(this.getHealth() / this.getMaxHealth());
        if (level() instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.players()) {
                if (!bossBar.getPlayers().contains(sp)) {
                    bossBar.addPlayer(sp);
                }
            }
            // Removals are gathered first, so the loop never removes from the collection it is
            // iterating.
            List<ServerPlayer> toRemove = new ArrayList<>();
            for (ServerPlayer sp : bossBar.getPlayers()) {
                if (!sp.isAlive() || sp.isRemoved() || sp.hasDisconnected() ||
                    !sp.level().dimension().equals(sl.dimension())) {
                    toRemove.add(sp);
                }
            }
            for (ServerPlayer sp : toRemove) {
                bossBar.removePlayer(sp);
            }
        }
    }

    /**
     * A player still alive in this level is added back on the next updateBossBar.
     */
    public void forceRemovePlayerFromBossBar(ServerPlayer player) {
        bossBar.removePlayer(player);
    }

    /**
     * Rises by 0.005 per tick in every active phase, but holds during APPEARING. In FLEEING and
     * DEAD it falls by 0.02 per tick, so over the 15-tick flee a full tint drops to about 0.7.
     * Results are clamped to between 0 and 1.
     */
    private void updateSkyFade() {
        if (currentPhase == Phase.FLEEING || currentPhase == Phase.DEAD) {
            skyRedFactor = Math.max(0.0f, skyRedFactor - 0.02f);
        } else if (currentPhase != Phase.APPEARING) {
            skyRedFactor = Math.min(1.0f, skyRedFactor + SKY_FADE_SPEED);
        }
        setSkyRedFactor(skyRedFactor);
    }

    /**
     * The timer keeps counting across other phase changes, since transitionTo does not reset it,
     * and pauses during APPEARING and FLEEING.
     */
    private void tickDialogue() {
        if (currentPhase == Phase.APPEARING || currentPhase == Phase.FLEEING || currentPhase == Phase.DEAD) {
            return;
        }
        dialogueTimer++;
        if (dialogueTimer >= DIALOGUE_INTERVAL_TICKS) {
            dialogueTimer = 0;
            sendRandomDialogue();
        }
    }

    /**
     * The line is picked uniformly and sent with the overlay flag, which shows it above the hotbar
     * rather than in chat, to every player in the level whatever their distance.
     */
    private void sendRandomDialogue() {
        if (level() instanceof ServerLevel sl) {
            String line = DIALOGUE_LINES[random.nextInt(DIALOGUE_LINES.length)];
            Component message = Component.literal("<Obsolete> " + line);
            for (ServerPlayer sp : sl.players()) {
                sp.sendSystemMessage(message, true);
            }
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_SPEAK.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }
    }

    /**
     * Adds the player at once, before the next updateBossBar would.
     */
    public void onPlayerJoinDimension(ServerPlayer player) {
        bossBar.addPlayer(player);
    }

    /**
     * Resets every per-phase counter and once-flag, then syncs the name, so each phase starts from
     * tick 0 and replays its one-shot sounds and hits.
     */
    private void transitionTo(Phase next) {
        currentPhase = next;
        phaseTicks = 0;
        buryShakeDone = false;
        buryTendril1Done = false;
        buryTendril2Done = false;
        burySoundDone = false;
        attackHitDone = false;
        attackSoundDone = false;
        kneelSoundDone = false;
        setSyncedPhase(next);
    }

    /**
     * Ignores damage (see hurt), snaps to the nearest survival player, plays the appear sound at
     * tick 5, and moves to IDLE after 30 ticks.
     */
    private void tickAppearing() {
        this.getNavigation().stop();
        phaseTicks++;
        Player target = findNearestSurvivalPlayer();
        if (target != null) {
            snapFaceTarget(target);
        }
        if (phaseTicks >= APPEAR_SOUND_TICK && !appearSoundDone) {
            appearSoundDone = true;
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_APPEAR.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        }
        if (phaseTicks >= APPEAR_TICKS) {
            transitionTo(Phase.IDLE);
        }
    }

    /**
     * A decision phase that lasts one tick. It clears the walk cache, then chooses among fleeing,
     * kneeling or walking. The low-health check comes before distance so the Mortis kneel wins
     * even when the player is far away.
     */
    private void tickIdle() {
        this.getNavigation().stop();
        cachedWalkTargetUUID = null;
        retargetTimer = 0;

        Player target = findNearestSurvivalPlayer();

        if (target == null) {
            handleNoPlayers();
            return;
        }

        if (this.getHealth() <= MORTIS_THRESHOLD && !mortisSpawned && isInObsoleteDimension()) {
            transitionTo(Phase.KNEELING);
            return;
        }

        double distSq = this.distanceToSqr(target);
        if (distSq <= KNEEL_RANGE * KNEEL_RANGE) {
            transitionTo(Phase.KNEELING);
        } else {
            transitionTo(Phase.WALKING);
        }
    }

    /**
     * The nearest survival player is searched for every 20 ticks; in between the cached player is
     * reused, with a fresh search only if the cache fails to resolve.
     */
    private void tickWalking() {
        retargetTimer++;
        Player target;

        if (retargetTimer >= TARGET_RETARGET_INTERVAL) {
            retargetTimer = 0;
            target = findNearestSurvivalPlayer();
            if (target != null) {
                cachedWalkTargetUUID = target.getUUID();
            }
        } else {
            target = getCachedWalkTarget();
            if (target == null) {
                target = findNearestSurvivalPlayer();
                if (target != null) cachedWalkTargetUUID = target.getUUID();
            }
        }

        if (target == null) {
            cachedWalkTargetUUID = null;
            handleNoPlayers();
            return;
        }

        // Navigation is stopped explicitly here, since KNEELING only stops it from its own next
        // tick.
        if (this.getHealth() <= MORTIS_THRESHOLD && !mortisSpawned && isInObsoleteDimension()) {
            this.getNavigation().stop();
            transitionTo(Phase.KNEELING);
            return;
        }

        double distSq = this.distanceToSqr(target);
        if (distSq <= KNEEL_RANGE * KNEEL_RANGE) {
            this.getNavigation().stop();
            cachedWalkTargetUUID = null;
            transitionTo(Phase.KNEELING);
            return;
        }

        smoothFaceTarget(target);

        phaseTicks++;
        // A path is recomputed every 15 walking ticks, or sooner once the current path finishes,
        // so the chase follows a moving player.
        if (phaseTicks % NAV_REFRESH_INTERVAL == 0 || this.getNavigation().isDone()) {
            this.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
        }

        // Unlike phaseTicks, footstepTimer is not reset on transitions, so footsteps keep their
        // 20-tick rhythm across walking spells; each one also shakes the screen for players within
        // 60 blocks.
        footstepTimer++;
        if (footstepTimer >= FOOTSTEP_INTERVAL) {
            footstepTimer = 0;
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_FOOTSTEP.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
            sendScreenShakeToNearby();
        }
    }

    /**
     * The stored UUID is resolved in this level. It is cleared when the entity is gone, is not a
     * player, is dead, or has become creative or spectator.
     */
    private @Nullable Player getCachedWalkTarget() {
        if (cachedWalkTargetUUID == null) return null;
        if (level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(cachedWalkTargetUUID);
            if (e instanceof Player p && p.isAlive() && !p.isCreative() && !p.isSpectator()) return p;
            cachedWalkTargetUUID = null;
            return null;
        }
        return null;
    }

    /**
     * Plays the kneel sound on its first tick and holds the kneel pose for STAND_TICKS, 20 ticks,
     * before KNEEL_IDLE.
     */
    private void tickKneeling() {
        this.getNavigation().stop();
        phaseTicks++;
        Player target = findNearestSurvivalPlayer();
        if (target != null) {
            snapFaceTarget(target);
        }
        if (!kneelSoundDone) {
            kneelSoundDone = true;
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_KNEEL.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }
        if (phaseTicks >= STAND_TICKS) {
            transitionTo(Phase.KNEEL_IDLE);
        }
    }

    /**
     * Waits 40 ticks turning slowly toward the target, then either spawns Mortis or runs a random
     * kneel action.
     */
    private void tickKneelIdle() {
        this.getNavigation().stop();
        phaseTicks++;

        Player target = findNearestSurvivalPlayer();
        if (target == null) {
            handleNoPlayers();
            return;
        }

        smoothFaceTarget(target);

        // The early return also covers the waiting ticks, so a low-health entity never picks a
        // normal action before the Mortis spawn.
        if (this.getHealth() <= MORTIS_THRESHOLD && !mortisSpawned && isInObsoleteDimension()) {
            if (phaseTicks >= KNEEL_PAUSE_TICKS) {
                spawnMortis();
                mortisSpawned = true;
                transitionTo(Phase.MORTIS_WAIT);
            }
            return;
        }

        if (phaseTicks >= KNEEL_PAUSE_TICKS) {
            kneelActionCount++;

            executeKneelAction(pickKneelAction(target));
        }
    }

    /**
     * Rolls 0, 1 or 2. Within 40 blocks each action has a one in three chance. Beyond it the bury
     * roll turns into an attack, so summon is one in three and attack two in three.
     */
    private int pickKneelAction(Player target) {
        double distSq = this.distanceToSqr(target);

        int roll = random.nextInt(3);

        if (roll == 0) return KNEEL_ACTION_SUMMON;

        if (roll == 1) {
            if (distSq <= BURY_RANGE * BURY_RANGE) return KNEEL_ACTION_BURY;
            return KNEEL_ACTION_ATTACK;
        }

        return KNEEL_ACTION_ATTACK;
    }

    /**
     * Summon spawns at once and skips straight to STANDING. Bury plays its own timeline, and
     * attack first spends 40 ticks in RAISE.
     */
    private void executeKneelAction(int action) {
        switch (action) {
            case KNEEL_ACTION_SUMMON -> {
                spawnTransmits();
                transitionTo(Phase.STANDING);
            }
            case KNEEL_ACTION_BURY -> {
                transitionTo(Phase.BURY);
            }
            case KNEEL_ACTION_ATTACK -> {
                transitionTo(Phase.RAISE);
            }
        }
    }

    /**
     * The once-flags keep each step to a single firing, even though phaseTicks passes each
     * threshold for many ticks.
     */
    private void tickBury() {
        this.getNavigation().stop();
        phaseTicks++;
        Player target = findNearestSurvivalPlayer();
        if (target != null) {
            smoothFaceTarget(target);
        }

        if (!burySoundDone) {
            burySoundDone = true;
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_BURY.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
        }

        if (phaseTicks >= BURY_SHAKE_TICK && !buryShakeDone) {
            buryShakeDone = true;
            sendScreenShakeToNearby();
        }

        if (phaseTicks >= BURY_TENDRIL_1_TICK && !buryTendril1Done) {
            buryTendril1Done = true;
            doBuryTendrilDamage();
        }

        if (phaseTicks >= BURY_TENDRIL_2_TICK && !buryTendril2Done) {
            buryTendril2Done = true;
            doBuryTendrilDamage();
        }

        if (phaseTicks >= BURY_TOTAL_TICKS) {
            transitionTo(Phase.STANDING);
        }
    }

    /**
     * True only when the level has players and none is an alive non-creative, non-spectator one. A
     * level with only creative players counts as true, and an empty level gives false.
     */
    private boolean areAllSurvivalPlayersDead() {
        if (level() instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.players()) {
                if (!sp.isCreative() && !sp.isSpectator() && sp.isAlive()) {
                    return false;
                }
            }
            return !sl.players().isEmpty();
        }
        return false;
    }

    /**
     * Winds up for 40 ticks while turning slowly, then enters ATTACK.
     */
    private void tickRaise() {
        this.getNavigation().stop();
        phaseTicks++;
        Player target = findNearestSurvivalPlayer();
        if (target != null) {
            smoothFaceTarget(target);
        }
        if (phaseTicks >= RAISE_TICKS) {
            transitionTo(Phase.ATTACK);
        }
    }

    /**
     * Facing snaps to the target only before tick 5, so the heading is fixed when the swing lands.
     * The swing sound plays on tick 1, damage lands at tick 5, and the phase ends at 20.
     */
    private void tickAttack() {
        this.getNavigation().stop();
        phaseTicks++;
        Player target = findNearestSurvivalPlayer();
        if (target != null && phaseTicks < ATTACK_HIT_TICK) {
            snapFaceTarget(target);
        }

        if (!attackSoundDone) {
            attackSoundDone = true;
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_ATTACK_SWING.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }

        if (phaseTicks >= ATTACK_HIT_TICK && !attackHitDone) {
            attackHitDone = true;
            doSwingAttack();
        }
        if (phaseTicks >= ATTACK_TOTAL_TICKS) {
            transitionTo(Phase.STANDING);
        }
    }

    /**
     * A 20-tick recovery between every action and the next IDLE decision.
     */
    private void tickStanding() {
        this.getNavigation().stop();
        phaseTicks++;
        if (phaseTicks >= STAND_TICKS) {
            transitionTo(Phase.IDLE);
        }
    }

    /**
     * phaseTicks is not advanced here. The wait ends when mortisUUID is null, or when the entity
     * can't be found in this level or is dead; hurt refuses all damage meanwhile.
     */
    private void tickMortisWait() {
        this.getNavigation().stop();
        if (level() instanceof ServerLevel sl) {
            Player target = findNearestSurvivalPlayer();
            if (target == null) {
                handleNoPlayers();
                return;
            }
            if (mortisUUID != null) {
                Entity mortisEntity = sl.getEntity(mortisUUID);
                if (mortisEntity == null || !mortisEntity.isAlive()) {
                    mortisUUID = null;
                    transitionTo(Phase.STANDING);
                }
            } else {
                transitionTo(Phase.STANDING);
            }
        }
    }

    /**
     * phaseTicks is 0 only on the first flee tick, so the sound and the position capture happen
     * once. After 15 ticks the rewards are placed only for a defeat by damage.
     */
    private void tickFleeing() {
        this.getNavigation().stop();
        if (phaseTicks == 0) {
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_FLEE.get(), SoundSource.HOSTILE, 4.0f, 1.0f);
            deathLocation = this.blockPosition();
        }
        phaseTicks++;
        if (phaseTicks >= FLEE_TICKS) {
            if (defeatedByDamage) {
                placeArrayTerminal();
                dropObsoleteFragment();
                ModEvents.markObsoleteBeaten(level().getServer());
            }
            // discard() ends in setRemoved(), which also clears the boss bar and the active
            // state.
            transitionTo(Phase.DEAD);
            removeBossBar();
            this.discard();
        }
    }

    /**
     * Spawns one fragment at the centre of the block above the base, with the standard pickup
     * delay.
     */
    private void dropObsoleteFragment() {
        if (level() instanceof ServerLevel sl) {
            BlockPos base = deathLocation != null ? deathLocation : this.blockPosition();
            ItemStack fragmentStack = new ItemStack(ModItems.OBSOLETE_FRAGMENT.get());
            ItemEntity itemEntity = new ItemEntity(sl,
                    base.getX() + 0.5, base.getY() + 1.0, base.getZ() + 0.5, fragmentStack);
            itemEntity.setDefaultPickUpDelay();
            sl.addFreshEntity(itemEntity);
        }
    }

    /**
     * With players present but none a living survival player, it flees. With no players at all, it
     * also flees. Otherwise it returns to IDLE unless already there. FLEEING and DEAD are left
     * alone so the flee is never restarted.
     */
    private void handleNoPlayers() {
        if (currentPhase != Phase.FLEEING && currentPhase != Phase.DEAD) {
            if (hasAnyPlayerInDimension()) {
                if (areAllSurvivalPlayersDead()) {
                    transitionTo(Phase.FLEEING);
                } else if (currentPhase != Phase.IDLE) {
                    transitionTo(Phase.IDLE);
                }
            } else {
                transitionTo(Phase.FLEEING);
            }
        }
    }

    /**
     * Counts every player in the level, creative and spectator included.
     */
    private boolean hasAnyPlayerInDimension() {
        if (level() instanceof ServerLevel sl) {
            return !sl.players().isEmpty();
        }
        return false;
    }

    /**
     * Health is set to 1 so the entity keeps living through the flee, during which hurt refuses
     * further damage. A die call during FLEEING or DEAD falls through to vanilla death.
     */
    @Override
    public void die(DamageSource source) {
        // Lethal damage starts the flee sequence instead of dying outright
        if (currentPhase != Phase.DEAD && currentPhase != Phase.FLEEING) {
            deathLocation = this.blockPosition();
            defeatedByDamage = true;
            transitionTo(Phase.FLEEING);
            this.setHealth(1.0f);
            return;
        }
        super.die(source);
    }

    /**
     * Overwrites the five blocks from base up to base plus 4 with the default ARRAY_TELEPORTER
     * state, whatever was there, using flag 3 to update neighbours and notify clients.
     */
    private void placeArrayTerminal() {
        BlockPos base = deathLocation != null ? deathLocation : this.blockPosition();
        for (int y = 0; y < TERMINAL_HEIGHT; y++) {
            BlockPos pos = base.above(y);
            level().setBlock(pos, ModBlocks.ARRAY_TELEPORTER.get().defaultBlockState(), 3);
        }
    }

    private void removeBossBar() {
        bossBar.removeAllPlayers();
    }

    /**
     * Every removal reason clears the boss bar, chunk unloads and dimension changes included,
     * which skip remove(). The active state is cleared only by the instance that set it, and only
     * once.
     */
    @Override
    public void setRemoved(RemovalReason reason) {
        removeBossBar();
        if (activeStateRegistered && !level().isClientSide()) {
            ModEvents.setObsoleteActive(false);
            activeStateRegistered = false;
        }
        super.setRemoved(reason);
    }

    /**
     * The hit box is the axis-aligned bound of a 35 by 12 rectangle whose near edge is at the
     * entity and which reaches forward along its facing, from its feet to 10 blocks up. The look
     * vector's y part is dropped, so pitch shortens the forward reach.
     */
    private void doSwingAttack() {
        Vec3 look = this.getLookAngle().normalize();
        Vec3 center = this.position().add(look.x * (ATTACK_RANGE / 2.0), 0, look.z * (ATTACK_RANGE / 2.0));
        Vec3 perp = new Vec3(-look.z, 0, look.x).normalize();

        double halfLength = ATTACK_RANGE / 2.0;
        double halfWidth = ATTACK_WIDTH / 2.0;

        // Facing +Z this gives x within 6 blocks and z from 0 to 35 ahead. Facing diagonally each
        // half-extent becomes about 0.707 times 17.5 plus 0.707 times 6, roughly 16.6, so the box
        // covers more ground than the rectangle.
        double minX = center.x - Math.abs(look.x) * halfLength - Math.abs(perp.x) * halfWidth;
        double maxX = center.x + Math.abs(look.x) * halfLength + Math.abs(perp.x) * halfWidth;
        double minZ = center.z - Math.abs(look.z) * halfLength - Math.abs(perp.z) * halfWidth;
        double maxZ = center.z + Math.abs(look.z) * halfLength + Math.abs(perp.z) * halfWidth;
        double minY = this.getY();
        double maxY = this.getY() + ATTACK_HEIGHT;

        AABB attackBox = new AABB(Math.min(minX, maxX), minY, Math.min(minZ, maxZ),
                Math.max(minX, maxX), maxY, Math.max(minZ, maxZ));
        List<LivingEntity> targets = level().getEntitiesOfClass(LivingEntity.class, attackBox,
                e -> e.isAlive() && e != this && !isBrokenArrayEntity(e));

        DamageSource src = this.damageSources().mobAttack(this);
        boolean anyHit = false;
        for (LivingEntity target : targets) {
            if (target instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            target.hurt(src, ATTACK_DAMAGE);
            Vec3 knockDir = target.position().subtract(this.position()).normalize();
            // Knockback is set away from the entity at twice the horizontal direction with a fixed
            // upward 0.5, replacing the target's velocity.
            target.setDeltaMovement(knockDir.x * 2.0, 0.5, knockDir.z * 2.0);
            anyHit = true;
        }

        if (anyHit) {
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_ATTACK_HIT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }
    }

    /**
     * Same geometry as doSwingAttack, with a box 40 long, 14 wide and 12 high whose centre is 20
     * blocks ahead. Targets are launched straight up instead of pushed away.
     */
    private void doBuryTendrilDamage() {
        Vec3 look = this.getLookAngle().normalize();
        Vec3 center = this.position().add(look.x * 20.0, 0, look.z * 20.0);
        Vec3 perp = new Vec3(-look.z, 0, look.x).normalize();

        double halfLength = BURY_RANGE / 2.0;
        double halfWidth = BURY_WIDTH / 2.0;

        double minX = center.x - Math.abs(look.x) * halfLength - Math.abs(perp.x) * halfWidth;
        double maxX = center.x + Math.abs(look.x) * halfLength + Math.abs(perp.x) * halfWidth;
        double minZ = center.z - Math.abs(look.z) * halfLength - Math.abs(perp.z) * halfWidth;
        double maxZ = center.z + Math.abs(look.z) * halfLength + Math.abs(perp.z) * halfWidth;
        double minY = this.getY();
        double maxY = this.getY() + BURY_HEIGHT;

        AABB buryBox = new AABB(Math.min(minX, maxX), minY, Math.min(minZ, maxZ),
                Math.max(minX, maxX), maxY, Math.max(minZ, maxZ));
        List<LivingEntity> targets = level().getEntitiesOfClass(LivingEntity.class, buryBox,
                e -> e.isAlive() && e != this && !isBrokenArrayEntity(e));

        DamageSource src = this.damageSources().mobAttack(this);
        boolean anyHit = false;
        for (LivingEntity target : targets) {
            if (target instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            // buryTendril2Done is already true on the second call, four ticks after the first, so
            // clearing invulnerableTime keeps vanilla from blocking or reducing the repeat
            // 20-damage hit.
            if (buryTendril2Done) {
                target.invulnerableTime = 0;
            }
            target.hurt(src, BURY_DAMAGE);
            // hurtMarked marks the new velocity to be sent to the client, so the launch applies to
            // players as well.
            target.setDeltaMovement(0, 1.0, 0);
            target.hurtMarked = true;
            anyHit = true;
        }

        if (anyHit) {
            level().playSound(null, getX(), getY(), getZ(),
                    ModSounds.OBSOLETE_BURY_HIT.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
        }
    }

    /**
     * Sends a shake packet to each player in the level within 60 blocks, compared as a squared
     * distance of 3600.
     */
    private void sendScreenShakeToNearby() {
        if (level() instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.players()) {
                if (this.distanceToSqr(sp) <= (60.0 * 60.0)) {
                    ModNetwork.sendScreenShakePacket(sp);
                }
            }
        }
    }

    /**
     * Angles are i times pi, so with 2 spawns they land 10 blocks east and 10 blocks west at the
     * entity's own Y, with no check of the terrain there.
     */
    private void spawnTransmits() {
        if (level() instanceof ServerLevel sl) {
            for (int i = 0; i < TRANSMIT_COUNT; i++) {
                double angle = Math.PI * i;
                double spawnX = this.getX() + Math.cos(angle) * 10.0;
                double spawnZ = this.getZ() + Math.sin(angle) * 10.0;
                double spawnY = this.getY();

                Entity transmit = ModEntities.TRANSMIT.get().create(sl);
                if (transmit != null) {
                    transmit.moveTo(spawnX, spawnY, spawnZ, 0.0f, 0.0f);
                    sl.addFreshEntity(transmit);
                }
            }
        }
    }

    /**
     * Places Mortis 10 blocks ahead along the look direction at the entity's Y and records its
     * UUID; if create returns null, mortisUUID stays null and MORTIS_WAIT ends on its next tick.
     */
    private void spawnMortis() {
        if (level() instanceof ServerLevel sl) {
            Entity mortis = ModEntities.MORTIS.get().create(sl);
            if (mortis != null) {
                Vec3 look = this.getLookAngle().normalize();
                double spawnX = this.getX() + look.x * 10.0;
                double spawnZ = this.getZ() + look.z * 10.0;

                mortis.moveTo(spawnX, this.getY(), spawnZ, 0.0f, 0.0f);
                sl.addFreshEntity(mortis);
                mortisUUID = mortis.getUUID();
            }
        }
    }

    /**
     * Scans every player in the level. Only strictly closer players replace the current choice, so
     * ties keep the earlier one. Null means there is no living survival player.
     */
    private @Nullable Player findNearestSurvivalPlayer() {
        if (level() instanceof ServerLevel sl) {
            Player nearest = null;
            double nearestDistSq = Double.MAX_VALUE;

            for (ServerPlayer sp : sl.players()) {
                if (sp.isAlive() && !sp.isCreative() && !sp.isSpectator()) {
                    double d = this.distanceToSqr(sp);
                    if (d < nearestDistSq) {
                        nearestDistSq = d;
                        nearest = sp;
                    }
                }
            }
            return nearest;
        }
        return null;
    }

    /**
     * Turns instantly and sets yRotO too, so clients do not interpolate a visible turn.
     */
    private void snapFaceTarget(Player target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Converts the atan2 angle to Minecraft yaw, where 0 faces +Z. A target straight at +Z
        // gives atan2 90 and yaw 0, and one at minus X gives 180 and yaw 90.
        float desiredYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);

        this.setYRot(desiredYaw);
        this.yRotO = desiredYaw;
        this.setYHeadRot(desiredYaw);
        this.setYBodyRot(desiredYaw);
        this.getLookControl().setLookAt(target, 30.0f, 30.0f);
    }

    /**
     * Turns at most 6 degrees per tick toward the target. Example: from 170 toward -170, the raw
     * delta -340 wraps to 20, so this tick turns only +6 to 176.
     */
    private void smoothFaceTarget(Player target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        float desiredYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);

        float currentYaw = this.getYRot();
        float delta = wrapDegrees(desiredYaw - currentYaw);
        float clampedDelta = Math.max(-YAW_TURN_SPEED, Math.min(YAW_TURN_SPEED, delta));
        float newYaw = currentYaw + clampedDelta;

        this.setYRot(newYaw);
        this.setYHeadRot(newYaw);
        this.setYBodyRot(newYaw);
        this.getLookControl().setLookAt(target, 10.0f, 10.0f);
    }

    /**
     * Maps any angle into the range from -180 up to but excluding 180. Java's % keeps the sign, so
     * -340 stays -340 and then gains 360 to give 20.
     */
    private static float wrapDegrees(float value) {
        value = value % 360.0f;
        if (value >= 180.0f) value -= 360.0f;
        if (value < -180.0f) value += 360.0f;
        return value;
    }

    /**
     * Runs every fifth tick over the bounding box footprint plus a one-block margin, in the three
     * layers from one below the feet to one above. Example: box x from 10.2 to 13.8 covers columns
     * 9 through 14.
     */
    private void corruptBlocksBeneath() {
        if (this.tickCount % 5 != 0) return;

        AABB box = this.getBoundingBox();
        int minX = (int) Math.floor(box.minX) - 1;
        int maxX = (int) Math.floor(box.maxX) + 1;
        int minZ = (int) Math.floor(box.minZ) - 1;
        int maxZ = (int) Math.floor(box.maxZ) + 1;
        int baseY = (int) Math.floor(this.getY());

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = baseY - 1; y <= baseY + 1; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level().getBlockState(pos);
                    corruptBlock(pos, state);
                }
            }
        }
    }

    /**
     * The three checks all test the state read before any change, and no block appears in more
     * than one of them, so at most one replacement happens per position.
     */
    private void corruptBlock(BlockPos pos, BlockState state) {
        if (state.is(Blocks.GRASS_BLOCK)) {
            level().setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
        } else if (state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)) {
            level().setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
        } else if (state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH)) {
            level().setBlock(pos, Blocks.COARSE_DIRT.defaultBlockState(), 3);
        } else if (state.is(Blocks.STONE)) {
            level().setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        } else if (state.is(Blocks.DEEPSLATE)) {
            level().setBlock(pos, Blocks.COBBLED_DEEPSLATE.defaultBlockState(), 3);
        } else if (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND)) {
            level().setBlock(pos, Blocks.SOUL_SAND.defaultBlockState(), 3);
        }

        if (state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN)
                || state.is(Blocks.POPPY) || state.is(Blocks.DANDELION)
                || state.is(Blocks.CORNFLOWER) || state.is(Blocks.OXEYE_DAISY)
                || state.is(Blocks.AZURE_BLUET) || state.is(Blocks.LILY_OF_THE_VALLEY)
                || state.is(Blocks.BLUE_ORCHID) || state.is(Blocks.ALLIUM)
                || state.is(Blocks.RED_TULIP) || state.is(Blocks.ORANGE_TULIP)
                || state.is(Blocks.WHITE_TULIP) || state.is(Blocks.PINK_TULIP)
                || state.is(Blocks.SUNFLOWER) || state.is(Blocks.LILAC)
                || state.is(Blocks.ROSE_BUSH) || state.is(Blocks.PEONY)) {
            level().setBlock(pos, Blocks.DEAD_BUSH.defaultBlockState(), 3);
        }

        // destroyBlock with false removes leaves without drops.
        if (state.is(Blocks.OAK_LEAVES) || state.is(Blocks.BIRCH_LEAVES)
                || state.is(Blocks.SPRUCE_LEAVES) || state.is(Blocks.JUNGLE_LEAVES)
                || state.is(Blocks.DARK_OAK_LEAVES) || state.is(Blocks.ACACIA_LEAVES)
                || state.is(Blocks.AZALEA_LEAVES) || state.is(Blocks.FLOWERING_AZALEA_LEAVES)
                || state.is(Blocks.MANGROVE_LEAVES) || state.is(Blocks.CHERRY_LEAVES)) {
            level().destroyBlock(pos, false);
        }
    }

    /**
     * With both push overloads empty and isPushable false, collisions and push calls never move
     * the entity.
     */
    @Override
    public void push(Entity entity) {
    }

    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Other entities do not collide with or stand on it.
     */
    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    /**
     * Returns null for the vanilla sound hooks because every sound is played explicitly with its
     * own volume and pitch, such as the hurt sound inside hurt.
     */
    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return null;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    /**
     * The third argument is a 3-tick blend between clips. DATA_PHASE drives the choice, so this
     * works on clients. IDLE, DEAD and any unknown name fall to the idle loop, and MORTIS_WAIT
     * reuses the kneel idle.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "controller", 3, state -> {
            String phase = getSyncedPhase();
            return switch (phase) {
                case "APPEARING" -> state.setAndContinue(ANIM_APPEAR);
                case "WALKING" -> state.setAndContinue(ANIM_WALK);
                case "KNEELING" -> state.setAndContinue(ANIM_KNEEL);
                case "KNEEL_IDLE", "MORTIS_WAIT" -> state.setAndContinue(ANIM_KNEEL_IDLE);
                case "BURY" -> state.setAndContinue(ANIM_BURY);
                case "RAISE" -> state.setAndContinue(ANIM_RAISE);
                case "ATTACK" -> state.setAndContinue(ANIM_ATTACK);
                case "STANDING" -> state.setAndContinue(ANIM_STAND);
                case "FLEEING" -> state.setAndContinue(ANIM_FLEE);
                default -> state.setAndContinue(ANIM_IDLE);
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
