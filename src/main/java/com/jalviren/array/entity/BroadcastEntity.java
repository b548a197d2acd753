/*
 * Implements a hostile mob that runs a three-phase encounter on the server: it walks toward the
 * nearest eligible player, stops within range to play a timed talk sequence with error flashes,
 * and then either rewards a player who got far enough away or teleports beside them and chases
 * until contact kills them or a timer runs out. tick() drives the phase machine, resolveTarget()
 * supplies the cached or nearest player, and aiStep() performs the contact kill check. Two synched
 * values, the animation state number and the April flag, carry server decisions to clients, where
 * animController picks a GeckoLib animation. Two nested goals lay cobblestone over fluid and clear
 * blocks in the mob's way.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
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
 * Only DATA_STATE and DATA_APRIL reach clients; every other field below is server-side state read
 * by tick(), aiStep() and the two nested goals.
 */
public class BroadcastEntity extends Monster implements GeoEntity {

    /**
     * Per-instance GeckoLib cache, handed back by getAnimatableInstanceCache for the controller
     * registered in registerControllers.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // ── Synched data ──────────────────────────────────────────────
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(BroadcastEntity.class, EntityDataSerializers.INT);
    // April Fools flag synched to client so renderer has it BEFORE model/texture is selected
    private static final EntityDataAccessor<Boolean> DATA_APRIL =
            SynchedEntityData.defineId(BroadcastEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Values written to DATA_STATE. animController matches 0, 2, 3 and 4 explicitly, so STATE_IDLE
     * and any other number fall to the idle animation.
     */
    public static final int STATE_WALKING  = 0;
    public static final int STATE_IDLE     = 1;
    public static final int STATE_TALKING  = 2;
    public static final int STATE_CHASING  = 3;
    public static final int STATE_ERROR    = 4;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Clients start from idle and the normal model until the server writes a different state
        // or flag.
        builder.define(DATA_STATE, STATE_IDLE);
        builder.define(DATA_APRIL, false);
    }

    /**
     * The same key is read directly by animController on the client, so this getter and the
     * animation always agree.
     */
    public int getBroadcastState() { return this.entityData.get(DATA_STATE); }
    private void setBroadcastState(int state) { this.entityData.set(DATA_STATE, state); }

    /** Readable on the client so the renderer can pick the April Fools model and texture. */
    public boolean isAprilFoolsForRenderer() { return this.entityData.get(DATA_APRIL); }
    /** Keeps both server field and synched data in sync. */
    private void setAprilFoolsSynched(boolean value) {
        // The field drives server choices such as which message array tickMessages uses, while the
        // synched value drives the client's model, so setting one without the other would split
        // text and visuals.
        this.isAprilFools = value;
        this.entityData.set(DATA_APRIL, value);
    }

    // ── Animation definitions ──────────────────────────────────────
    private static final RawAnimation ANIM_WALK    = RawAnimation.begin().thenLoop("animation.broadcast.walk");
    /**
     * Every animation loops; animController stops and resets the controller on each state change
     * so a new loop starts from its first frame.
     */
    private static final RawAnimation ANIM_IDLE    = RawAnimation.begin().thenLoop("animation.broadcast.idle");
    private static final RawAnimation ANIM_TALK    = RawAnimation.begin().thenLoop("animation.broadcast.talk");
    private static final RawAnimation ANIM_ERROR   = RawAnimation.begin().thenLoop("animation.broadcast.error");
    private static final RawAnimation ANIM_CHASE   = RawAnimation.begin().thenLoop("animation.broadcast.chase");
    /**
     * Only idle, walk and talk have variants under the April flag; error and chase use the same
     * animation either way.
     */
    private static final RawAnimation ANIM_UWU_IDLE = RawAnimation.begin().thenLoop("animation.broadcast.uwuidle");
    private static final RawAnimation ANIM_UWU_WALK = RawAnimation.begin().thenLoop("animation.broadcast.uwuwalk");
    private static final RawAnimation ANIM_UWU_TALK = RawAnimation.begin().thenLoop("animation.broadcast.uwutalk");

    // ── Speeds ────────────────────────────────────────────────────
    private static final double WALK_SPEED         = 0.30;
    /**
     * Both are written into the movement speed attribute; the phase methods write 0.0 instead
     * whenever the mob must stand still, and WALK_SPEED is also the attribute's registered base.
     */
    private static final double CHASE_SPEED        = 0.45;

    // ── Detection ranges ──────────────────────────────────────────
    private static final double APPROACH_RANGE     = 5.5;
    /**
     * Checked once when the talk timer ends: a target at 65 blocks or more is rewarded, anything
     * closer triggers the chase.
     */
    private static final double FAIL_DIST          = 65.0;
    private static final double AURA_NEAR_DIST     = 30.0;
    /**
     * Half-extents of the box resolveTarget searches for a new target, so the box spans 400 by 128
     * by 400 blocks centred on the mob.
     */
    private static final double DETECT_RANGE_H     = 200.0;
    private static final double DETECT_RANGE_V     = 64.0;
    /**
     * Added on every side of the bounding box in aiStep; a player touching that enlarged box is
     * killed.
     */
    private static final double KILL_RANGE         = 1.2;
    /**
     * Radius of the circle around the player on which startChasePhase lands the mob.
     */
    private static final double TELEPORT_NEAR_DIST = 3.5;
    /** The cached target is dropped once it is further than this from the entity. */
    private static final double MAX_SAFE_TRACK_DIST = 512.0;

    // ── Timing ────────────────────────────────────────────────────
    private static final int TALK_TICKS_NORMAL  = 860;
    /**
     * At 20 ticks per second, 860 ticks is 43 seconds and 600 ticks is 30 seconds.
     */
    private static final int TALK_TICKS_HARDMODE = 600;
    // Talk ticks at which each error animation starts
    private static final int[] ERROR_TICKS_NORMAL   = {39, 74, 133, 238, 849};
    /**
     * Entries must stay ascending, since tickTalking only looks at the next one. The final entry
     * is held until the talk ends: from tick 849 for 11 ticks in normal mode, from tick 569 for 31
     * ticks in hardmode.
     */
    private static final int[] ERROR_TICKS_HARDMODE = {39, 74, 133, 238, 569};
    /**
     * Duration of each error eye-flash animation in ticks.
     */
    private static final int ERROR_DURATION = 20;
    /**
     * chaseTicks also counts the freeze ticks, so 700 ticks of chase leave 680 ticks of movement
     * after the 20-tick freeze.
     */
    private static final int CHASE_DESPAWN_TICKS    = 700;
    /**
     * The aura sound can play at most once per 60 ticks, which is every 3 seconds.
     */
    private static final int AURA_LOOP_TICKS        = 60;
    // Message interval should be longer than typical step counts so the HUD
    // counter visibly changes between messages.
    private static final int MESSAGE_INTERVAL       = 100;

    /** Chase freeze duration: teleport then pause before moving */
    private static final int CHASE_FREEZE_TICKS = 20;

    // ── Navigation ────────────────────────────────────────────────
    private static final int NAV_REFRESH_TICKS  = 6;
    /**
     * A chasing mob that moves less than STUCK_MIN_MOVE per tick while more than 2.2 blocks from
     * its target, for 40 consecutive ticks, runs handleStuck.
     */
    private static final int STUCK_THRESHOLD    = 40;
    /**
     * Measured as straight-line distance between the positions of two consecutive ticks.
     */
    private static final double STUCK_MIN_MOVE  = 0.05;
    /**
     * How many ticks to force-look. 16 = ~0.8s — barely noticeable wiggle.
     */
    private static final int BROADCAST_FORCE_LOOK = 16;
    /**
     * Half-width of the square scanned for doors; the vertical range is fixed at 3 below to 3
     * above, so 31 by 7 by 31 positions are checked.
     */
    private static final int DOOR_LOCK_RADIUS = 15;

    /** Despawn this many ticks after the kill. */
    private static final int POST_KILL_DESPAWN = 60;
    /** Despawn after this many ticks spent in the walking/approach phase only. */
    private static final int WALK_DESPAWN_TICKS = 6000;

    /**
     * Whether hardmode was enabled when the talk phase started.
     */
    private boolean wasHardmodeOnTalkStart = false;

    // ── Approach messages ─────────────────────────────────────────
    private static final String[] APPROACH_MESSAGES = {
        "Come play my game.",
        "I've been waiting for you...",
        "The show is about to start.",
        "Don't you want to play?",
        "Everyone loves a good game.",
        "You can't ignore me forever.",
        "I can see you...",
        "The audience is waiting...",
        "You are not escaping..."
    };

    /** uwu variants — shown when the April Fools flag is active */
    private static final String[] APPROACH_MESSAGES_UWU = {
        "Come pway my gwame..!",
        "I've been waiting fow yow...!",
        "The showo is about to stawt...!",
        "Don't you want to pway with mwe?? owo",
        "Everyone loves a good pounce! owo",
        "You can't ignowe me fowevew!!  >w<",
        "I can see yow...! 0w0",
        "The owodience is waiting...! owo",
        "You are not escwaping... UwU"
    };

    // ── Runtime state ─────────────────────────────────────────────
    private enum Phase { WALKING, TALKING, CHASING }
    /**
     * Saved by ordinal, so changing the order of the enum constants changes which phase a saved
     * mob loads into.
     */
    private Phase phase = Phase.WALKING;

    /**
     * talkTicks and chaseTicks restart at zero when their phase begins; messageTimer and
     * auraSoundTimer only advance during WALKING.
     */
    private int talkTicks      = 0;
    private int chaseTicks     = 0;
    private int messageTimer   = 0;
    private int auraSoundTimer = 0;
    /**
     * Once set, tickTalking returns at once even though phase may still read TALKING, so the
     * end-of-talk branch runs only one time.
     */
    private boolean hasEndedTalkPhase = false;

    // Kill state — once true the entity does nothing but count down to discard
    private boolean hasKilledPlayer  = false;
    /**
     * Counts up to POST_KILL_DESPAWN once hasKilledPlayer is true; both are saved, so a reload
     * continues the countdown.
     */
    private int     postKillTicks    = 0;
    /**
     * Never reset: it only grows while phase is WALKING and is saved, so the 6000-tick limit
     * carries across reloads.
     */
    private int     walkingTicks    = 0;

    /**
     * Goes from 0 up to CHASE_FREEZE_TICKS; below that value aiStep skips kills and
     * BroadcastBlockBreakGoal refuses to run.
     */
    private int     chaseFreezeTicks = 0;

    // Error system
    private boolean errorActive  = false;
    /**
     * errorIndex points at the next entry of the active error tick table, errorTimer counts the
     * ticks of a running error, and lastErrorHold marks the final entry, which never times out.
     */
    private int     errorTimer   = 0;
    private int     errorIndex   = 0;
    private boolean lastErrorHold = false;

    /**
     * Set by startTalkPhase; tick() turns the player's camera toward the mob for
     * BROADCAST_FORCE_LOOK ticks and then clears it.
     */
    private boolean broadcastForceLookActive = false;
    private int     broadcastForceLookTimer  = 0;

    /**
     * lockedDoors lists only the doors lockNearbyDoors found open and closed; reenforceDoorLock
     * shuts exactly these while doorsLocked is true and the phase is TALKING.
     */
    private boolean     doorsLocked   = false;
    private final List<BlockPos> lockedDoors = new ArrayList<>();

    /**
     * navTimer spaces out path requests; stuckTimer counts consecutive ticks of near-zero movement
     * during a chase.
     */
    private int    navTimer   = 0;
    private int    stuckTimer = 0;
    /**
     * Null until startChasePhase sets it, so stuck detection only runs in the chase.
     */
    private Vec3   lastPos    = null;

    /**
     * Server copy of DATA_APRIL; once true, resolveAprilFoolsFlag leaves it alone.
     */
    private boolean isAprilFools = false;
    /**
     * Saved with the entity; resolveTarget keeps returning this player while they stay alive, in
     * survival or adventure, in this level and within 512 blocks.
     */
    private @Nullable UUID targetPlayerUUID = null;

    // Spawn immunity: entity does nothing for the first 40 ticks after being added,
    // so persisted CHASING/TALKING phase state can't cause an instant kill.
    private int spawnImmunityTicks = 40; // 2 full seconds

    public BroadcastEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Zero experience is given if this mob dies.
        this.xpReward = 0;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // The path finder may route through doors and across water; the bridge goal separately
        // turns nearby water and lava into cobblestone.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        return nav;
    }
    /**
     * Path finding treats drops of up to 20 blocks as acceptable.
     */
    @Override
    public int getMaxFallDistance() { return 20; }

    public static AttributeSupplier.Builder createAttributes() {
        // Kills do not go through the attack damage value; killPlayer sets health and damages the
        // player directly, and hurt() turns most incoming damage away, so the 500 health rarely
        // matters.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,          500.0)
                .add(Attributes.MOVEMENT_SPEED,      WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE,        512.0) // covers DETECT_RANGE_H=200 + buffer
                .add(Attributes.ATTACK_DAMAGE,       10000.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT,         1.25);
    }

    /**
     * Inflating the culling box by 10 blocks each way keeps the entity rendering when its bounding
     * box is just outside the view.
     */
    @Override
    public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(10); }

    @Override
    protected void registerGoals() {
        // The two custom goals get priorities 0 and 1, ahead of the look goals at 3 and 4.
        goalSelector.addGoal(0, new BroadcastCobbleBridgeGoal(this));
        goalSelector.addGoal(1, new BroadcastBlockBreakGoal(this));
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, BROADCAST_FORCE_LOOK));
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));
        // Picks players that are alive and not in creative or spectator mode; resolveTarget also
        // calls setTarget every tick, so its choice is the one that sticks.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, false, false,
                p -> p instanceof Player pl && !pl.isCreative() && !pl.isSpectator() && pl.isAlive()));
    }

    // Projectiles bounce back; only damage that bypasses invulnerability or effects gets through.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage whose type carries one of these two tags reaches the normal damage path;
        // everything else returns false and leaves health untouched.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(DamageTypeTags.BYPASSES_EFFECTS)) return super.hurt(source, amount);
        if (source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile p) {
            // Scaling velocity by -1 sends the projectile back the way it came; the projectile
            // itself is not removed.
            p.setDeltaMovement(p.getDeltaMovement().scale(-1.0));
        }
        return false;
    }

    /**
     * Uses the server's system clock in its default time zone and compares one fixed month and
     * day.
     */
    private boolean checkAprilFools() {
        LocalDate today = LocalDate.now();
        return today.getMonthValue() == 4 && today.getDayOfMonth() == 1;
    }

    /**
     * Once the flag is set it is never cleared here. The date check runs first; otherwise a custom
     * name that trims and lowercases to one of three trigger strings sets it, so a name tag
     * reading " UwU " becomes "uwu" and matches.
     */
    private void resolveAprilFoolsFlag() {
        if (this.isAprilFools) return;
        if (checkAprilFools()) {
            setAprilFoolsSynched(true);
            return;
        }
        if (this.hasCustomName()) {
            var nameComp = this.getCustomName();
            if (nameComp != null) {
                String plain = nameComp.getString().trim().toLowerCase(Locale.ROOT);
                if (plain.equals("uwu") || plain.equals("april fools") || plain.equals("april_fools")) {
                    setAprilFoolsSynched(true);
                    // Removing the name consumes the trigger, and the flag then lives on through
                    // the BroadcastApril save key.
                    this.setCustomName(null);
                    this.setCustomNameVisible(false);
                }
            }
        }
    }

    /**
     * Only phase, counters, kill state, error index, the flags and the target are written;
     * errorActive, errorTimer, doorsLocked, lockedDoors, the nav and stuck timers and
     * spawnImmunityTicks restart from their initial values after a load.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("BroadcastPhase",     phase.ordinal());
        tag.putInt("BroadcastTalkTick",  talkTicks);
        tag.putInt("BroadcastChaseTick", chaseTicks);
        tag.putBoolean("BroadcastKilled", hasKilledPlayer);
        tag.putInt("BroadcastPostKill",  postKillTicks);
        tag.putInt("BroadcastFreeze",    chaseFreezeTicks);
        tag.putInt("BroadcastWalkTicks", walkingTicks);
        tag.putInt("BroadcastErrorIdx",  errorIndex);
        tag.putBoolean("BroadcastApril", isAprilFools);
        tag.putBoolean("BroadcastHardStart", wasHardmodeOnTalkStart);
        // The key is omitted when there is no target, and readAdditionalSaveData then leaves the
        // field null.
        if (targetPlayerUUID != null) tag.putUUID("BroadcastTarget", targetPlayerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is read only if present, so a tag lacking a key leaves that field at its
        // initial value.
        if (tag.contains("BroadcastPhase"))     phase            = Phase.values()[tag.getInt("BroadcastPhase")];
        if (tag.contains("BroadcastTalkTick"))  talkTicks        = tag.getInt("BroadcastTalkTick");
        if (tag.contains("BroadcastChaseTick")) chaseTicks       = tag.getInt("BroadcastChaseTick");
        if (tag.contains("BroadcastKilled"))    hasKilledPlayer   = tag.getBoolean("BroadcastKilled");
        if (tag.contains("BroadcastPostKill"))  postKillTicks     = tag.getInt("BroadcastPostKill");
        if (tag.contains("BroadcastFreeze"))    chaseFreezeTicks  = tag.getInt("BroadcastFreeze");
        if (tag.contains("BroadcastWalkTicks")) walkingTicks      = tag.getInt("BroadcastWalkTicks");
        if (tag.contains("BroadcastErrorIdx"))  errorIndex        = tag.getInt("BroadcastErrorIdx");
        if (tag.contains("BroadcastHardStart")) wasHardmodeOnTalkStart = tag.getBoolean("BroadcastHardStart");
        if (tag.contains("BroadcastApril")) {
            isAprilFools = tag.getBoolean("BroadcastApril");
            // Writing the synched value here lets clients pick the right model straight after
            // loading.
            this.entityData.set(DATA_APRIL, isAprilFools);
        }
        // ForceUwU is never written by addAdditionalSaveData; it only forces the flag on when
        // supplied in the tag, for example as NBT in a summon command.
        if (tag.contains("ForceUwU") && tag.getBoolean("ForceUwU")) {
            setAprilFoolsSynched(true);
        }
        if (tag.hasUUID("BroadcastTarget")) targetPlayerUUID = tag.getUUID("BroadcastTarget");
    }

    // ── Spawn rules ───────────────────────────────────────────────
    public static boolean checkSpawnRules(EntityType<? extends Monster> type, ServerLevelAccessor level,
                                          MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Checks run in this order: server level, Overworld, not inside an ancient city, an
        // eligible player within 128 blocks, no living broadcast within 4096 blocks, no living
        // player within 25 blocks, the rarity roll, and finally the standard monster spawn checks.
        if (!(level instanceof ServerLevel sl))                      return false;
        if (!sl.dimension().equals(Level.OVERWORLD)) return false;
        try {
            // Any exception while looking up the structure registry or the ancient city entry
            // lands in the empty catch, so that check is skipped and spawning continues.
            net.minecraft.core.HolderSet.Direct<net.minecraft.world.level.levelgen.structure.Structure> holders =
                    net.minecraft.core.HolderSet.direct(
                            sl.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                                    .getHolderOrThrow(
                                            net.minecraft.world.level.levelgen.structure.BuiltinStructures.ANCIENT_CITY));
            if (sl.structureManager().getStructureWithPieceAt(pos, holders).isValid()) return false;
        } catch (Exception ignored) {}
        List<Player> validPlayers = sl.getEntitiesOfClass(Player.class, new AABB(pos).inflate(128, 64, 128),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
        // Needs a player who is alive and not in creative or spectator mode within 128
        // horizontally and 64 vertically.
        if (validPlayers.isEmpty()) return false;
        // Only one broadcast may exist within a wide area around the spawn position.
        boolean alreadyExists = !sl.getEntitiesOfClass(BroadcastEntity.class,
                new AABB(pos).inflate(4096, 512, 4096),
                e -> e.isAlive()).isEmpty();
        if (alreadyExists) return false;
        // Reject if any player is within 25 blocks — prevents spawning inside or right beside the player.
        List<Player> tooClose = sl.getEntitiesOfClass(Player.class, new AABB(pos).inflate(25, 16, 25),
                p -> p.isAlive());
        // This test counts every living player, creative ones too, so a valid spot lies beyond 25
        // blocks of anyone but within 128 of an eligible player.
        if (!tooClose.isEmpty()) return false;
        // Very rare: 1-in-15000 per spawn attempt, 1-in-2000 in caves.
        boolean isCave = pos.getY() < 40 && !sl.getBlockState(pos.above(3)).isAir();
        // A position counts as a cave when it is below Y 40 and the block three above it is not
        // air. At Y 20 under stone the roll is nextInt(2000); at Y 70 under open sky it is
        // nextInt(15000), and only a roll of 0 passes.
        int roll = isCave ? 2000 : 15000;
        if (random.nextInt(roll) != 0) return false;
        return Monster.checkMonsterSpawnRules(type, level, spawnType, pos, random);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Everything below needs a server level; clients only render.
        if (level().isClientSide()) return;
        if (!(level() instanceof ServerLevel sl)) return;
        resolveAprilFoolsFlag();
        List<BroadcastEntity> existing = sl.getEntitiesOfClass(BroadcastEntity.class,
                new AABB(blockPosition()).inflate(4096, 512, 4096),
                e -> e != this && e.isAlive());
        // Covers spawns that bypass checkSpawnRules, such as spawn eggs, commands and chunk loads:
        // the newcomer discards itself before marking persistence or playing a sound.
        if (!existing.isEmpty()) { discard(); return; }
        // Prevent Minecraft from auto-despawning this entity regardless of distance.
        setPersistenceRequired();
        // Play a random cave ambient sound once at spawn
        SoundEvent[] caveSounds = {
            SoundEvents.AMBIENT_CAVE.value(),
            SoundEvents.AMBIENT_CAVE.value(),
            SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(),
            SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value()
        };
        // AMBIENT_CAVE appears twice in the array, so it is picked with chance 2 in 4 and each of
        // the other two sounds 1 in 4.
        SoundEvent chosen = caveSounds[sl.getRandom().nextInt(caveSounds.length)];
        sl.playSound(null, blockPosition(), chosen, SoundSource.AMBIENT, 1.0F, 1.0F);
    }

    /**
     * Fires the moment the entity is removed from the world by despawn, /kill
     * or death. This is the most reliable place to stop all client-side sounds
     * and flashes.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Clears before super.remove so the level and server are still reachable when the packets
        // are sent.
        clearAllFlashesAndSounds();
        super.remove(reason);
    }

    @Override
    public void setRemoved(Entity.RemovalReason reason) {
        // Chunk unloads and dimension changes reach here without going through remove(). Only a
        // chase leaves a flash on, so only a chasing broadcast clears them then.
        if (!reason.shouldDestroy() && phase == Phase.CHASING) clearAllFlashesAndSounds();
        super.setRemoved(reason);
    }

    /** Sends flash=-1 (stop) to every connected player so no overlay lingers. */
    private void clearAllFlashesAndSounds() {
        // Sends to every player on the server, not only nearby ones. A stop packet with null
        // source and null name stops every sound on that client, including sounds this mob did not
        // start.
        if (level().isClientSide()) return;
        if (level().getServer() == null) return;
        for (ServerPlayer player : level().getServer().getPlayerList().getPlayers()) {
            ModNetwork.sendBroadcastFlash(player, -1);
            // Stop all sounds on the client
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
        }
    }

    // ── Main tick ─────────────────────────────────────────────────
    @Override
    public void tick() {
        // super.tick calls aiStep, so contact kills are checked before this tick's phase logic
        // runs.
        super.tick();
        if (level().isClientSide()) return;

        // After a kill the entity is frozen — it does nothing but wait to discard
        if (hasKilledPlayer) {
            postKillTicks++;
            // Sixty ticks after the kill the mob is discarded without drops; hurt() cannot end it
            // sooner for ordinary damage.
            if (postKillTicks >= POST_KILL_DESPAWN) discard();
            return;
        }

        // Spawn immunity: skip all logic briefly after entering the world so that
        // persisted phase state (e.g. CHASING from another instance) doesn't
        // cause an instant kill on the very first tick.
        if (spawnImmunityTicks > 0) { spawnImmunityTicks--; return; }

        // Rechecked every tick so a name tag applied later, or the calendar reaching the day,
        // still turns the flag on.
        if (!this.isAprilFools) resolveAprilFoolsFlag();

        // resolveTarget may run up to three times per tick; later calls return the cached player
        // unless something made that player invalid in between.
        if (phase == Phase.TALKING || phase == Phase.CHASING) {
            ServerPlayer nearest = resolveTarget();
            // facePlayer snaps body and head yaw straight at the player, so TALKING and CHASING
            // never show a gradual turn.
            if (nearest != null) facePlayer(nearest);
        }
        // For 16 ticks after talk starts, the target's camera is turned toward the mob every tick;
        // the timer runs even when no target resolves.
        if (broadcastForceLookActive) {
            broadcastForceLookTimer++;
            ServerPlayer target = resolveTarget();
            if (target != null) forceLookAtBroadcast(target);
            if (broadcastForceLookTimer >= BROADCAST_FORCE_LOOK) {
                broadcastForceLookActive = false;
                broadcastForceLookTimer  = 0;
            }
        }
        // Doors are re-closed only while talking; unlockDoors at the end of talk, at a hardmode
        // reward or at a kill clears the list.
        if (doorsLocked && phase == Phase.TALKING) reenforceDoorLock();
        // This target feeds the phase method, the aura sound and the messages of this tick.
        ServerPlayer target = resolveTarget();
        switch (phase) {
            case WALKING  -> tickWalking(target);
            case TALKING  -> tickTalking(target);
            case CHASING  -> tickChasing(target);
        }

        /* Aura ambient sounds should only play while the aura is visible: in WALKING phase. */
        if (phase == Phase.WALKING) tickAuraSound(target);
        // Send approach messages only during WALKING phase (before talk phase)
        if (phase == Phase.WALKING) tickMessages(target);
    }

    /**
     * atan2(dz, dx) measures from the +X axis and subtracting 90 converts to Minecraft yaw, where
     * 0 faces +Z. A player 5 blocks in +Z gives atan2(5, 0) = 90 and yaw 0. Setting yRotO too
     * means no turn is interpolated for this tick.
     */
    private void facePlayer(Player player) {
        double dx = player.getX() - this.getX();
        double dz = player.getZ() - this.getZ();
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.setYHeadRot(yaw);
    }

    private void forceLookAtBroadcast(ServerPlayer sp) {
        // Aims the player's eyes at the mob's mid-height. With the mob's middle 3 blocks above the
        // eyes and 4 blocks away horizontally, atan2(3, 4) is about 36.9 degrees, giving pitch
        // -36.9, which looks up in Minecraft's convention.
        double targetY = this.getY() + this.getBbHeight() * 0.5;
        double dx = this.getX() - sp.getX();
        double dy = targetY - sp.getEyeY();
        double dz = this.getZ() - sp.getZ();
        double distH = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float)(-Math.toDegrees(Math.atan2(dy, distH)));
        // Teleporting to the player's current coordinates changes only the view angles; the
        // position stays where it is.
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), yaw, pitch);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Kills happen only on the server and never after the first one, since killPlayer sets
        // hasKilledPlayer.
        if (level().isClientSide() || hasKilledPlayer) return;
        // Only hunt during CHASING phase
        if (phase != Phase.CHASING) return;
        // Spawn immunity check — belt and suspenders
        if (spawnImmunityTicks > 0) return;
        // During freeze the entity just teleported — give the player a moment of relief
        if (chaseFreezeTicks < CHASE_FREEZE_TICKS) return;

        // The first eligible ServerPlayer inside the enlarged box is killed and the scan stops, so
        // at most one player dies per mob.
        for (Player player : level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(KILL_RANGE))) {
            if (player.isAlive() && !player.isCreative() && !player.isSpectator()) {
                if (player instanceof ServerPlayer sp) {
                    killPlayer(sp);
                    return;
                }
            }
        }
    }

    // ── Phase tick: WALKING ───────────────────────────────────────
    private void tickWalking(@Nullable ServerPlayer target) {
        // The counter runs even with no target, so a mob with nobody near is discarded after 6000
        // ticks, which is 5 minutes.
        walkingTicks++;
        if (walkingTicks >= WALK_DESPAWN_TICKS) { discard(); return; }
        if (target == null) {
            // With no target the mob idles in place: speed 0, path cleared and mob target cleared.
            setBroadcastState(STATE_IDLE);
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
            setTarget(null);
            return;
        }

        // The animation follows actual horizontal motion; a squared speed above 0.001, about 0.032
        // blocks per tick, counts as walking.
        setBroadcastState(getDeltaMovement().horizontalDistanceSqr() > 0.001 ? STATE_WALKING : STATE_IDLE);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WALK_SPEED);

        // Refresh navigation path every NAV_REFRESH_TICKS ticks
        if (++navTimer >= NAV_REFRESH_TICKS) {
            // A new path is requested every 6th tick rather than every tick; when moveTo finds no
            // path, moveDirectlyToward pushes the mob straight at the player instead.
            navTimer = 0;
            boolean pathFound = getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
            if (!pathFound) moveDirectlyToward(target);
        }
        // Runs every tick regardless of the path refresh, so step jumps react at once.
        tryJumpOverStep(target);

        if (distanceTo(target) <= APPROACH_RANGE) {
            startTalkPhase(target);
        }
    }

    /**
     * Broadcast (1.25 blocks) can normally walk up 1-block steps.
     * This adds an explicit jump so it visually hops over obstacles
     * rather than just sliding/sticking at the top surface.
     */
    private void tryJumpOverStep(LivingEntity target) {
        // Probes the block 0.6 blocks ahead at foot height and needs it to be solid with the two
        // blocks above passable; a one-block step under a two-block gap qualifies, while a
        // two-block wall does not.
        if (!onGround()) return;
        if (target == null) return;
        Vec3 dir = target.position().subtract(position()).normalize();
        // Normalizing a zero vector gives zero, and this returns when the target stands at the
        // mob's own position.
        if (dir.lengthSqr() < 0.001) return;
        // Check one block ahead at foot-level — if it's solid and the space above is clear,
        // give an extra upward impulse to clear the obstacle.
        double checkX = getX() + dir.x * 0.6;
        // Only the horizontal part of the direction is used; the probe stays at the mob's own Y.
        double checkZ = getZ() + dir.z * 0.6;
        BlockPos ahead = BlockPos.containing(checkX, getY(), checkZ);
        BlockPos aheadUp = ahead.above();
        BlockPos aheadUp2 = ahead.above(2);
        BlockState blockAhead = level().getBlockState(ahead);
        BlockState blockAheadUp = level().getBlockState(aheadUp);
        BlockState blockAheadUp2 = level().getBlockState(aheadUp2);
        boolean isObstructed = !blockAhead.isAir() && !blockAhead.getCollisionShape(level(), ahead).isEmpty();
        boolean isClearAbove = blockAheadUp.isAir() || blockAheadUp.getCollisionShape(level(), aheadUp).isEmpty();
        boolean isClearAbove2 = blockAheadUp2.isAir() || blockAheadUp2.getCollisionShape(level(), aheadUp2).isEmpty();
        if (isObstructed && isClearAbove && isClearAbove2) {
            // Small jump impulse — enough to clear 1 step, not enough to fly
            setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
            // Marks the velocity change for sending to clients, so they see the hop.
            hasImpulse = true;
        }
    }

    // ── Phase tick: TALKING ───────────────────────────────────────
    private void startTalkPhase(ServerPlayer target) {
        // The error fields are reset so the talk starts from the first entry of the error table.
        phase             = Phase.TALKING;
        talkTicks         = 0;
        hasEndedTalkPhase = false;
        errorActive       = false;
        errorTimer        = 0;
        errorIndex        = 0;
        lastErrorHold     = false;
        getNavigation().stop();
        // Hardmode is read once here and stored; changing the config mid-talk does not alter the
        // talk's length, error times or door handling, and the saved value keeps it across
        // reloads.
        wasHardmodeOnTalkStart = (boolean) Config.ENABLE_HARDMODE.get();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        setBroadcastState(STATE_TALKING);
        // The talk sound depends on whether hardmode is enabled.
        if (wasHardmodeOnTalkStart) {
            // Both talk sounds are played at the mob's block at volume 4, and neither is stopped
            // until clearAllFlashesAndSounds or a stop packet reaches the player.
            level().playSound(null, blockPosition(), ModSounds.BROADCAST_TALK_HARDMODE.get(), SoundSource.HOSTILE, 4.0F, 1.0F);
        } else {
            level().playSound(null, blockPosition(), ModSounds.BROADCAST_TALK.get(), SoundSource.HOSTILE, 4.0F, 1.0F);
        }
        // Unlock the broadcast lore entry for every player.
        unlockLoreForAllPlayers("broadcast");
        // Starts the 16-tick camera turn that tick() carries out.
        broadcastForceLookActive = true;
        broadcastForceLookTimer  = 0;
        // Only lock doors in hardmode.
        if (wasHardmodeOnTalkStart) lockNearbyDoors();
        // Goes to the action bar of the player who triggered the talk only.
        sendHudMessage(target, "The game has begun. Get ready...");
    }

    /**
     * Unlocks the given lore entry for every player currently on the server.
     */
    private void unlockLoreForAllPlayers(String loreId) {
        // Lore is unlocked for every player on the server, not just the target or those nearby.
        if (!(level() instanceof ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            LoreBookEvents.unlock(sp, loreId);
        }
    }

    /**
     * Runs once per tick while phase is TALKING, with the target possibly null; all outcomes come
     * from the timer hitting maxTalkTicks.
     */
    private void tickTalking(@Nullable ServerPlayer target) {
        if (hasEndedTalkPhase) return;
        talkTicks++;

        boolean hardmode           = wasHardmodeOnTalkStart;
        int     maxTalkTicks = hardmode ? TALK_TICKS_HARDMODE : TALK_TICKS_NORMAL;
        int[]   errorTimestamps = hardmode ? ERROR_TICKS_HARDMODE : ERROR_TICKS_NORMAL;

        // Keep still during talk.
        getNavigation().stop();
        // Speed is pinned to 0 each tick so nothing else can move the mob during talk.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);

        // Error eye system
        if (!errorActive && errorIndex < errorTimestamps.length && talkTicks >= errorTimestamps[errorIndex]) {
            // An error starts once talkTicks reaches the next table entry and none is running; an
            // entry reached during a running error waits until that error ends.
            errorActive   = true;
            errorTimer    = 0;
            // Only the final table entry sets this hold, which keeps STATE_ERROR until the phase
            // ends.
            lastErrorHold = (errorIndex == errorTimestamps.length - 1);
            errorIndex++;
            setBroadcastState(STATE_ERROR);
        }
        // This block runs in the same tick an error begins, so an error started at talk tick 39
        // counts 1 that tick and reaches 20 on tick 58, when the state returns to TALKING.
        if (errorActive && !lastErrorHold) {
            if (++errorTimer >= ERROR_DURATION) {
                errorActive = false;
                setBroadcastState(STATE_TALKING);
            }
        }
        // Rewrites TALKING every tick outside an error; during a held final error STATE_ERROR
        // stays.
        if (!errorActive) {
            setBroadcastState(STATE_TALKING);
        }

        // Runs only once, since hasEndedTalkPhase then makes every later call return early.
        if (talkTicks >= maxTalkTicks) {
            hasEndedTalkPhase = true;
            // Doors are freed before the outcome is decided, so they are open whether the result
            // is a reward, a chase or a discard.
            unlockDoors();
            // With no valid target at this moment the mob leaves with no reward and no chase.
            if (target == null) { discard(); return; }

            double dist = distanceTo(target);
            // Compares against the distance at the final talk tick only; where the player was
            // earlier does not count.
            if (dist >= FAIL_DIST) {
                if (hardmode) rewardPlayerHardmode(target);
                else rewardPlayer(target);
            } else {
                // A target closer than 65 blocks gets the chase.
                startChasePhase(target);
            }
        }
    }

    // ── Door lock ─────────────────────────────────────────────────
    private void lockNearbyDoors() {
        // Only doors that are open at this moment are closed and recorded; doors already shut are
        // left off the list, and reenforceDoorLock ignores them.
        if (!(level() instanceof ServerLevel sl)) return;
        BlockPos center = blockPosition();
        lockedDoors.clear();
        for (int x = -DOOR_LOCK_RADIUS; x <= DOOR_LOCK_RADIUS; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -DOOR_LOCK_RADIUS; z <= DOOR_LOCK_RADIUS; z++) {
                    BlockPos pos   = center.offset(x, y, z);
                    BlockState state = sl.getBlockState(pos);
                    if (state.getBlock() instanceof DoorBlock
                            && state.hasProperty(BlockStateProperties.OPEN)
                            && state.getValue(BlockStateProperties.OPEN)) {
                        // Each door half is a separate block position, so both halves of an open
                        // door can be closed and recorded.
                        sl.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.OPEN, false));
                        lockedDoors.add(pos.immutable());
                    }
                }
            }
        }
        // Set even when no door was found, which makes reenforceDoorLock loop over an empty list.
        doorsLocked = true;
        // One close sound at the mob's position, whether or not any door changed.
        sl.playSound(null, center, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 2.0F, 0.8F);
    }

    private void reenforceDoorLock() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (BlockPos pos : lockedDoors) {
            // A recorded position whose block is no longer a door is skipped rather than removed
            // from the list.
            BlockState state = sl.getBlockState(pos);
            if (state.getBlock() instanceof DoorBlock
                    && state.hasProperty(BlockStateProperties.OPEN)
                    && state.getValue(BlockStateProperties.OPEN)) {
                sl.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.OPEN, false));
            }
        }
    }

    /**
     * Nothing is reopened; doors simply stop being forced shut.
     */
    private void unlockDoors() { doorsLocked = false; lockedDoors.clear(); }

    // ── Phase tick: CHASING ───────────────────────────────────────
    private void startChasePhase(ServerPlayer target) {
        // hasEndedTalkPhase stays true so tickTalking cannot run again if the phase were ever read
        // as TALKING.
        hasEndedTalkPhase = true;
        phase             = Phase.CHASING;
        chaseTicks        = 0;
        chaseFreezeTicks  = 0;
        errorActive       = false;
        navTimer          = 0;
        stuckTimer        = 0;
        lastPos           = position();
        setBroadcastState(STATE_CHASING);

        // Teleport 3.5 blocks from the player in a random horizontal direction
        double angle   = random.nextDouble() * Math.PI * 2.0;
        // The landing point lies on a circle of radius 3.5 around the player; an angle of 0 gives
        // an offset of (3.5, 0).
        double offsetX = Math.cos(angle) * TELEPORT_NEAR_DIST;
        double offsetZ = Math.sin(angle) * TELEPORT_NEAR_DIST;
        double landX   = target.getX() + offsetX;
        double landZ   = target.getZ() + offsetZ;
        // Starting at the player's foot block, the loop climbs up to 10 blocks for the first
        // column position with air there and above it; if none qualifies, the player's foot level
        // in that column is used anyway.
        int landY      = (int) Math.floor(target.getY());
        BlockPos tpBlock = new BlockPos((int) Math.floor(landX), landY, (int) Math.floor(landZ));
        for (int dy = 0; dy <= 10; dy++) {
            BlockPos check = tpBlock.above(dy);
            if (level().getBlockState(check).isAir() && level().getBlockState(check.above()).isAir()) {
                tpBlock = check; break;
            }
        }
        // Lands at the centre of the chosen block, and the velocity reset afterwards keeps the mob
        // in place for the freeze.
        teleportTo(tpBlock.getX() + 0.5, tpBlock.getY(), tpBlock.getZ() + 0.5);
        getNavigation().stop();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
        setDeltaMovement(Vec3.ZERO);

        // Scream sound
        level().playSound(null, blockPosition(), ModSounds.BROADCAST_SCREAM.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
        // Screen flash
        if (Config.ENABLE_SCREEN_FLASHES.get()) ModNetwork.sendBroadcastFlash(target, 2);

        // Chase music
        level().playSound(null, blockPosition(), ModSounds.BROADCAST_CHASE.get(), SoundSource.HOSTILE, 4.0F, 1.0F);
    }

    private void tickChasing(@Nullable ServerPlayer target) {
        // Force chasing state every tick — prevents TALKING/ERROR from overriding it
        setBroadcastState(STATE_CHASING);
        // Despawn safety net — the chase ends after CHASE_DESPAWN_TICKS
        if (++chaseTicks >= CHASE_DESPAWN_TICKS) {
            // When the timer runs out the player has survived: sounds stop near the mob and for
            // every player, rewards drop at the mob's position and the mob is discarded.
            stopChaseSound(target);
            clearAllFlashesAndSounds();
            dropSurvivalRewards();
            discard();
            return;
        }

        // Freeze phase: stand still for CHASE_FREEZE_TICKS after teleport
        if (chaseFreezeTicks < CHASE_FREEZE_TICKS) {
            // The freeze holds speed and velocity at zero for 20 ticks; aiStep and the block-break
            // goal also wait on this counter.
            chaseFreezeTicks++;
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
            setDeltaMovement(Vec3.ZERO);
            // Force to look at the player while frozen
            if (target != null) getLookControl().setLookAt(target, 30.0F, 30.0F);
            return;
        }

        // With no target after the freeze the mob stands still; chaseTicks keeps counting, so the
        // despawn still comes.
        if (target == null) {
            getNavigation().stop();
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
            setTarget(null);
            return;
        }

        // Stay locked onto the player — look directly at them
        getLookControl().setLookAt(target, 30.0F, 30.0F);

        // The speed rises from 0 to CHASE_SPEED only after the freeze and only with a target.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
        setTarget(target);

        // Navigation refresh — fall back to direct movement if no path found
        if (++navTimer >= NAV_REFRESH_TICKS) {
            navTimer = 0;
            // As in walking, paths are requested every 6th tick with a direct push when none is
            // found.
            boolean pathFound = getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
            if (!pathFound) moveDirectlyToward(target);
        }
        tryJumpOverStep(target);

        // Stuck detection
        Vec3 currentPos = position();
        // lastPos is null only before the first chase tick, because startChasePhase sets it and
        // the end of this method updates it.
        if (lastPos != null) {
            double moved        = currentPos.distanceTo(lastPos);
            double distToTarget = distanceTo(target);
            // Within 2.2 blocks of the target any stillness is ignored, since the mob is already
            // close enough that aiStep can reach the player.
            if (moved < STUCK_MIN_MOVE && distToTarget > 2.2) {
                if (++stuckTimer >= STUCK_THRESHOLD) {
                    stuckTimer = 0;
                    // The timer resets before handleStuck, so a mob that stays stuck retries every
                    // 40 ticks.
                    handleStuck(target);
                }
            } else {
                stuckTimer = 0;
            }
        }
        // Updated every chase tick, so movement is measured tick to tick and not over the whole
        // 40-tick window.
        lastPos = currentPos;
    }

    /**
     * Sets horizontal velocity to the unit direction times twice the movement attribute, so 0.45
     * during the chase gives 0.9 blocks per tick before friction. Vertical velocity is kept,
     * except that a grounded mob whose target is over half a block higher gets 0.45 upward.
     */
    private void moveDirectlyToward(LivingEntity target) {
        Vec3   direction = target.position().subtract(position()).normalize();
        double speed     = getAttributeValue(Attributes.MOVEMENT_SPEED);
        setDeltaMovement(direction.x * speed * 2.0, getDeltaMovement().y, direction.z * speed * 2.0);
        if (target.getY() > getY() + 0.5 && onGround()) {
            setDeltaMovement(getDeltaMovement().x, 0.45, getDeltaMovement().z);
        }
    }

    /**
     * With block breaking on, it clears a box reaching one block past the hitbox on each
     * horizontal side, from one above the feet block up to one above the top. With it off, it
     * tries random teleports near the target. Both branches then request a new path.
     */
    private void handleStuck(@Nullable LivingEntity target) {
        if (Config.ENABLE_BLOCK_BREAKING.get()) {
            AABB entityBox = getBoundingBox();
            int minX = (int) Math.floor(entityBox.minX - 1);
            int maxX = (int) Math.floor(entityBox.maxX + 1);
            // Adding 1 to the foot level keeps the floor block under the mob.
            int minY = (int) Math.floor(entityBox.minY) + 1;
            int maxY = (int) Math.floor(entityBox.maxY + 1);
            int minZ = (int) Math.floor(entityBox.minZ - 1);
            int maxZ = (int) Math.floor(entityBox.maxZ + 1);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState st = level().getBlockState(pos);
                        // Air, liquids, cobblestone, which the bridge goal places, and the two
                        // related cobble blocks are never broken.
                        if (!st.isAir() && !st.liquid()
                                && !st.is(Blocks.COBBLESTONE)
                                && !st.is(Blocks.MOSSY_COBBLESTONE)
                                && !st.is(Blocks.COBBLED_DEEPSLATE)) {
                            float h = st.getDestroySpeed(level(), pos);
                            // Negative hardness marks unbreakable blocks such as bedrock, and a
                            // hardness of 49.9 or more is also skipped, so obsidian at 50 stays.
                            if (h >= 0.0F && h < 49.9F) {
                                // Passing false destroys without item drops, unlike
                                // BroadcastBlockBreakGoal, which drops items.
                                level().destroyBlock(pos, false);
                            }
                        }
                    }
                }
            }
            if (target != null) getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
        } else {
            if (target != null) {
                // Up to 10 tries within 4 blocks horizontally and 2 vertically of the target; a
                // try counts only when the spot and the block above it are air and randomTeleport,
                // which looks down for ground, succeeds.
                for (int i = 0; i < 10; i++) {
                    double x = target.getX() + (random.nextDouble() - 0.5) * 8.0;
                    double y = target.getY() + (random.nextInt(5) - 2);
                    double z = target.getZ() + (random.nextDouble() - 0.5) * 8.0;
                    BlockPos tpPos = BlockPos.containing(x, y, z);
                    if (level().getBlockState(tpPos).isAir() && level().getBlockState(tpPos.above()).isAir()) {
                        if (randomTeleport(x, y, z, false)) break;
                    }
                }
                getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
            }
        }
    }

    private void stopChaseSound(@Nullable ServerPlayer target) {
        if (target != null) target.connection.send(new ClientboundStopSoundPacket(null, null));
        // Also broadcast to ALL nearby players, not just the target
        AABB box = getBoundingBox().inflate(64.0, 32.0, 64.0);
        // Every player inside a 64 by 32 by 64 box around the mob is sent the stop, creative and
        // spectator players included.
        for (Player p : level().getEntitiesOfClass(Player.class, box, pl -> true)) {
            if (p instanceof ServerPlayer sp) sp.connection.send(new ClientboundStopSoundPacket(null, null));
        }
    }

    /**
     * Normal-mode reward: each stack goes to the inventory, or is dropped at the player if add
     * returns false, and then the mob is discarded.
     */
    private void rewardPlayer(ServerPlayer target) {
        hasEndedTalkPhase = true;
        clearAllFlashesAndSounds();
        // Clears sounds and flashes first, so the talk sound stops before the success message
        // shows.
        sendHudMessage(target, LEVEL_RESULT);
        ItemStack ironReward = new ItemStack(Items.IRON_BLOCK);
        if (!target.getInventory().add(ironReward)) target.drop(ironReward, false);
        // Give one antenna and one signal as lore proof of encounter
        ItemStack antennaReward = new ItemStack(ModItems.ANTENNA.get());
        if (!target.getInventory().add(antennaReward)) target.drop(antennaReward, false);
        ItemStack signalReward = new ItemStack(ModItems.SIGNAL.get());
        if (!target.getInventory().add(signalReward)) target.drop(signalReward, false);
        discard();
    }

    private void rewardPlayerHardmode(ServerPlayer target) {
        hasEndedTalkPhase = true;
        clearAllFlashesAndSounds();
        sendHudMessage(target, LEVEL_RESULT);
        // Hardmode gives two iron blocks instead of one; the antenna and signal match normal mode.
        ItemStack ironReward = new ItemStack(Items.IRON_BLOCK, 2);
        if (!target.getInventory().add(ironReward)) target.drop(ironReward, false);
        ItemStack antennaReward = new ItemStack(ModItems.ANTENNA.get());
        if (!target.getInventory().add(antennaReward)) target.drop(antennaReward, false);
        ItemStack signalReward = new ItemStack(ModItems.SIGNAL.get());
        if (!target.getInventory().add(signalReward)) target.drop(signalReward, false);
        unlockDoors();
        discard();
    }

    /**
     * Rewards for outlasting the chase land at the mob's position, not the player's, and only on a
     * server level.
     */
    private void dropSurvivalRewards() {
        if (level() instanceof ServerLevel sl) {
            sl.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(sl, getX(), getY(), getZ(), new ItemStack(Items.IRON_BLOCK)));
            // Also drop antenna and signal rewards on despawn
            net.minecraft.world.entity.item.ItemEntity ant = new net.minecraft.world.entity.item.ItemEntity(sl, getX(), getY(), getZ(), new ItemStack(ModItems.ANTENNA.get()));
            // The antenna and signal get the default pickup delay; the iron block entity is
            // spawned without this call.
            ant.setDefaultPickUpDelay();
            sl.addFreshEntity(ant);
            net.minecraft.world.entity.item.ItemEntity sig = new net.minecraft.world.entity.item.ItemEntity(sl, getX(), getY(), getZ(), new ItemStack(ModItems.SIGNAL.get()));
            sig.setDefaultPickUpDelay();
            sl.addFreshEntity(sig);
        }
    }

    /**
     * Returns if a kill already happened, then stops sounds, frees doors, sends a flash, schedules
     * the kill sound and kills the player, in that order.
     */
    private void killPlayer(ServerPlayer sp) {
        if (hasKilledPlayer) return;
        hasKilledPlayer = true;
        postKillTicks   = 0;

        // 1) Stop chase music for the target and every nearby player.
        stopChaseSound(sp);
        // Doors are released here too, because a kill ends the encounter without passing through
        // the end-of-talk branch.
        unlockDoors();
        // Extra: scan all players on the server and send stop to anyone in the world.
        // This guarantees nobody keeps hearing the chase music after death.
        if (level().getServer() != null) {
            // Every player on the server receives the stop, on top of the nearby ones
            // stopChaseSound already covered.
            for (ServerPlayer player : level().getServer().getPlayerList().getPlayers()) {
                player.connection.send(new ClientboundStopSoundPacket(null, null));
            }
        }
        ModNetwork.sendBroadcastFlash(sp, 0);

        // 2) Play the kill sound two ticks later at the player's position
        if (level() instanceof ServerLevel sl) {
            // The position is captured now so the delayed sound plays where the player stood, even
            // after they respawn elsewhere.
            final BlockPos killPos = sp.blockPosition().immutable();
            sl.getServer().tell(new TickTask(sl.getServer().getTickCount() + 2,
                () -> sl.playSound(null, killPos, ModSounds.BROADCAST_KILL.get(), SoundSource.HOSTILE, 5.0F, 1.0F)));
        }

        // 3) Kill the player: clear invulnerability time, absorption and effects,
        //    hit once with the broadcast damage source at 1 health.
        {
            // The cast matches the server-only path: aiStep returns on the client before it can
            // call killPlayer.
            DamageSource killSource = ModDamageTypes.broadcast((ServerLevel) level(), this);
            // Zeroing invulnerableTime lets the hit land even right after other damage, and with
            // absorption and effects removed and health at 1, a 1-point hit usually ends at zero.
            sp.invulnerableTime = 0;
            sp.setAbsorptionAmount(0.0F);
            sp.removeAllEffects();
            sp.setHealth(1.0F);
            sp.hurt(killSource, 1.0F);
            // Fallback: force the death if the hit did not kill.
            if (sp.isAlive()) {
                // If the player survived the hit, health is set to zero and die() runs with the
                // same damage source, so the death message still names this source.
                sp.setHealth(0.0F);
                sp.die(killSource);
            }
        }
    }

    // ── Ambient aura ──────────────────────────────────────────────
    private void tickAuraSound(@Nullable ServerPlayer target) {
        // The timer runs even without a target, so the first sound after finding one may come
        // sooner than 60 ticks.
        if (++auraSoundTimer < AURA_LOOP_TICKS) return;
        auraSoundTimer = 0;
        if (target == null) return;
        double dist = distanceTo(target);
        if (dist <= AURA_NEAR_DIST) {
            // Volume falls linearly with distance and has a floor of 0.1: at 15 blocks 1 - 15/30 =
            // 0.5, while at 29 blocks the 0.033 is raised to 0.1.
            float volume = (float) Math.max(0.1, 1.0 - (dist / AURA_NEAR_DIST));
            // Played at the target's block, not the mob's, so the player hears it from their own
            // position.
            level().playSound(null, target.blockPosition(), ModSounds.BROADCAST_AURA.get(), SoundSource.HOSTILE, volume, 1.0F);
        }
    }

    private void tickMessages(@Nullable ServerPlayer target) {
        if (target == null) return;
        double dist = distanceTo(target);
        // Beyond 20 blocks the timer does not advance, so messages resume only after 100 more
        // ticks spent in range.
        if (dist > 20.0) return;
        if (++messageTimer < MESSAGE_INTERVAL) return;
        messageTimer = 0;
        String[] messages = isAprilFools ? APPROACH_MESSAGES_UWU : APPROACH_MESSAGES;
        String msg = messages[random.nextInt(messages.length)];
        // The distance is truncated, so 12.9 blocks shows as "[12 blocks away]".
        sendHudMessage(target, msg + " [" + (int) dist + " blocks away]");
    }

    // ── HUD strings ───────────────────────────────────────────────
    private static final String LEVEL_RESULT = "You have successfully escaped.";

    private void sendHudMessage(ServerPlayer target, String text) {
        // Passing true shows the text in the action bar above the hotbar instead of the chat.
        target.displayClientMessage(Component.literal(text), true);
    }

    // ── Target resolution ────────────────────────────────────────
    @Nullable
    private ServerPlayer resolveTarget() {
        // Without a server no player list exists, so there is no target.
        if (level().getServer() == null) return null;

        // 1. Try to keep the cached target (but drop it if they moved too far away)
        if (targetPlayerUUID != null) {
            // A UUID lookup through the player list finds the player anywhere on the server, so
            // the level check below is needed to keep them in this dimension.
            ServerPlayer sp = level().getServer().getPlayerList().getPlayer(targetPlayerUUID);
            if (sp != null && sp.isAlive() && sp.level() == level() && !sp.isCreative() && !sp.isSpectator()) {
                // Stop chasing if they've teleported so far away that we'd force-load their chunks
                if (distanceToSqr(sp) > MAX_SAFE_TRACK_DIST * MAX_SAFE_TRACK_DIST) {
                    // Squared distance is compared with 512 squared, which avoids a square root;
                    // dropping the target also stops the current path.
                    getNavigation().stop();
                    targetPlayerUUID = null;
                    setTarget(null);
                } else {
                    // Sets the mob's target each call, overriding whatever the target selector
                    // goal chose.
                    setTarget(sp);
                    return sp;
                }
            }
            // This is reached when the cached player is offline, dead, in creative or spectator
            // mode, in another dimension, or was just dropped for distance. The nearest-player
            // search below then runs in the same call.
            targetPlayerUUID = null;
        }

        // 2. Find closest valid player
        List<Player> candidates = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(DETECT_RANGE_H, DETECT_RANGE_V, DETECT_RANGE_H),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());

        // Linear scan for the smallest squared distance; on a tie the player found first wins.
        Player nearest = null;
        double nearestDsq = Double.MAX_VALUE;
        for (Player p : candidates) {
            double dsq = this.distanceToSqr(p);
            if (dsq < nearestDsq) { nearestDsq = dsq; nearest = p; }
        }

        // The instanceof test also rejects null when the box held no candidate, and the chosen
        // player becomes the new cached target.
        if (nearest instanceof ServerPlayer sp) {
            targetPlayerUUID = sp.getUUID();
            setTarget(sp);
            return sp;
        }
        return null;
    }

    // ── GeckoLib ──────────────────────────────────────────────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The controller runs animController every frame, with a transition length of 0 ticks.
        registrar.add(new AnimationController<BroadcastEntity>(this,
                "broadcast_controller", 0, this::animController));
    }

    /**
     * Client-side memory of the last values applied; -1 matches no state, so the first call always
     * sets an animation.
     */
    private int     lastAnimState = -1;
    private boolean lastAprilState = false;

    /**
     * Reads both synched values and only changes the animation when the state number or the April
     * flag differs from the previous call.
     */
    private PlayState animController(AnimationState<BroadcastEntity> state) {
        int s = this.entityData.get(DATA_STATE);
        boolean april = this.entityData.get(DATA_APRIL);
        boolean aprilChanged = april != lastAprilState;
        if (s != lastAnimState || aprilChanged) {
            lastAnimState = s;
            lastAprilState = april;
            AnimationController<?> ctrl = state.getController();
            // Stopping and resetting before setAnimation makes the new loop start from its first
            // frame, even when switching between two loops that share bones.
            ctrl.stop();
            ctrl.forceAnimationReset();
            if (april) {
                switch (s) {
                    case STATE_WALKING  -> ctrl.setAnimation(ANIM_UWU_WALK);
                    case STATE_TALKING  -> ctrl.setAnimation(ANIM_UWU_TALK);
                    case STATE_ERROR    -> ctrl.setAnimation(ANIM_ERROR);
                    case STATE_CHASING  -> ctrl.setAnimation(ANIM_CHASE);
                    default             -> ctrl.setAnimation(ANIM_UWU_IDLE);
                }
            } else {
                switch (s) {
                    case STATE_WALKING  -> ctrl.setAnimation(ANIM_WALK);
                    case STATE_TALKING  -> ctrl.setAnimation(ANIM_TALK);
                    case STATE_ERROR    -> ctrl.setAnimation(ANIM_ERROR);
                    case STATE_CHASING  -> ctrl.setAnimation(ANIM_CHASE);
                    default             -> ctrl.setAnimation(ANIM_IDLE);
                }
            }
        }
        // CONTINUE keeps the controller playing whatever animation was last set.
        return PlayState.CONTINUE;
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * No ambient, hurt or death sounds; every sound this mob makes comes from the explicit
     * playSound calls above.
     */
    @Override @Nullable protected SoundEvent getAmbientSound()                        { return null; }
    @Override @Nullable protected SoundEvent getHurtSound(DamageSource src)            { return null; }
    @Override @Nullable protected SoundEvent getDeathSound()                          { return null; }
    /**
     * Peaceful difficulty removes the mob even though onAddedToLevel marks it persistent.
     */
    @Override protected boolean shouldDespawnInPeaceful()                              { return true; }
    /**
     * Other entities cannot push it, which keeps it in place during talk and the chase freeze.
     */
    @Override public boolean isPushable()                                              { return false; }
    @Override public boolean shouldShowName() { return false; }

    // ── Navigation Goals ──────────────────────────────────────────────────

    static class BroadcastCobbleBridgeGoal extends Goal {
        /**
         * Goal that turns the mob's surroundings into cobblestone whenever water or lava lies in
         * the 3 by 3 by 3 cube around its feet block.
         */
        private final BroadcastEntity broadcast;
        private int placeTimer = 0;
        /**
         * Blocks are placed on every 4th tick while the goal runs.
         */
        private static final int PLACE_INTERVAL = 4;
        /**
         * Offsets run from -1 to +2, so each platform is 4 by 4 and shifted toward +X and +Z; feet
         * at (10, 64, 10) give a platform at x 9..12, z 9..12, y 63.
         */
        private static final int PLATFORM_MIN = -1;
        private static final int PLATFORM_MAX = 2;

        BroadcastCobbleBridgeGoal(BroadcastEntity entity) {
            this.broadcast = entity;
        }

        @Override
        public boolean canUse() {
            // Starting and continuing use the same test, so the goal ends as soon as no water or
            // lava is left in the cube.
            return this.isInOrNearFluid();
        }

        @Override
        public boolean canContinueToUse() {
            return this.isInOrNearFluid();
        }

        private boolean isInOrNearFluid() {
            BlockPos feet = this.broadcast.blockPosition();
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dy = -1; dy <= 1; ++dy) {
                    for (int dz = -1; dz <= 1; ++dz) {
                        BlockState state = this.broadcast.level().getBlockState(feet.offset(dx, dy, dz));
                        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA)) return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void tick() {
            // The counter lives in the goal, so it continues from its last value when the goal
            // restarts.
            if (++this.placeTimer < PLACE_INTERVAL) return;
            this.placeTimer = 0;

            BlockPos feet = this.broadcast.blockPosition();
            int stepX = 0, stepZ = 0;

            LivingEntity target = this.broadcast.getTarget();
            if (target != null) {
                double dx = target.getX() - this.broadcast.getX();
                double dz = target.getZ() - this.broadcast.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0.1) {
                    // signum gives -1, 0 or 1 on each axis, so the ahead platform moves one block
                    // diagonally when the target is off both axes.
                    stepX = (int) Math.signum(dx);
                    stepZ = (int) Math.signum(dz);
                }
            }

            // Platform below the feet (PLATFORM_MIN to PLATFORM_MAX for wider coverage)
            BlockPos platformY = feet.below();
            for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; ++dx) {
                for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; ++dz) {
                    // placeCobble also fills air, so this platform bridges gaps under the feet as
                    // well as fluid.
                    placeCobble(platformY.offset(dx, 0, dz));
                }
            }

            // Ahead platform (only if there is a target to head toward)
            if (stepX != 0 || stepZ != 0) {
                // Centred one block toward the target at the same height as the foot platform.
                BlockPos ahead = feet.offset(stepX, -1, stepZ);
                for (int dx = PLATFORM_MIN; dx <= PLATFORM_MAX; ++dx) {
                    for (int dz = PLATFORM_MIN; dz <= PLATFORM_MAX; ++dz) {
                        placeCobble(ahead.offset(dx, 0, dz));
                    }
                }
            }

            // Fill any exposed water/lava at the entity's feet level.
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dz = -1; dz <= 1; ++dz) {
                    BlockPos atFeet = feet.offset(dx, 0, dz);
                    BlockState s = this.broadcast.level().getBlockState(atFeet);
                    if (s.is(Blocks.WATER) || s.is(Blocks.LAVA)) {
                        // Only fluid is replaced at foot level, so the mob is not boxed in by new
                        // blocks at its own height.
                        placeCobble(atFeet);
                    }
                }
            }
        }

        private void placeCobble(BlockPos pos) {
            BlockState current = this.broadcast.level().getBlockState(pos);
            // Only water, lava or air are replaced, and flag 3 notifies neighbours and sends the
            // change to clients.
            if (current.is(Blocks.WATER) || current.is(Blocks.LAVA) || current.isAir()) {
                this.broadcast.level().setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Goal that clears a corridor toward the target and the blocks around the mob's hitbox during
     * WALKING and CHASING, while block breaking is enabled.
     */
    static class BroadcastBlockBreakGoal extends Goal {
        private final BroadcastEntity broadcast;
        /**
         * Same hardness limit as handleStuck: obsidian at 50 and unbreakable blocks with negative
         * hardness are never broken.
         */
        private static final float MAX_HARDNESS = 49.9F;

        BroadcastBlockBreakGoal(BroadcastEntity entity) {
            this.broadcast = entity;
        }

        @Override
        public boolean canUse() {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return false;
            // TALKING is excluded, so no blocks break during the talk sequence.
            if (this.broadcast.phase != Phase.WALKING && this.broadcast.phase != Phase.CHASING) return false;
            // Don't break blocks during the chase freeze (just teleported, safe window)
            if (this.broadcast.phase == Phase.CHASING && this.broadcast.chaseFreezeTicks < CHASE_FREEZE_TICKS) return false;
            LivingEntity target = this.broadcast.getTarget();
            if (target instanceof Player player) {
                // Needs a player target outside creative and spectator; resolveTarget keeps that
                // target fresh each tick.
                return !player.isCreative() && !player.isSpectator();
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // The config is checked again on every continuation, so turning it off stops the goal
            // on the next check.
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return false;
            return canUse();
        }

        @Override
        public void tick() {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return;
            LivingEntity target = this.broadcast.getTarget();
            if (target == null) return;

            // Sweep a forward corridor 0.5→4.5 blocks, center + both sides
            Vec3 from = this.broadcast.position();
            // The direction is a normalized 3D vector, so a target far above or below shortens the
            // horizontal reach; with the target straight overhead, perp normalizes to zero and the
            // corridor becomes one column.
            Vec3 dir  = target.position().subtract(from).normalize();
            Vec3 perp = new Vec3(-dir.z, 0, dir.x).normalize();

            // Nine steps from 0.5 to 4.5, three lateral offsets and seven heights give up to 189
            // block checks per tick, starting one block above the foot block.
            for (double step = 0.5; step <= 4.5; step += 0.5) {
                for (double lat : new double[]{0.0, 0.5, -0.5}) {
                    double cx = from.x + dir.x * step + perp.x * lat;
                    double cz = from.z + dir.z * step + perp.z * lat;
                    for (int dy = 1; dy <= 7; ++dy) {
                        tryBreak(new BlockPos(
                            (int) Math.floor(cx),
                            (int) Math.floor(from.y) + dy,
                            (int) Math.floor(cz)));
                    }
                }
            }

            // Always clear blocks directly adjacent to the entity's own bounding box
            AABB box = this.broadcast.getBoundingBox().inflate(0.3);
            // Covers the hitbox grown by 0.3 blocks, from one above the feet block up to one above
            // the top, so blocks pressing on the mob's sides and head are cleared.
            for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX) ; ++bx) {
                for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ); ++bz) {
                    for (int by = (int) Math.floor(box.minY) + 1; by <= (int) Math.floor(box.maxY) + 1; ++by) {
                        tryBreak(new BlockPos(bx, by, bz));
                    }
                }
            }
        }

        /**
         * Any position at or below the block under the feet is refused, so the mob never digs its
         * own floor.
         */
        private void tryBreak(BlockPos pos) {
            if (!Config.ENABLE_BLOCK_BREAKING.get()) return; // Double-check inside tryBreak
            
            // Never break blocks below the entity's feet
            BlockPos feet = this.broadcast.blockPosition();
            BlockPos floorPos = feet.below();
            if (pos.equals(floorPos)) return;
            if (pos.getY() <= floorPos.getY()) return;
            
            BlockState state = this.broadcast.level().getBlockState(pos);
            // Air and liquids are skipped, as is cobblestone and its two related blocks, which
            // keeps the bridge goal's platforms in place.
            if (state.isAir() || state.liquid()) return;
            if (state.is(Blocks.COBBLESTONE) || state.is(Blocks.MOSSY_COBBLESTONE) || state.is(Blocks.COBBLED_DEEPSLATE)) return;
            float h = state.getDestroySpeed(this.broadcast.level(), pos);
            // Passing true drops the broken block as items, unlike handleStuck's breaking.
            if (h >= 0.0F && h < MAX_HARDNESS) this.broadcast.level().destroyBlock(pos, true);
        }
    }
}
