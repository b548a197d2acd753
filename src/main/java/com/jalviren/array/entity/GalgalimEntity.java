/*
 * Runs a scripted five-phase encounter for a 20-block-tall monster that cannot be hurt. It stays
 * idle until a player looks at its hitbox, then holds that player's view with effects and darkness
 * pulses, turns invisible and leaves a farm animal behind, reappears with a scream and forced
 * look, and finally chases and kills players before despawning. The server tick reads currentState
 * and hands off to one per-phase method, and the begin methods move it from one phase to the next.
 * Each state change is copied into synced data, which drives the client animation controller and
 * renderer, and the phase timers are saved to NBT. Two nested goals share the entity's fields: one
 * lays cobblestone platforms over water or lava, and one repaths toward the chased player and gets
 * it unstuck.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.StructurePlacementScheduler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Monster with a GeckoLib model. The server drives all behaviour from tick(); on the client,
 * tick() only copies the synced state back into currentState.
 */
public class GalgalimEntity extends Monster implements GeoEntity {

    // =========================================================================
    // GECKOLIB
    // =========================================================================

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Every phase animation loops except SEEN, which plays once and holds its last frame until the
     * state moves on to SEEN_LOOP.
     */
    private static final RawAnimation ANIM_IDLE       = RawAnimation.begin()
            .thenLoop("animation.galgalim.idle");
    private static final RawAnimation ANIM_SEEN       = RawAnimation.begin()
            .thenPlayAndHold("animation.galgalim.seen");
    private static final RawAnimation ANIM_SEEN_LOOP  = RawAnimation.begin()
            .thenLoop("animation.galgalim.seenloop");
    private static final RawAnimation ANIM_REVEAL     = RawAnimation.begin()
            .thenLoop("animation.galgalim.reveal");
    private static final RawAnimation ANIM_CHASE      = RawAnimation.begin()
            .thenLoop("animation.galgalim.chase");

    // =========================================================================
    // SYNCED DATA
    // =========================================================================

    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(GalgalimEntity.class, EntityDataSerializers.INT);

    /**
     * Kept apart from the vanilla invisible flag so the renderer can read it through
     * isInvisibleForRenderer.
     */
    private static final EntityDataAccessor<Boolean> DATA_INVISIBLE =
            SynchedEntityData.defineId(GalgalimEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * These ids are written to NBT as "GalgState" and sent as DATA_STATE, so renumbering them
     * changes what saved entities and the animation switch resolve to.
     */
    public static final int STATE_IDLE       = 0;
    public static final int STATE_SEEN       = 1;
    public static final int STATE_SEEN_LOOP  = 2;
    public static final int STATE_TRANSITION = 3;
    public static final int STATE_REVEAL     = 4;
    public static final int STATE_CHASE      = 5;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new entity starts idle and visible on both sides.
        builder.define(DATA_STATE, STATE_IDLE);
        builder.define(DATA_INVISIBLE, false);
    }

    /**
     * Reads the synced copy rather than currentState, so it gives the server's value on the client
     * as soon as the update arrives.
     */
    public int getStateForRenderer() {
        return entityData.get(DATA_STATE);
    }

    public boolean isInvisibleForRenderer() {
        return entityData.get(DATA_INVISIBLE);
    }

    /**
     * On the server currentState is the value the tick switch and the chase goal read, and the
     * synced copy carries it to clients. Every server-side state change goes through here except
     * the NBT restore, which sets both fields directly.
     */
    private void setEntityState(int state) {
        this.currentState = state;
        entityData.set(DATA_STATE, state);
    }

    /**
     * Sets both the custom synced flag and the vanilla flag, so renderer code and vanilla
     * visibility checks agree.
     */
    private void setEntityInvisible(boolean invisible) {
        entityData.set(DATA_INVISIBLE, invisible);
        this.setInvisible(invisible); // vanilla invisibility flag too
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Mirror the synced state into currentState on the client.
        // On the server the synced value always matches currentState so this is a no-op.
        if (DATA_STATE.equals(key) && level().isClientSide()) {
            currentState = entityData.get(DATA_STATE);
        }
    }

    // =========================================================================
    // CONSTANTS
    // =========================================================================

    private static final String[] CORRUPTED_MESSAGES = {
            "it is not reallllllllll",
            "be not afraiiiiiiiiid",
            "it's so colddddddddddddd",
            "we can see youuuuuuuuuu",
            "count the eyesssssssssss",
            "let go of realityyyyyyyyyy"
    };

    /**
     * rollChatInterval draws from [CHAT_MIN_INTERVAL, CHAT_MAX_INTERVAL), which gives 20 to 119
     * ticks between messages.
     */
    private static final int    CHAT_MIN_INTERVAL    = 20;
    private static final int    CHAT_MAX_INTERVAL    = 120;
    /**
     * Used both as a ray length and as a box inflation. The ray-based look test therefore reaches
     * 100 blocks, while getPlayersInRange(LOOK_RANGE) covers a box that reaches further at its
     * corners.
     */
    private static final double LOOK_RANGE           = 100.0;
    private static final double CHASE_SPEED          = 0.7;
    private static final double AUDIO_RANGE          = 100.0;
    /**
     * SEEN timing: after 40 ticks the SEEN animation gives way to SEEN_LOOP, and after 300 ticks
     * (15 seconds) the transition begins.
     */
    private static final int    SEEN_ANIM_PLAY_TICKS = 40;
    private static final int    SEEN_TOTAL_TICKS     = 300;
    /**
     * These tick counts are also the keys stored in darknessPulsesDone, so each pulse fires once
     * per SEEN phase.
     */
    private static final int    DARKNESS_TICK_2S     = 40;
    private static final int    DARKNESS_TICK_6S     = 120;
    private static final int    DARKNESS_TICK_10S    = 200;
    /**
     * Within the transition, the animal appears on tick 20 and the reveal starts on tick 120.
     */
    private static final int    TRANSITION_ANIMAL_TICK = 20;
    private static final int    TRANSITION_WAIT_TICKS  = 120;
    private static final int    REVEAL_TICKS         = 62;
    /**
     * The chase lasts at most 720 ticks (36 seconds), counted from beginChase. It ends with a
     * despawn even when nobody is caught.
     */
    private static final int    CHASE_TICKS          = 720;
    private static final int    CHASE_DARKNESS_INTERVAL = 40;
    private static final int    CHASE_FORCE_LOOK_INTERVAL = 100;
    /**
     * tryBreakBlock skips blocks whose destroy speed is at or above this value, and also negative
     * ones, which are unbreakable.
     */
    private static final float  MAX_BREAK_HARDNESS   = 49.9f;
    /**
     * The stuck test in tickStuckDetection: movement under 0.05 blocks per tick for 10 ticks in a
     * row. The square (0.0025) is compared directly with distanceToSqr, so no square root is
     * needed.
     */
    private static final int    STUCK_THRESHOLD       = 10;
    private static final double STUCK_THRESHOLD_SQ   = 0.05 * 0.05;
    private static final int    TIME_CYCLE_SPEED      = 100;
    /**
     * Measured from the entity's position to the chased player's position. Players other than the
     * chased one are caught by the separate 2-block box check in tickChase.
     */
    private static final double KILL_RANGE            = 1.5;
    private static final int    SPAWN_IMMUNITY        = 20;
    /**
     * Matches the 20-block hitbox height, so with both the attribute and maxUpStep at this value,
     * navigation can climb walls up to that height.
     */
    private static final float  GALGALIM_STEP_HEIGHT  = 20.0f;

    // =========================================================================
    // STATE
    // =========================================================================

    private int   currentState        = STATE_IDLE;
    /**
     * Null until onAddedToLevel picks one or readAdditionalSaveData rebuilds it from
     * chosenMusicIndex.
     */
    @Nullable private SoundEvent chosenMusicTrack = null;
    private boolean musicStarted      = false;
    private int  chosenMusicIndex     = -1; // stored in NBT so music resumes same track

    /**
     * The player whose glance started SEEN. While it is set, tickIdle does nothing, and tickSeen
     * clears it when that player becomes invalid.
     */
    @Nullable private UUID lockedPlayerUUID = null;
    private int     seenTimer                        = 0;
    private boolean seenAnimPlayed                   = false;
    private int     seenAnimTimer                    = 0;
    /**
     * Not written to NBT, so after a reload in the SEEN phase, each threshold the restored
     * seenTimer has already passed fires one more pulse on the next tick.
     */
    private final Set<Integer> darknessPulsesDone    = new HashSet<>();
    private boolean  transitionStarted               = false;
    private int      transitionTimer                 = 0;
    private boolean  animalSpawned                   = false;
    private boolean  musicStopped                    = false;
    private boolean  revealStarted                   = false;
    private int      revealTimer                     = 0;
    private boolean  screamPlayed                    = false; // true once scream fires, prevents re-trigger
    private boolean  chaseStarted                    = false;
    private int      chaseTimer                      = 0;
    private int      chaseDarknessTimer              = 0;
    private int      chatTimer                       = 0;
    private int      nextChatInterval                = 0;
    private int      forceLookTimer                  = 0;
    /**
     * Counts up to PRESENCE_SOUND_INTERVAL in every state, then resets to zero.
     */
    private int      presenceSoundTimer               = 0;
    private static final int PRESENCE_SOUND_INTERVAL       = 30; // every 1.5 seconds
    /**
     * Read by the tick, both nested goals and the death monitor. updateChaseTarget is the only
     * method that sets or clears it.
     */
    @Nullable private UUID  chasedPlayerUUID          = null;
    /**
     * Null until the first stuck check, which only stores the position. It is not saved, so stuck
     * detection starts afresh after a load.
     */
    private Vec3             lastPosition             = null;
    private int              stuckTicks               = 0;
    /**
     * Field default, not saved: each newly created or loaded instance waits 20 ticks before any
     * effect or check runs.
     */
    private int              spawnImmunity            = SPAWN_IMMUNITY;
    /**
     * Set before discard() in hurt, despawn and the deferred removal. The tick, despawn and
     * killPlayer all return early on it, so teardown runs only once.
     */
    private boolean          isDespawning             = false;
    /**
     * Saved to NBT, so each entity unlocks the lore entry for at most one player, the first one to
     * see it.
     */
    private boolean          loreUnlocked             = false;

    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================

    public GalgalimEntity(EntityType<? extends Monster> type, Level level) {
        // No experience on death, and persistence is required so vanilla distance despawning never
        // removes it.
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    // =========================================================================
    // ATTRIBUTES
    // =========================================================================

    public static AttributeSupplier.Builder createAttributes() {
        // Base movement speed is 0, so it does not walk on its own until beginChase raises it to
        // CHASE_SPEED. Health and armour do not matter, since hurt() ignores almost all damage.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,       2048.0)
                .add(Attributes.MOVEMENT_SPEED,   0.0)
                .add(Attributes.FOLLOW_RANGE,     128.0)
                .add(Attributes.ATTACK_DAMAGE,    10000.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT,      GALGALIM_STEP_HEIGHT);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // A 1×20 block column with eyes at 19. The look test and the force-look aim point both
        // work from this tall box.
        return EntityDimensions.scalable(1.0f, 20.0f).withEyeHeight(19.0f);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The model is much taller and wider than a player's view of the box, so the culling box
        // is grown 40 blocks on every side to keep it drawn while the hitbox itself is off-screen.
        return getBoundingBox().inflate(40.0);
    }

    /**
     * Left empty so the vanilla despawn check never removes it.
     */
    @Override
    public void checkDespawn() { }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public int getMaxFallDistance() { return 100; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean shouldShowName() { return false; }

    @Override
    public boolean fireImmune() { return true; }

    @Override
    public boolean causeFallDamage(float dist, float mult, DamageSource src) { return false; }

    /**
     * Damage in the bypasses_invulnerability tag removes the entity at once through discard(), so
     * no death animation, drops or death sound happen. Any other damage returns false and changes
     * nothing.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only despawn if the damage type is in the bypasses_invulnerability tag.
        // All other damage is silently ignored and the entity keeps going.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // The flag is set first so a kill scheduled for later, or the next tick, does not act
            // on the removed entity.
            isDespawning = true;
            discard();
            return true;
        }
        return false; // ignored — entity does not flinch, does not track hurtTime
    }

    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    public boolean canCollideWith(Entity other) { return false; }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Ground navigation that may open and pass doors and swim. The visited-node multiplier
        // lets the pathfinder search four times as many nodes as the default when looking for long
        // routes.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        nav.setMaxVisitedNodesMultiplier(4.0F);
        return nav;
    }

    /**
     * Kept equal to the STEP_HEIGHT attribute so both step checks allow the same 20-block climb.
     */
    @Override
    public float maxUpStep() { return GALGALIM_STEP_HEIGHT; }

    // =========================================================================
    // GOALS
    // =========================================================================

    @Override
    protected void registerGoals() {
        // The bridge goal sets no flags, so it never conflicts with the chase goal, which takes
        // MOVE and LOOK. Both can run in the same tick, with the bridge first.
        goalSelector.addGoal(0, new GalgalimCobbleBridgeGoal(this));
        goalSelector.addGoal(1, new GalgalimChaseGoal(this));
    }

    // =========================================================================
    // SOUNDS
    // =========================================================================

    @Override
    @Nullable protected SoundEvent getAmbientSound()              { return null; }
    /**
     * All vanilla vocal sounds are silenced; the only sounds are the ones played by hand.
     */
    @Override
    @Nullable protected SoundEvent getHurtSound(DamageSource s)   { return null; }
    @Override
    @Nullable protected SoundEvent getDeathSound()                { return null; }

    // =========================================================================
    // LIFECYCLE
    // =========================================================================

    @Override
    public void onAddedToLevel() {
        // On the server only, it picks a track if none was restored from NBT. While musicStarted
        // is false, it plays the track once at the position of every player in the Overworld, and
        // only when this entity is itself in the Overworld.
        super.onAddedToLevel();
        if (level().isClientSide()) return;

        // Pick a random music track the first time only — saved to NBT after this
        if (chosenMusicTrack == null) {
            chosenMusicTrack = pickRandomMusicTrack();
        }

        // Play music immediately to all players in Overworld
        if (!musicStarted && chosenMusicTrack != null && level() instanceof ServerLevel serverLevel) {
            // Playing the track at each player's own position at volume 3 lets every Overworld
            // player hear it, however far they are from the entity.
            if (serverLevel.dimension() == Level.OVERWORLD && serverLevel.getServer() != null) {
                for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                    if (sp.level().dimension() == Level.OVERWORLD) {
                        sp.level().playSound(null,
                                sp.getX(), sp.getY(), sp.getZ(),
                                chosenMusicTrack,
                                SoundSource.RECORDS, 3.0f, 1.0f);
                    }
                }
            }
            // Set even when the dimension check fails, so the music is attempted at most once per
            // entity. Since the flag is saved, a reload does not replay it.
            musicStarted = true;
        }
    }

    /**
     * Chooses one of five tracks with equal chance. As a side effect it records the index, which
     * is what gets saved, so the array order must stay the same as the one in
     * readAdditionalSaveData.
     */
    private SoundEvent pickRandomMusicTrack() {
        SoundEvent[] tracks = {
                ModSounds.GALGALIM_FAKE_HAGGSTROM.get(),
                ModSounds.GALGALIM_FAKE_BLOCKS.get(),
                ModSounds.GALGALIM_FAKE_STRAD.get(),
                ModSounds.GALGALIM_FAKE_WARD.get(),
                ModSounds.GALGALIM_FAKE_DRYHANDS.get()
        };
        // For example, nextInt(5) returning 2 stores index 2 and returns the third track. After a
        // reload, that same index rebuilds the same track.
        chosenMusicIndex = random.nextInt(tracks.length);
        return tracks[chosenMusicIndex];
    }

    // =========================================================================
    // WORLD SAVE / LOAD
    // Persists mid-encounter state so save-quitting during a phase
    // resumes that phase.
    // =========================================================================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Saves the phase, the music choice, the per-phase timers and flags, and both player
        // UUIDs, so a reload resumes mid-phase. Pulse bookkeeping, chat, force-look, presence and
        // immunity counters are not saved and start over.
        super.addAdditionalSaveData(tag);
        tag.putInt("GalgState",        currentState);
        tag.putBoolean("GalgMusic",    musicStarted);
        tag.putInt("GalgMusicIdx",     chosenMusicIndex);
        tag.putInt("GalgSeenTimer",    seenTimer);
        tag.putBoolean("GalgSeenAnimPlay", seenAnimPlayed);
        tag.putInt("GalgSeenAnimTmr",  seenAnimTimer);
        tag.putInt("GalgTransTimer",   transitionTimer);
        tag.putBoolean("GalgAnimal",   animalSpawned);
        tag.putBoolean("GalgMusicStop",musicStopped);
        tag.putBoolean("GalgTransStart",transitionStarted);
        tag.putInt("GalgRevealTimer",  revealTimer);
        tag.putBoolean("GalgScream",   screamPlayed);
        tag.putBoolean("GalgRevealStart",revealStarted);
        tag.putInt("GalgChaseTimer",   chaseTimer);
        tag.putBoolean("GalgChaseStart",chaseStarted);
        tag.putBoolean("GalgLore",      loreUnlocked);
        if (lockedPlayerUUID != null) tag.putUUID("GalgLocked",  lockedPlayerUUID);
        if (chasedPlayerUUID != null) tag.putUUID("GalgChased",  chasedPlayerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        // Sets the synced value directly, without going through setEntityState, so clients load
        // straight into the right animation.
        if (tag.contains("GalgState")) {
            currentState = tag.getInt("GalgState");
            entityData.set(DATA_STATE, currentState);
            // Invisibility is set on transition tick 1, which will not run again if
            // transitionTimer was saved past 1, so a reload into the transition has to restore it
            // here.
            if (currentState == STATE_TRANSITION) setEntityInvisible(true);
        }
        if (tag.contains("GalgMusic"))       musicStarted       = tag.getBoolean("GalgMusic");
        if (tag.contains("GalgMusicIdx"))    {
            chosenMusicIndex = tag.getInt("GalgMusicIdx");
            // -1 means no track was ever chosen. An index outside the array leaves
            // chosenMusicTrack null, and onAddedToLevel then picks a new one.
            if (chosenMusicIndex >= 0) {
                SoundEvent[] tracks = {
                        ModSounds.GALGALIM_FAKE_HAGGSTROM.get(),
                        ModSounds.GALGALIM_FAKE_BLOCKS.get(),
                        ModSounds.GALGALIM_FAKE_STRAD.get(),
                        ModSounds.GALGALIM_FAKE_WARD.get(),
                        ModSounds.GALGALIM_FAKE_DRYHANDS.get()
                };
                // The array order must match pickRandomMusicTrack, since the saved value is an
                // index into it.
                if (chosenMusicIndex < tracks.length)
                    chosenMusicTrack = tracks[chosenMusicIndex];
            }
        }
        if (tag.contains("GalgSeenTimer"))   seenTimer          = tag.getInt("GalgSeenTimer");
        if (tag.contains("GalgSeenAnimPlay"))seenAnimPlayed     = tag.getBoolean("GalgSeenAnimPlay");
        if (tag.contains("GalgSeenAnimTmr")) seenAnimTimer      = tag.getInt("GalgSeenAnimTmr");
        if (tag.contains("GalgTransTimer"))  transitionTimer    = tag.getInt("GalgTransTimer");
        if (tag.contains("GalgAnimal"))      animalSpawned      = tag.getBoolean("GalgAnimal");
        if (tag.contains("GalgMusicStop"))   musicStopped       = tag.getBoolean("GalgMusicStop");
        if (tag.contains("GalgTransStart"))  transitionStarted  = tag.getBoolean("GalgTransStart");
        if (tag.contains("GalgRevealTimer")) revealTimer        = tag.getInt("GalgRevealTimer");
        if (tag.contains("GalgScream"))      screamPlayed       = tag.getBoolean("GalgScream");
        if (tag.contains("GalgRevealStart")) revealStarted      = tag.getBoolean("GalgRevealStart");
        if (tag.contains("GalgChaseTimer"))  chaseTimer         = tag.getInt("GalgChaseTimer");
        if (tag.contains("GalgChaseStart"))  chaseStarted       = tag.getBoolean("GalgChaseStart");
        if (tag.contains("GalgLore"))        loreUnlocked       = tag.getBoolean("GalgLore");
        if (tag.hasUUID("GalgLocked"))       lockedPlayerUUID   = tag.getUUID("GalgLocked");
        if (tag.hasUUID("GalgChased"))       chasedPlayerUUID   = tag.getUUID("GalgChased");
    }

    // =========================================================================
    // TICK
    // =========================================================================

    @Override
    public void tick() {
        super.tick();

        // The client only mirrors the synced state for the animation controller. All behaviour
        // below runs on the server.
        if (level().isClientSide()) {
            // Client: mirror the synced entity data into currentState.
            int syncedState = entityData.get(DATA_STATE);
            if (currentState != syncedState) {
                currentState = syncedState;
            }
            return;
        }

        // After discard() has been requested, no more of the tick runs.
        if (isDespawning) return;

        // Peaceful — despawn immediately, nothing happens
        if (level().getDifficulty() == Difficulty.PEACEFUL) {
            despawn();
            return;
        }

        // Immunity immediately after spawning — no effects, no checks
        if (spawnImmunity > 0) {
            // While immunity remains, the whole server tick below is skipped: no sounds, no
            // facing, no phase logic.
            spawnImmunity--;
            return;
        }

        // Presence sound — plays the entire time Galgalim is alive in any state
        if (!isDespawning) {
            // Every 30 ticks a very quiet presence sound plays at the position of each Overworld
            // player, wherever they are, in every phase.
            presenceSoundTimer++;
            if (presenceSoundTimer >= PRESENCE_SOUND_INTERVAL) {
                presenceSoundTimer = 0;
                if (level() instanceof ServerLevel serverLevel
                        && serverLevel.getServer() != null) {
                    for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                        if (sp.level().dimension() != Level.OVERWORLD) continue;
                        serverLevel.playSound(null,
                                sp.getX(), sp.getY(), sp.getZ(),
                                ModSounds.GALGALIM_PRESENCE.get(),
                                SoundSource.HOSTILE, 0.01f, 1.0f);
                    }
                }
            }
        }

        // Rotate body to match state-appropriate target every tick
        if (currentState == STATE_CHASE) {
            // The body turns to the chased player in CHASE, to the locked player in both SEEN
            // states, and to the nearest valid player in IDLE. It does not turn during TRANSITION
            // or REVEAL.
            ServerPlayer chased = getServerPlayer(chasedPlayerUUID);
            if (chased != null) facePlayer(chased);
        } else if (currentState == STATE_SEEN || currentState == STATE_SEEN_LOOP) {
            ServerPlayer locked = getServerPlayer(lockedPlayerUUID);
            if (locked != null) facePlayer(locked);
        } else if (currentState == STATE_IDLE) {
            Player nearest = findNearestValidPlayer(LOOK_RANGE);
            if (nearest != null) facePlayer(nearest);
        }

        // Check if death has occurred during chase — stop music and play kill sound immediately
        if (currentState == STATE_CHASE) tickDeathMonitor();

        // The death monitor runs just before this switch during a chase, so a dead or disconnected
        // target ends the encounter before tickChase can pick someone else.
        switch (currentState) {
            case STATE_IDLE       -> tickIdle();
            case STATE_SEEN,
                    STATE_SEEN_LOOP -> tickSeen();
            case STATE_TRANSITION -> tickTransition();
            case STATE_REVEAL     -> tickReveal();
            case STATE_CHASE      -> tickChase();
        }
    }

    // Monitors the chased player for death and immediately stops music + plays kill sound.
    // Called every tick while in chase state.
    private void tickDeathMonitor() {
        // No target yet means nothing to check. This includes a chase that has not found a player.
        if (chasedPlayerUUID == null) return;
        // getServerPlayer returns null for a player who has gone offline, so a disconnect takes
        // the same teardown path as a death, except that no kill sound is played.
        ServerPlayer chased = getServerPlayer(chasedPlayerUUID);
        // Player is dead or disconnected
        if (chased == null || !chased.isAlive()) {
            // Stop packets go to Overworld players within AUDIO_RANGE before the kill sound, so
            // the sound does not get cut off by them.
            stopAllAudioGlobal();
            // Play kill sound to all audio-range players immediately
            if (chased != null) {
                for (ServerPlayer sp : getPlayersInAudioRange()) {
                    sp.level().playSound(null,
                            sp.getX(), sp.getY(), sp.getZ(),
                            ModSounds.GALGALIM_KILL.get(),
                            SoundSource.HOSTILE, 5.0f, 1.0f);
                }
            }
            // despawn() stops audio again because the state is CHASE. That only sends a second
            // round of stop packets before the entity is discarded.
            despawn();
        }
    }

    /**
     * Converts the horizontal offset into Minecraft yaw, where 0 faces +Z. For example, a target
     * straight at +Z gives atan2 = 90° and yaw 0, and a target at +X gives yaw -90.
     */
    private void facePlayer(Entity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        // The previous-tick rotations are set too, so clients snap to the new facing instead of
        // interpolating a sweep across it.
        yRotO     = yaw;
        yBodyRot  = yaw;
        yBodyRotO = yaw;
        setYHeadRot(yaw);
    }

    // =========================================================================
    // IDLE STATE
    // =========================================================================

    private void tickIdle() {
        // Once a player is locked, IDLE waits. In practice tickSeen clears the lock at the same
        // moment it returns to IDLE.
        if (lockedPlayerUUID != null) return;
        // This list already excludes dead, creative and spectator players. The first one in it
        // whose view ray hits the hitbox is locked, not the nearest.
        List<Player> players = getPlayersInRange(LOOK_RANGE);
        for (Player player : players) {
            if (isPlayerLookingAtHitbox(player)) {
                lockedPlayerUUID = player.getUUID();
                // Timers and the pulse set are reset so every SEEN phase starts at zero.
                seenTimer = 0; seenAnimPlayed = false; seenAnimTimer = 0;
                darknessPulsesDone.clear();
                setEntityState(STATE_SEEN);
                // The lore unlock is tied to the first player to see this entity and never
                // repeats, even across reloads.
                if (!loreUnlocked && player instanceof ServerPlayer sp) {
                    loreUnlocked = true;
                    LoreBookEvents.unlock(sp, "galgalim");
                }
                return;
            }
        }
    }

    // =========================================================================
    // SEEN STATE
    // =========================================================================

    private void tickSeen() {
        // The lock is looked up by UUID each tick, so a player who relogs keeps it as long as they
        // are back in this level.
        ServerPlayer locked = getServerPlayer(lockedPlayerUUID);
        // If the locked player leaves, changes dimension, dies or switches to creative or
        // spectator, everything returns to IDLE with fresh timers.
        if (locked == null || locked.level() != level() || !locked.isAlive()
                || locked.isCreative() || locked.isSpectator()) {
            lockedPlayerUUID = null; seenTimer = 0; seenAnimPlayed = false; seenAnimTimer = 0;
            darknessPulsesDone.clear(); setEntityState(STATE_IDLE);
            return;
        }

        // Both timers start at zero in tickIdle, so they move together. seenAnimTimer only decides
        // when to switch to SEEN_LOOP.
        seenTimer++; seenAnimTimer++;

        // Tick 40 switches the synced state to SEEN_LOOP. This method handles both states, so the
        // other timers keep counting as before.
        if (!seenAnimPlayed && seenAnimTimer >= SEEN_ANIM_PLAY_TICKS) {
            seenAnimPlayed = true; setEntityState(STATE_SEEN_LOOP);
        }

        // The view is snapped to the entity every tick. The 20-tick effects are reapplied every
        // tick, so they last the whole phase and wear off about a second after it ends.
        forceLookAtMe(locked);
        // Dig slowdown amplifier 5 is level VI mining fatigue. Hunger is level I.
        locked.addEffect(new MobEffectInstance(MobEffects.HUNGER,        20, 0, false, false));
        locked.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN,  20, 5, false, false));

        // Three one-time darkness pulses of growing length: 20 ticks at 2 seconds, 40 ticks at 6
        // seconds and 100 ticks at 10 seconds into the phase.
        if (seenTimer >= DARKNESS_TICK_2S && !darknessPulsesDone.contains(DARKNESS_TICK_2S)) {
            darknessPulsesDone.add(DARKNESS_TICK_2S);
            locked.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20,  0, false, false));
        }
        if (seenTimer >= DARKNESS_TICK_6S && !darknessPulsesDone.contains(DARKNESS_TICK_6S)) {
            darknessPulsesDone.add(DARKNESS_TICK_6S);
            locked.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40,  0, false, false));
        }
        if (seenTimer >= DARKNESS_TICK_10S && !darknessPulsesDone.contains(DARKNESS_TICK_10S)) {
            darknessPulsesDone.add(DARKNESS_TICK_10S);
            locked.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false));
        }

        // At 300 ticks the phase ends. seenTimer is not reset, and tickSeen is not called again
        // once the state is TRANSITION.
        if (seenTimer >= SEEN_TOTAL_TICKS) beginTransition();
    }

    // =========================================================================
    // FORCE LOOK
    // The aim point is 20 blocks above his feet, the top of his hitbox,
    // so looking at Galgalim means looking upward.
    // =========================================================================

    private void forceLookAtMe(ServerPlayer sp) {
        // Hard-snap look used during SEEN and REVEAL — prevents the player from looking away.
        double targetY = this.getY() + 20.0;
        // The offsets run from the player to the top of the hitbox, 20 blocks above the entity's
        // feet.
        double dx = this.getX() - sp.getX();
        double dy = targetY    - sp.getEyeY();
        double dz = this.getZ() - sp.getZ();
        // The horizontal distance feeds the pitch. When the player stands exactly inside the
        // column, atan2 gives ±90° pitch, and the yaw falls back to atan2(0,0) = 0, giving -90.
        double distH = Math.sqrt(dx * dx + dz * dz);
        float yaw   = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Minecraft pitch is negative when looking up. For example, an eye 10 blocks below the aim
        // point and 10 blocks away horizontally gives atan2(10,10) = 45°, so the pitch is -45.
        float pitch = (float)(-Math.toDegrees(Math.atan2(dy, distH)));
        // Teleporting to the player's current position with the new angles changes only the view
        // on the client.
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), yaw, pitch);
        // Amplifier 4 is Resistance V, reapplied for 20 ticks on every forced look, so the held
        // player is covered for as long as the forced look goes on.
        sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20, 4, false, false));
    }

    /**
     * Teleports the player's view 15% of the remaining angle toward the top of the hitbox. In
     * tickChase it runs once every CHASE_FORCE_LOOK_INTERVAL ticks, so each call is a single nudge
     * rather than a steady pull.
     */
    private void softForceLookAtMe(ServerPlayer sp) {
        // Eases the player's view part of the way toward Galgalim.
        double targetY = this.getY() + 20.0;
        double dx = this.getX() - sp.getX();
        double dy = targetY    - sp.getEyeY();
        double dz = this.getZ() - sp.getZ();
        double distH = Math.sqrt(dx * dx + dz * dz);
        float targetYaw   = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float targetPitch = (float)(-Math.toDegrees(Math.atan2(dy, distH)));
        // Yaw and pitch are read from the server's copy of the player's rotation.
        float cy = sp.getYRot();
        float cp = sp.getXRot();
        // Shortest-path yaw correction (handles 350° vs 10° wrap properly)
        float dyaw = targetYaw - cy;
        while (dyaw >  180f) dyaw -= 360f;
        while (dyaw < -180f) dyaw += 360f;
        // Pitch stays within -90 to 90, so unlike yaw it needs no wrap.
        float dp   = targetPitch - cp;
        // For example, from yaw 350 toward target 10, dyaw is -340, which wraps to +20, so the new
        // yaw is 353.
        float ny = cy + dyaw * 0.15f;  // 15% of the remaining turn
        float np = cp + dp   * 0.15f;
        // As in forceLookAtMe, only the view angles change, not the position.
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), ny, np);
    }

    /**
     * Called once, from tickSeen at 300 ticks. Navigation is stopped and the pulse set cleared so
     * nothing from SEEN carries into the later phases.
     */
    private void beginTransition() {
        transitionStarted = true;
        setEntityState(STATE_TRANSITION);
        getNavigation().stop();
        darknessPulsesDone.clear();
    }

    // =========================================================================
    // TRANSITION STATE
    // =========================================================================

    private void tickTransition() {
        // Counting starts at 1 on the first transition tick, so the equality checks below each
        // match exactly one tick.
        transitionTimer++;

        // Stop audio once, immediately — before anything else
        if (transitionTimer == 1) {
            // All sound stops for every Overworld player at any distance. This differs from the
            // range-limited version used at kill and despawn.
            stopAllAudioUnlimited();
            setEntityInvisible(true);
        }

        // Spawn a random farm animal at tick 20
        if (transitionTimer == TRANSITION_ANIMAL_TICK && !animalSpawned) {
            // The animalSpawned flag is saved, so a reload landing exactly on tick 20 does not
            // spawn a second animal.
            animalSpawned = true;
            spawnRandomAnimal();
        }

        // From tick 120 on, beginReveal runs. Its own guard makes any repeated calls do nothing.
        if (transitionTimer >= TRANSITION_WAIT_TICKS) beginReveal();
    }

    // Stops audio for all Overworld players currently within AUDIO_RANGE of this entity.
    private void stopAllAudioGlobal() {
        // Sends a stop-all sound packet to Overworld players within a 100-block sphere, measured
        // from the entity's feet in three dimensions.
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getServer() == null) return;
        // The squared range is compared with the squared offset, avoiding a square root: 100² =
        // 10000.
        double rangeSq = AUDIO_RANGE * AUDIO_RANGE;
        for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
            if (sp.level().dimension() != Level.OVERWORLD) continue;
            double dx = sp.getX() - getX();
            double dy = sp.getY() - getY();
            double dz = sp.getZ() - getZ();
            if (dx*dx + dy*dy + dz*dz <= rangeSq) {
                // ClientboundStopSoundPacket with null source and null sound = stop everything
                sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
            }
        }
        // Set only after the loop has run; the early returns above leave it unchanged.
        musicStopped = true;
    }

    /**
     * Like stopAllAudioGlobal, but without the distance test.
     */
    private void stopAllAudioUnlimited() {
        // Used in TRANSITION — stops sound for all Overworld players regardless of distance
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getServer() == null) return;
        for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
            if (sp.level().dimension() != Level.OVERWORLD) continue;
            sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
        }
        musicStopped = true;
    }

    private void stopAllAudio() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getServer() == null) return;
        for (Player p : getPlayersInRange(LOOK_RANGE)) {
            if (p instanceof ServerPlayer sp)
                sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
        }
        musicStopped = true;
    }

    /**
     * Spawns one cow, sheep, pig or chicken, each with a 1-in-4 chance, at the entity's feet with
     * a random body yaw.
     */
    private void spawnRandomAnimal() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        Animal animal = switch (random.nextInt(4)) {
            case 0 -> EntityType.COW.create(serverLevel);
            case 1 -> EntityType.SHEEP.create(serverLevel);
            case 2 -> EntityType.PIG.create(serverLevel);
            default -> EntityType.CHICKEN.create(serverLevel);
        };

        // Entity creation can return null, and then nothing spawns. animalSpawned stays true, so
        // no retry happens.
        if (animal == null) return;

        animal.moveTo(getX(), getY(), getZ(), random.nextFloat() * 360f, 0f);
        serverLevel.addFreshEntity(animal);
    }

    /**
     * Guarded by revealStarted, which is saved, so the reveal and its setup run once per entity
     * even after a reload.
     */
    private void beginReveal() {
        if (revealStarted) return;
        revealStarted = true;
        revealTimer   = 0;
        screamPlayed  = false; // scream fires on tick 1 of REVEAL, not here

        // The synced state changes before visibility, so clients switch to the reveal animation as
        // the model reappears.
        setEntityState(STATE_REVEAL);
        setEntityInvisible(false); // re-appear

        System.out.println("[Galgalim] beginReveal — becoming visible, scream will play on tick 1");
    }

    // =========================================================================
    // REVEAL STATE
    // Scream plays on tick 1 — force-look begins the same tick.
    // 62 ticks total (~3 seconds). Chase begins immediately after.
    // =========================================================================

    private void tickReveal() {
        // The first tick after beginReveal brings revealTimer to 1, which is the scream tick.
        revealTimer++;

        // Scream on tick 1, once — then force-look starts immediately
        if (!screamPlayed && revealTimer == 1) {
            screamPlayed = true;
            // Volume 5 at each listener's own position, for Overworld players within the 100-block
            // audio sphere.
            for (ServerPlayer sp : getPlayersInAudioRange()) {
                sp.level().playSound(null,
                        sp.getX(), sp.getY(), sp.getZ(),
                        ModSounds.GALGALIM_SCREAM.get(),
                        SoundSource.HOSTILE, 5.0f, 1.0f);
            }
            System.out.println("[Galgalim] SCREAM played — force-look starts now for 62 ticks");
        }

        // Force all players within 100 blocks to look at him every tick for full 3 seconds
        for (Player p : getPlayersInRange(LOOK_RANGE)) {
            // Every valid player in the look box, not just the one who triggered the encounter, is
            // snapped to the entity on every reveal tick and gets the resistance effect.
            if (p instanceof ServerPlayer sp) {
                forceLookAtMe(sp);
            }
        }

        // After 62 ticks beginChase runs. Its chaseStarted guard keeps later calls from doing
        // anything.
        if (revealTimer >= REVEAL_TICKS) {
            System.out.println("[Galgalim] Reveal done — starting chase");
            beginChase();
        }
    }

    // =========================================================================
    // CHASE STATE
    // =========================================================================

    @Override
    protected void pushEntities() { }

    /**
     * Runs the chase setup once. It resets the chase timers, draws the first chat delay, raises
     * movement speed from 0 so navigation can move it, plays the chase sound and starts a
     * 6000-tick thunderstorm.
     */
    private void beginChase() {
        if (chaseStarted) return;
        chaseStarted       = true;
        chaseTimer         = 0;
        chaseDarknessTimer = 0;
        chatTimer          = 0;
        forceLookTimer     = 0;
        // The first message comes after 20 to 119 ticks.
        nextChatInterval   = rollChatInterval();

        setEntityState(STATE_CHASE);

        // This is the only place the base speed leaves 0. It is not saved, so a chase resumed from
        // NBT keeps the attribute's default.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);

        // Play chase sound to players in audio range and start a storm
        if (level() instanceof ServerLevel serverLevel && serverLevel.getServer() != null) {
            for (ServerPlayer sp : getPlayersInAudioRange()) {
                sp.level().playSound(null,
                        sp.getX(), sp.getY(), sp.getZ(),
                        ModSounds.GALGALIM_CHASE.get(),
                        SoundSource.HOSTILE, 5.0f, 1.0f);
            }
            // Rain and thunder immediately, for 6000 ticks
            serverLevel.setWeatherParameters(0, 6000, true, true);
        }

        // Picks a target straight away, so the chase goal's canUse can pass on the first chase
        // tick instead of waiting for the 20-tick retarget.
        updateChaseTarget();
    }

    /**
     * Runs one chase tick: it retargets, applies effects, darkness, view nudges, chat and a faster
     * day clock, then paths and breaks blocks toward the target, kills anyone in reach, and ends
     * the chase after CHASE_TICKS.
     */
    private void tickChase() {
        // All counters advance before any check, so the first chase tick sees chaseTimer equal to
        // 1.
        chaseTimer++;
        chaseDarknessTimer++;
        chatTimer++;
        forceLookTimer++;

        // Peaceful despawns immediately
        if (level().getDifficulty() == Difficulty.PEACEFUL) {
            despawn();
            return;
        }

        // Retargets every 20 ticks, on chase ticks 20, 40 and so on. beginChase already chose the
        // first target.
        if (chaseTimer % 20 == 0) updateChaseTarget();
        // With no target at all, the chase only waits out its 720 ticks and then despawns.
        if (chasedPlayerUUID == null) {
            if (chaseTimer >= CHASE_TICKS) despawn();
            return;
        }

        // Applied every tick with 40-tick durations, so the effects stay on continuously during
        // the chase.
        applyChaseEffects();

        // Every 40 ticks a 20-tick darkness pulse is given, so darkness covers about half of the
        // chase.
        if (chaseDarknessTimer >= CHASE_DARKNESS_INTERVAL) {
            chaseDarknessTimer = 0;
            applyChaseDarkness();
        }

        // A single 15% view nudge every 100 ticks, toward the entity.
        if (forceLookTimer >= CHASE_FORCE_LOOK_INTERVAL) {
            forceLookTimer = 0;
            ServerPlayer chased = getServerPlayer(chasedPlayerUUID);
            if (chased != null)
                    softForceLookAtMe(chased);
        }

        // When a message is sent, the timer resets and a fresh random delay is drawn.
        if (chatTimer >= nextChatInterval) {
            chatTimer = 0; nextChatInterval = rollChatInterval();
            sendCorruptedMessage();
        }

        // Speeds up the day clock while the chase goes on, even while no player is in reach.
        tickTimeCycle();

        // Looked up again, because the death monitor and retarget above may have changed the
        // situation this tick.
        ServerPlayer chased = getServerPlayer(chasedPlayerUUID);
        // Only a valid chased player is faced, pathed to and checked for kill range. A creative or
        // spectator target is skipped until the next retarget.
        if (chased != null && chased.isAlive() && !chased.isCreative() && !chased.isSpectator()) {
            facePlayer(chased);

            // Repath toward the chased player every tick
            getNavigation().moveTo(chased.getX(), chased.getY(), chased.getZ(), 1.0);

            // Only break/stuck-detect when config allows it
            if (Config.ENABLE_BLOCK_BREAKING.get()) {
                // Both stuck detection and block breaking run here every tick, on top of the chase
                // goal's own stuck handling.
                tickStuckDetection();
                tickBlockBreaking();
            }

            // Server-side kill range — instant kill
            if (distanceTo(chased) <= KILL_RANGE) {
                // A kill ends this tick at once, so the area check below and the final timer check
                // are skipped.
                killPlayer(chased);
                return;
            }
        }

        // Also check all nearby players for contact (covers non-chased players too)
        for (Player p : getPlayersInRange(2.0)) {
            // The check covers a 2-block margin around the full 1×20 hitbox, so it catches players
            // at any height along the body, and the first one found is killed.
            if (p instanceof ServerPlayer sp && !sp.isCreative() && !sp.isSpectator() && sp.isAlive()) {
                killPlayer(sp);
                return;
            }
        }

        // This is reached even while a target is being chased, so the 720-tick limit always holds
        // unless a kill or despawn came first.
        if (chaseTimer >= CHASE_TICKS) despawn();
    }

    /**
     * Keeps the current target while it is valid, and clears it only when the player is online in
     * another dimension. Otherwise it takes the nearest valid player in the 128-block box, and if
     * there is none, the old UUID stays.
     */
    private void updateChaseTarget() {
        // Keep the current target while it is still valid
        if (chasedPlayerUUID != null) {
            // An offline player gives null here. The UUID is then kept, and the death monitor
            // despawns the entity on the next tick.
            ServerPlayer current = getServerPlayer(chasedPlayerUUID);
            if (current != null && current.level() == level() && current.isAlive()
                    && !current.isCreative() && !current.isSpectator()) {
                setTarget(current);
                return;
            }
            // A player in another dimension is dropped, so the nearest-player search below can
            // replace them.
            if (current != null && current.level() != level()) {
                chasedPlayerUUID = null;
                setTarget(null);
            }
        }

        // Otherwise pick the nearest valid player within 128 blocks
        Player nearest = findNearestValidPlayer(128.0);
        // Only a ServerPlayer can become the target. On the server every player found here is one.
        if (nearest instanceof ServerPlayer sp) {
            chasedPlayerUUID = sp.getUUID();
            setTarget(sp);
        }
    }

    /**
     * Applies level VI mining fatigue and weakness, unluck and hunger for 40 ticks to every valid
     * player in the look box, not only the chased one.
     */
    private void applyChaseEffects() {
        for (Player p : getPlayersInRange(LOOK_RANGE)) {
            if (p.isCreative() || p.isSpectator()) continue;
            p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 5, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,     40, 5, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.UNLUCK,       40, 5, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.HUNGER,       40, 0, false, false));
        }
    }

    /**
     * Darkness for every valid player in the look box, run every CHASE_DARKNESS_INTERVAL ticks.
     */
    private void applyChaseDarkness() {
        for (Player p : getPlayersInRange(LOOK_RANGE)) {
            if (p.isCreative() || p.isSpectator()) continue;
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20, 0, false, false));
        }
    }

    /**
     * nextInt(100) gives 0 to 99, so with the offset of 20 the result is 20 to 119 ticks.
     */
    private int rollChatInterval() {
        return CHAT_MIN_INTERVAL + random.nextInt(CHAT_MAX_INTERVAL - CHAT_MIN_INTERVAL);
    }

    /**
     * Every online player in every dimension gets one randomly chosen line as a system message,
     * with a formatting code in front.
     */
    private void sendCorruptedMessage() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getServer() == null) return;
        // Each line has an equal chance, and repeats are allowed.
        String msg = CORRUPTED_MESSAGES[random.nextInt(CORRUPTED_MESSAGES.length)];
        for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers())
            sp.sendSystemMessage(Component.literal("§k" + msg));
    }

    /**
     * Adds 50 to the day time on every fifth chase tick, which is 10 extra time units per tick.
     * Over a full 720-tick chase that is 144 calls, adding 7200 to the day time.
     */
    private void tickTimeCycle() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (chaseTimer % 5 != 0) return; // runs every 5 ticks for smooth visuals, not every tick
        // The day time grows without limit, so the clock advances through the day rather than
        // wrapping back to a fixed time.
        long current = serverLevel.getDayTime();
        serverLevel.setDayTime(current + 50);
    }

    // =========================================================================
    // KILL
    // =========================================================================

    private void killPlayer(ServerPlayer sp) {
        // Returns at once if the entity is already being removed.
        if (isDespawning) return; // already killing

        // Stop music immediately for nearby players
        stopAllAudioGlobal();

        // Uses the custom damage type when on a server level, and falls back to the generic magic
        // source otherwise.
        DamageSource killSource = level() instanceof ServerLevel serverLevel
                ? ModDamageTypes.galgalimKill(serverLevel, this)
                : level().damageSources().magic();

        // Strip protection, drop health to 1 and hit for 1 damage;
        // force death if the player survives the hit
        sp.invulnerableTime = 0;
        // With absorption and every effect stripped, the held-look resistance is gone too. With
        // the player at 1 health, a 1-damage hit is normally fatal.
        sp.setAbsorptionAmount(0);
        sp.removeAllEffects();
        sp.setHealth(1.0f);
        // The hurt call goes through normal damage handling, so armour, invulnerability or event
        // handlers may still stop it. The check after it covers that case.
        sp.hurt(killSource, 1.0f);
        // A player who survived the hit is killed directly, with health set to 0 and die() called
        // using the same source.
        if (sp.isAlive()) {
            sp.setHealth(0.0f);
            sp.die(killSource);
        }

        // Play kill sound 5 ticks after death so it doesn't overlap the death sound,
        // and despawn once this tick is over using the server task queue
        if (level() instanceof ServerLevel serverLevel) {
            // The kill sound runs from the scheduler 5 ticks after the kill, even if the entity is
            // gone by then.
            StructurePlacementScheduler.schedule(5,
                    () -> {
                        // Kill sound — played to all audio-range players after death
                        for (ServerPlayer p : getPlayersInAudioRange()) {
                            // Runs 5 ticks later through the scheduler and plays at each
                            // listener's own position, measured from this entity.
                            serverLevel.playSound(null,
                                    p.getX(), p.getY(), p.getZ(),
                                    ModSounds.GALGALIM_KILL.get(),
                                    SoundSource.HOSTILE, 5.0f, 1.0f);
                        }
                    }
            );
            // The server runs queued tasks once the tick is over, so he is gone before the death
            // monitor could play the kill sound a second time. This is a no-op when he is already
            // gone.
            serverLevel.getServer().tell(new net.minecraft.server.TickTask(
                    serverLevel.getServer().getTickCount() + 6,
                    () -> {
                        // Runs 6 ticks after the kill. The alive and removed checks skip it when
                        // despawn or discard already ran in between.
                        if (this.isAlive() && !this.isRemoved()) {
                            isDespawning = true;
                            discard();
                        }
                    }
            ));
        }
    }

    // =========================================================================
    // STUCK DETECTION + BLOCK BREAKING
    // =========================================================================

    private void tickStuckDetection() {
        // Works one step behind: the first call only records a baseline, and every later call
        // compares against the previous tick.
        Vec3 pos = position();
        if (lastPosition == null) { lastPosition = pos; return; }
        double movedSq = pos.distanceToSqr(lastPosition);
        lastPosition = pos;

        // Ten ticks in a row of moving less than 0.05 blocks break the blocks ahead. The counter
        // then resets, so a wall that stays put is attacked again every 10 stuck ticks.
        if (movedSq < STUCK_THRESHOLD_SQ) {
            stuckTicks++;
            if (stuckTicks >= STUCK_THRESHOLD) {
                stuckTicks = 0;
                breakBlocksForward();
            }
        } else {
            stuckTicks = 0;
        }
    }

    /**
     * Clears a corridor toward the chased player every tick, with no need to be stuck first.
     */
    private void tickBlockBreaking() {
        if (!Config.ENABLE_BLOCK_BREAKING.get()) return;
        ServerPlayer target = getServerPlayer(chasedPlayerUUID);
        if (target == null) return;

        Vec3 from = position();
        Vec3 to   = target.position();
        // The direction is normalised in 3D, so height difference shortens the horizontal reach.
        // For example, a target 3 blocks away and 4 above gives horizontal components of 0.6, so
        // the furthest step lands 2.4 blocks out.
        Vec3 dir  = to.subtract(from).normalize();

        // Perpendicular — 90° in XZ plane
        Vec3 perp = new Vec3(-dir.z, 0, dir.x).normalize();

        // Takes the block row at the entity's feet, so the corridor covers that row and the three
        // above it.
        int feetY = getBlockY();

        // 8 steps forward at 0.5 spacing, centre + left + right, 4 blocks tall each
        for (double step = 0.5; step <= 4.0; step += 0.5) {
            // The centre line plus half a block to each side, across 8 steps and 4 heights, makes
            // 96 checks per tick. Many of them land in the same block.
            for (double lat : new double[]{ 0.0, 0.5, -0.5 }) {
                double cx = from.x + dir.x * step + perp.x * lat;
                double cz = from.z + dir.z * step + perp.z * lat;
                // Math.floor, not a cast, so negative coordinates map to the right block column.
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos pos = new BlockPos(
                            (int) Math.floor(cx),
                            feetY + dy,
                            (int) Math.floor(cz));
                    tryBreakBlock(pos);
                }
            }
        }
    }

    /**
     * Package-private so the chase goal can call it when stuck. It breaks up to 12 blocks: three
     * steps along the facing direction, four blocks tall.
     */
    void breakBlocksForward() {
        if (!Config.ENABLE_BLOCK_BREAKING.get()) return;
        // The forward vector comes from the entity's rotation, which facePlayer keeps pointed at
        // the target.
        Vec3 forward = getForward();
        int feetY = getBlockY();
        for (int step = 1; step <= 3; step++) {
            for (int dy = 0; dy <= 3; dy++) {
                // Casting truncates the offset toward zero. For example, a diagonal facing of
                // (0.7, 0.7) gives offsets (0,0), (1,1) and (2,2) for steps 1 to 3, so the first
                // step lands in the entity's own column.
                BlockPos pos = new BlockPos(
                        getBlockX() + (int)(forward.x * step),
                        feetY + dy,
                        getBlockZ() + (int)(forward.z * step));
                tryBreakBlock(pos);
            }
        }
    }

    /**
     * Breaks a single block unless it is air, liquid, one of the cobblestone types the bridge goal
     * uses, unbreakable or too hard.
     */
    private void tryBreakBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        // Air and fluids are skipped so that water the bridge goal depends on is never removed.
        if (state.isAir() || state.liquid()) return;

        // Never break cobblestone — it is the bridge he walks on
        if (state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.MOSSY_COBBLESTONE)
                || state.is(Blocks.COBBLED_DEEPSLATE)) return;

        // The destroy speed here is the block's hardness at that position: -1 for unbreakable
        // blocks, 50 for the hardest normal ones.
        float h = state.getDestroySpeed(level(), pos);
        // For example, hardness 1.5 is broken, while 50 or -1 is left alone.
        if (h < 0 || h >= MAX_BREAK_HARDNESS) return;

        // false = no item drop
        level().destroyBlock(pos, false);
    }

    // =========================================================================
    // UTILITY
    // =========================================================================

    private void despawn() {
        // Guarded by the flag, so several teardown paths in one tick remove the entity and stop
        // audio only once.
        if (isDespawning) return;
        isDespawning = true;
        // Stop audio for nearby players if we're despawning mid-encounter
        if (currentState == STATE_CHASE || currentState == STATE_REVEAL
                || currentState == STATE_TRANSITION) {
            // Audio is only stopped in the later phases. Despawning in IDLE or SEEN leaves the
            // opening music playing.
            stopAllAudioGlobal();
        }
        // discard() removes the entity without running death handling.
        discard();
    }

    /**
     * A ray-box test from the player's eyes, plus a block-occlusion test along the same ray up to
     * the hit point.
     */
    private boolean isPlayerLookingAtHitbox(Player player) {
        // Distance is measured between entity positions, so it is counted from the feet of this
        // column.
        if (player.distanceTo(this) > LOOK_RANGE) return false;
        if (player.isCreative() || player.isSpectator()) return false;

        Vec3 eyePos  = player.getEyePosition(1.0f);
        Vec3 lookVec = player.getViewVector(1.0f);
        // The ray is 100 blocks long from the eyes. A hitbox that is inside the distance check but
        // past the ray's end is not counted.
        Vec3 endPos  = eyePos.add(lookVec.scale(LOOK_RANGE));

        // Ray-box intersection of the view ray with the hitbox
        AABB entityBox = getBoundingBox();
        // clip gives the first point where the ray enters the box, or nothing when it misses.
        java.util.Optional<Vec3> hit = entityBox.clip(eyePos, endPos);
        if (hit.isEmpty()) return false;

        // Occlusion check: is any solid block closer than the hit point?
        net.minecraft.world.phys.BlockHitResult blockHit = level().clip(
                new net.minecraft.world.level.ClipContext(
                        eyePos,
                        hit.get(),   // clip only up to where we hit Galgalim
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE,
                        player));

        // When no block is in the way, the block clip ends at the hit point itself, so both
        // distances are equal and the glance counts.
        double distToEntity = eyePos.distanceTo(hit.get());
        double distToBlock  = eyePos.distanceTo(blockHit.getLocation());
        // A half-block tolerance: a hitbox hit at 30.0 with a block face at 29.6 still counts as
        // seen, because 29.6 >= 29.5.
        return distToBlock >= distToEntity - 0.5;
    }

    /**
     * Returns Overworld players within a 100-block sphere of the entity's feet. It gives an empty
     * list off the server, and the result is what every scream, chase and kill sound is played to.
     */
    private List<ServerPlayer> getPlayersInAudioRange() {
        List<ServerPlayer> result = new ArrayList<>();
        if (!(level() instanceof ServerLevel serverLevel)) return result;
        if (serverLevel.getServer() == null) return result;
        double rangeSq = AUDIO_RANGE * AUDIO_RANGE;
        for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
            // Audio is Overworld-only — players outside don't hear Galgalim's sounds
            if (sp.level().dimension() != Level.OVERWORLD) continue;
            double dx = sp.getX() - getX();
            double dy = sp.getY() - getY();
            double dz = sp.getZ() - getZ();
            if (dx*dx + dy*dy + dz*dz <= rangeSq) result.add(sp);
        }
        return result;
    }

    /**
     * Works with a box, not a sphere: the 1×20 hitbox grown by range on every side. For range 100
     * that is 201×220×201 blocks. Only players in this level that are alive and in neither
     * creative nor spectator mode are returned.
     */
    private List<Player> getPlayersInRange(double range) {
        return level().getEntitiesOfClass(
                Player.class,
                getBoundingBox().inflate(range),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
    }

    /**
     * Uses squared distance from the entity's position. On a tie the earlier player in the list is
     * kept, and an empty list returns null.
     */
    @Nullable
    private Player findNearestValidPlayer(double range) {
        List<Player> players = getPlayersInRange(range);
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * The lookup goes by UUID through the server's player list, covering all dimensions, and gives
     * null for offline players. Callers that need the same level check it themselves.
     */
    @Nullable
    private ServerPlayer getServerPlayer(@Nullable UUID uuid) {
        if (uuid == null) return null;
        if (level().getServer() == null) return null;
        return level().getServer().getPlayerList().getPlayer(uuid);
    }

    // =========================================================================
    // GECKOLIB
    // =========================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The controller blends over 5 ticks between animations whenever the state changes.
        AnimationController<GalgalimEntity> controller =
                new AnimationController<>(this, "galgalim_controller", 5, this::animController);
        // Sound keyframes in the animation files are handled by an empty handler, so they produce
        // no sound.
        controller.setSoundKeyframeHandler(event -> { });
        registrar.add(controller);
    }

    /**
     * Chooses the animation for each frame from the synced state, so clients follow the server
     * without any extra data.
     */
    private PlayState animController(software.bernie.geckolib.animation.AnimationState<GalgalimEntity> state) {
        AnimationController<GalgalimEntity> controller = state.getController();
        // Reads the synced value instead of currentState, so it does not depend on when the client
        // mirror last ran.
        int stateId = entityData.get(DATA_STATE);

        RawAnimation animation = switch (stateId) {
            case STATE_IDLE       -> ANIM_IDLE;
            case STATE_SEEN       -> ANIM_SEEN;
            case STATE_SEEN_LOOP  -> ANIM_SEEN_LOOP;
            // The transition reuses the seen loop, since the entity is invisible for that phase.
            case STATE_TRANSITION -> ANIM_SEEN_LOOP;
            case STATE_REVEAL     -> ANIM_REVEAL;
            case STATE_CHASE      -> ANIM_CHASE;
            // Any unknown id, such as one from changed save data, falls back to the idle
            // animation.
            default               -> ANIM_IDLE;
        };

        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // =========================================================================
    // COBBLESTONE BRIDGE GOAL
    //
    // Fires whenever Galgalim is in or near a fluid (water/lava).
    // Every PLACE_INTERVAL ticks, places a 6×6 platform of cobblestone
    // around his current XZ — always at the fluid surface Y, not his Y.
    //
    // If he is below the fluid surface, he is teleported up onto the platform.
    // A second platform is placed 2 blocks toward his target.
    // Highest priority so it fires before chase pathing.
    // =========================================================================

    static class GalgalimCobbleBridgeGoal extends Goal {

        /**
         * The goal works on its owner's private fields and helpers directly, which is allowed
         * since it is a nested class.
         */
        private final GalgalimEntity entity;
        /**
         * Incremented on every active goal tick. Platforms go down on every fourth one.
         */
        private int placeTimer = 0;
        private static final int PLACE_INTERVAL = 4; // ticks between placements

        // Platform extent around the entity centre
        private static final int PLATFORM_MIN =  -2;
        /**
         * Offsets from PLATFORM_MIN to PLATFORM_MAX make 6 columns per axis, from -2 to +3, so
         * each platform sits one block off-centre toward positive X and Z.
         */
        private static final int PLATFORM_MAX =  3;

        GalgalimCobbleBridgeGoal(GalgalimEntity entity) {
            this.entity = entity;
        }

        /**
         * This check does not look at the phase, so the goal runs in every state, idle included,
         * and can lift or bridge the entity before any chase starts.
         */
        @Override
        public boolean canUse() {
            return isInOrNearFluid();
        }

        @Override
        public boolean canContinueToUse() {
            return isInOrNearFluid();
        }

        // Scan ±2 sideways, from 2 below to 20 above his feet, for water or lava.
        private boolean isInOrNearFluid() {
            // Checks a 5×23×5 block volume, 575 block reads, each time canUse or canContinueToUse
            // is called.
            BlockPos feet = entity.blockPosition();
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 20; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        // A block's state is checked against the water and lava blocks, which
                        // covers both source and flowing blocks.
                        BlockState state = entity.level().getBlockState(feet.offset(dx, dy, dz));
                        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) return true;
                    }
                }
            }
            return false;
        }

        // Scan downward from 25 above to 5 below his feet for the first fluid
        // surface (fluid block with air or a non-solid, non-fluid block above it).
        private int findFluidSurfaceY() {
            // Only the entity's own column is scanned. tick() repeats the same scan over
            // neighbouring columns when this finds nothing.
            int x = entity.getBlockX();
            int z = entity.getBlockZ();
            int startY = entity.getBlockY();
            // A surface is a water or lava block whose block above is neither fluid nor solid. It
            // checks 31 heights and returns Integer.MIN_VALUE when none is found.
            for (int y = startY + 25; y >= startY - 5; y--) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState here  = entity.level().getBlockState(pos);
                BlockState above = entity.level().getBlockState(pos.above());
                boolean isFluid    = here.is(Blocks.WATER) || here.is(Blocks.LAVA);
                // Any non-fluid, non-solid block above counts as open, not only air.
                boolean aboveIsAir = above.isAir() || (!above.is(Blocks.WATER) && !above.is(Blocks.LAVA) && !above.isSolid());
                // Scanning from the top down, the highest surface wins. For example, with feet at
                // y=60 and the top water at 62 under air, the scan returns 62.
                if (isFluid && aboveIsAir) return y;
            }
            // The sentinel tells tick() to try the wider search.
            return Integer.MIN_VALUE;
        }

        @Override
        public void tick() {
            // The counter resets only on a placement, and it is a field, so the four-tick rhythm
            // carries across goal restarts.
            placeTimer++;
            if (placeTimer < PLACE_INTERVAL) return;
            placeTimer = 0;

            // Taken before any teleport. A lift only changes Y, so the platform is still centred
            // on the same column.
            int ax = entity.getBlockX();
            int az = entity.getBlockZ();

            // Find the fluid surface so cobblestone sits flush with it.
            // findFluidSurfaceY scans from 25 above to 5 below his feet.
            int surfaceY = findFluidSurfaceY();

            // If no surface found in his own column, scan the neighbouring columns.
            if (surfaceY == Integer.MIN_VALUE) {
                // Scan 5 columns wide from entity X/Z to catch water to the side
                for (int dx = -2; dx <= 2 && surfaceY == Integer.MIN_VALUE; dx++) {
                    // The loop conditions stop both outer loops at the first column with a
                    // surface, trying dx from -2 and then dz from -2.
                    for (int dz = -2; dz <= 2 && surfaceY == Integer.MIN_VALUE; dz++) {
                        int x = ax + dx, z = az + dz;
                        int startY = entity.getBlockY();
                        for (int y = startY + 25; y >= startY - 5; y--) {
                            BlockPos pos = new BlockPos(x, y, z);
                            BlockState here  = entity.level().getBlockState(pos);
                            BlockState above = entity.level().getBlockState(pos.above());
                            boolean isFluid    = here.is(Blocks.WATER) || here.is(Blocks.LAVA);
                            boolean aboveIsAir = above.isAir() || (!above.is(Blocks.WATER) && !above.is(Blocks.LAVA) && !above.isSolid());
                            // This is the same surface test as findFluidSurfaceY. The break only
                            // leaves the Y scan, and the loop conditions end the rest.
                            if (isFluid && aboveIsAir) { surfaceY = y; break; }
                        }
                    }
                }
                // No platform is placed this time, and placeTimer is already reset, so the next
                // attempt is four ticks away.
                if (surfaceY == Integer.MIN_VALUE) return; // no water nearby, give up this tick
            }

            // If his feet are below the fluid surface, lift him onto the platform top
            // and send the new position to tracking clients.
            if (entity.getY() < surfaceY) {
                // For example, with the surface at 62 and feet at 58.0, he moves to 63.0, standing
                // on the cobblestone about to be placed at 62.
                entity.teleportTo(entity.getX(), surfaceY + 1.0, entity.getZ());
                if (entity.level() instanceof ServerLevel serverLevel) {
                    // Sends the new position to every client tracking the entity.
                    serverLevel.getChunkSource().broadcastAndSend(
                            entity, new net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket(entity));
                }
            }

            // Bias an extra platform toward his target so he has solid ground
            // in the direction he is travelling.
            int stepX = 0, stepZ = 0;
            // Falls back to the nearest valid player when there is no chase target, so the extra
            // platform also points toward players outside the chase.
            ServerPlayer target = entity.getServerPlayer(entity.chasedPlayerUUID);
            if (target == null) target = entity.findNearestValidPlayerServer(128.0);
            if (target != null) {
                double dx = target.getX() - entity.getX();
                double dz = target.getZ() - entity.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                // A target less than 0.1 blocks away horizontally gives no direction, and then
                // only the centred platform is placed.
                if (len > 0.1) {
                    // Step direction on each axis (-1, 0, or +1)
                    stepX = (int) Math.signum(dx);
                    // signum gives each axis a step of -1, 0 or +1. A diagonal target yields
                    // (1,1).
                    stepZ = (int) Math.signum(dz);
                }
            }

            // Place centred platform
            for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++) {
                for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++) {
                    BlockPos pos = new BlockPos(ax + dx, surfaceY, az + dz);
                    placeCobble(pos);
                }
            }

            // Place forward-biased extension so he always has road ahead
            if (stepX != 0 || stepZ != 0) {
                // The second platform is shifted 2 blocks along the step direction and overlaps
                // the first. For example, with stepX = 1 and stepZ = 0 the two together span X
                // from ax-2 to ax+5.
                int fax = ax + stepX * 2;
                int faz = az + stepZ * 2;
                for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; dx++) {
                    for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; dz++) {
                        BlockPos pos = new BlockPos(fax + dx, surfaceY, faz + dz);
                        placeCobble(pos);
                    }
                }
            }
        }

        /**
         * Puts cobblestone only where there was water, lava or air, so platforms stop at any solid
         * block.
         */
        private void placeCobble(BlockPos pos) {
            // Only replace water, lava or air — never overwrite existing solid blocks
            BlockState current = entity.level().getBlockState(pos);
            if (current.is(Blocks.WATER) || current.is(Blocks.LAVA) || current.isAir()) {
                // Flag 3 updates neighbouring blocks and sends the change to clients.
                entity.level().setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
        }
    }

    // =========================================================================
    // CHASE GOAL
    // =========================================================================

    @Nullable
    private ServerPlayer findNearestValidPlayerServer(double range) {
        // Returns null when no valid player is in range, and also if the nearest player is not a
        // ServerPlayer.
        Player nearest = findNearestValidPlayer(range);
        return nearest instanceof ServerPlayer sp ? sp : null;
    }

    /**
     * Paths toward the chased player during the chase and handles being stuck, either by breaking
     * blocks ahead or by teleporting near the target.
     */
    static class GalgalimChaseGoal extends Goal {

        private final GalgalimEntity entity;
        /**
         * Repaths every RECALC_RATE ticks. tickChase also repaths every tick on its own.
         */
        private int recalcTimer = 0;
        private int stuckTimer  = 0;

        // Tracks previous tick position for stuck detection
        private Vec3 lastPos = null;
        private static final double STUCK_DIST_SQ  = 0.04; // less than 0.2 blocks movement = stuck
        private static final int    STUCK_TICKS     = 30;   // 1.5 seconds stuck = unstick
        /**
         * A path request every 3 ticks.
         */
        private static final int    RECALC_RATE     = 3;

        GalgalimChaseGoal(GalgalimEntity entity) {
            this.entity = entity;
            // Claims movement and looking, so no other goal using those flags runs alongside it.
            // The bridge goal claims neither.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Active only in CHASE with a target UUID set. The player may still be offline, which
            // tick() handles by doing nothing.
            return entity.currentState == STATE_CHASE
                    && entity.chasedPlayerUUID != null;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            // A fresh baseline on each start, so movement from an earlier run of the goal is not
            // counted.
            lastPos = entity.position();
            stuckTimer = 0;
        }

        @Override
        public void tick() {
            ServerPlayer target = entity.getServerPlayer(entity.chasedPlayerUUID);
            if (target == null) return;

            // Turns the head at most 30° per tick toward the target. facePlayer in the entity tick
            // also snaps the body every tick.
            entity.getLookControl().setLookAt(target, 30.0f, 30.0f);

            // Recalculate path every 3 ticks
            recalcTimer++;
            // The counter starts at 0 and repaths on the third tick, then every third tick after
            // that.
            if (recalcTimer >= RECALC_RATE) {
                recalcTimer = 0;
                entity.getNavigation().moveTo(
                        target.getX(), target.getY(), target.getZ(), 1.0);
            }

            // Stuck detection — compare position to last tick
            Vec3 currentPos = entity.position();
            // This uses a looser threshold than the entity's own check, under 0.2 blocks per tick
            // for 30 ticks, and it runs whether or not block breaking is on.
            if (lastPos != null) {
                double movedSq = currentPos.distanceToSqr(lastPos);
                if (movedSq < STUCK_DIST_SQ) {
                    stuckTimer++;
                    // Reaching 30 stuck ticks triggers one unstuck attempt and resets the counter,
                    // so a lasting blockage is retried every 30 ticks.
                    if (stuckTimer >= STUCK_TICKS) {
                        stuckTimer = 0;
                        unstuck(target);
                    }
                } else {
                    stuckTimer = 0;
                }
            }
            lastPos = currentPos;
        }

        /**
         * Either clears blocks ahead and repaths, or, with block breaking off, tries up to 10
         * random teleport spots near the target.
         */
        private void unstuck(ServerPlayer target) {
            net.minecraft.world.level.Level level = entity.level();

            // With breaking enabled it never teleports. It only breaks blocks and restarts the
            // path.
            if (Config.ENABLE_BLOCK_BREAKING.get()) {
                // Block-breaking mode: clear the blocks ahead and repath directly
                entity.breakBlocksForward();
                entity.getNavigation().stop();
                entity.getNavigation().moveTo(
                        target.getX(), target.getY(), target.getZ(), 1.0);
                return;
            }

            // No-block-breaking mode: 10 random teleport attempts around the target
            for (int attempt = 0; attempt < 10; attempt++) {
                // Each try picks a random point 15 to 25 blocks from the target horizontally, at a
                // random angle.
                double angle = entity.random.nextDouble() * Math.PI * 2;
                double dist  = 15 + entity.random.nextDouble() * 10;
                double newX  = target.getX() + Math.cos(angle) * dist;
                double newZ  = target.getZ() + Math.sin(angle) * dist;

                // Never teleport within 20 blocks of another player
                boolean tooCloseToOther = false;
                // Other players are taken from a 128-block box around the entity, not around the
                // candidate point.
                for (Player p : entity.getPlayersInRange(128.0)) {
                    if (p.getUUID().equals(entity.chasedPlayerUUID)) continue;
                    double dx = p.getX() - newX;
                    double dz = p.getZ() - newZ;
                    // 400 is 20² blocks, measured in the horizontal plane only.
                    if (dx * dx + dz * dz < 400.0) { tooCloseToOther = true; break; }
                }
                if (tooCloseToOther) continue;

                // Walk downward from 5 blocks above target to find solid ground
                // with two air blocks above it.
                int startY = (int) target.getY() + 5;
                // The floor search runs from 5 above the target's Y down to 10 below it, 16
                // heights in all, taking the highest match.
                int endY   = (int) target.getY() - 10;
                for (int y = startY; y >= endY; y--) {
                    BlockPos floor  = new BlockPos((int) newX, y,     (int) newZ);
                    BlockPos feet   = floor.above();
                    BlockPos head   = feet.above();
                    // A spot needs a solid block with two air blocks above it.
                    if (level.getBlockState(floor).isSolid()
                            && level.getBlockState(feet).isAir()
                            && level.getBlockState(head).isAir()) {
                        // He is placed at the centre of the column, feet on top of the floor
                        // block, then repaths to the target from there.
                        entity.teleportTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);

                        entity.getNavigation().stop();
                        entity.getNavigation().moveTo(
                                target.getX(), target.getY(), target.getZ(), 1.0);
                        return;
                    }
                }
            }
            // All 10 attempts failed — he keeps chasing on foot.
        }

        @Override
        public void stop() {
            // Stops navigation and clears all counters, so the next start begins with no pending
            // stuck count.
            entity.getNavigation().stop();
            stuckTimer = 0;
            recalcTimer = 0;
            lastPos = null;
        }
    }
}
