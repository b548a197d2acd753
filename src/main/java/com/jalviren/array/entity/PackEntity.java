/*
 * A hostile GeckoLib-animated mob that hunts nearby non-creative, non-spectator players and, while
 * chasing, spawns weaker copies of itself, marked by isClone in this same class. hurt() applies
 * damage directly rather than through vanilla, and a lethal hit starts a pending death that tick()
 * plays out over 60 ticks before die() and discard(). On the server, tick() runs suffocation
 * escape, the hurt-flash timer and the death sequence, then target pickup, chase speed, barking
 * and clone spawning. Three synced values carry dying, death progress and hurt flash to the client
 * for animController and the renderer getters. Chase, clone, lore and death progress survive
 * saves.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.damage.ModDamageTypes;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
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
 * One class serves both the original Pack and its clones. Clones are built by spawnClone() with
 * isClone set, so they never spawn clones, never unlock lore and use the clone health and damage
 * values.
 */
public class PackEntity extends Monster implements GeoEntity {

    // Combat constants
    private static final double DETECT_RANGE  = 10.0;
    /**
     * These are written as the base MOVEMENT_SPEED attribute. The goals use a speed modifier of
     * 1.0, so the chase and stroll goals move at exactly these values.
     */
    private static final double CHASE_SPEED   = 0.45;
    private static final double WANDER_SPEED  = 0.20;
    private static final float PACK_HEALTH    = 35.0F;
    private static final float CLONE_HEALTH   = 17.0F;
    private static final float PACK_DAMAGE_NORMAL = 4.0F;
    private static final float PACK_DAMAGE_HARD   = 8.0F;
    private static final float CLONE_DAMAGE_NORMAL = 1.5F;
    private static final float CLONE_DAMAGE_HARD   = 3.0F;
    /**
     * This caps cloneCount, and only the original Pack uses it. For example, on normal settings a
     * Pack stops cloning after its sixth successful spawn.
     */
    private static final int MAX_CLONES_NORMAL = 6;
    private static final int MAX_CLONES_HARD   = 12;
    /**
     * These are ticks between clone attempts while chasing. Hardmode halves the wait (100 instead
     * of 200) and doubles the cap.
     */
    private static final int CLONE_INTERVAL_NORMAL = 200;
    private static final int CLONE_INTERVAL_HARD   = 100;
    /**
     * tick() sets the bark delay as 100 + nextInt(200), which gives 100 to 299 ticks between
     * barks.
     */
    private static final int BARK_INTERVAL_MIN = 100;
    private static final int BARK_INTERVAL_MAX = 300;
    /**
     * The whole death sequence lasts 20 rotation ticks plus 40 lying ticks, so die() and discard()
     * run 60 server ticks after the lethal hit.
     */
    private static final int DEATH_ROTATION_TICKS = 20;
    private static final int DEATH_LIE_TICKS = 40;
    private static final int HURT_FLASH_DURATION = 5;    // how many ticks the red hurt-flash lasts on client
    private static final int SUFFOCATE_ESCAPE_TICKS = 3;  // ticks before teleporting out of blocks
    /**
     * teleportToSafePosition tries radii 1 through 5 before falling back to the straight-up
     * search.
     */
    private static final int SUFFOCATE_SCAN_RADIUS = 5;   // scan radius for safe teleport

    // Lore
    private boolean packLoreUnlocked = false;

    // GeckoLib
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation ANIM_IDLE = RawAnimation.begin()
            .thenLoop("animation.pack.idle");

    private static final RawAnimation ANIM_WALK = RawAnimation.begin()
            .thenLoop("animation.pack.walk");

    private static final RawAnimation ANIM_ATTACK = RawAnimation.begin()
            .thenPlay("animation.pack.attack");

    /**
     * PlayAndHold keeps the last death frame on screen until the entity is discarded, instead of
     * looping like idle and walk.
     */
    private static final RawAnimation ANIM_DEATH = RawAnimation.begin()
            .thenPlayAndHold("animation.pack.death");
    

    /**
     * The server writes these values and the client reads them through the ForRenderer getters.
     * The animation and hurt tint therefore follow server state, not client-side fields such as
     * isDying.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_DYING =
            SynchedEntityData.defineId(PackEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_DEATH_TICKS =
            SynchedEntityData.defineId(PackEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SHOW_HURT =
            SynchedEntityData.defineId(PackEntity.class, EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IS_DYING, false);
        builder.define(DATA_DEATH_TICKS, 0);
        builder.define(DATA_SHOW_HURT, false);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The 3 is the transition length in ticks when animController switches animations.
        registrar.add(new AnimationController<>(this, "movement_controller", 3, this::animController));
    }

    /**
     * This runs on the client. The checks are ordered so that death overrides an attack swing, and
     * an attack swing overrides walking. swinging is the vanilla arm-swing flag, so the attack
     * clip lasts as long as that swing.
     */
    private PlayState animController(AnimationState<PackEntity> state) {
        // Priority: death > attack > walk > idle
        
        // Death takes highest priority - use synchronized state for immediate response
        if (isDyingForRenderer()) {
            state.getController().setAnimation(ANIM_DEATH);
            return PlayState.CONTINUE;
        }
        
        // Attack - driven by the swinging flag
        if (this.swinging) {
            state.getController().setAnimation(ANIM_ATTACK);
            return PlayState.CONTINUE;
        }
        
        // Movement
        if (state.isMoving()) {
            state.getController().setAnimation(ANIM_WALK);
            return PlayState.CONTINUE;
        }
        
        // Default idle - always play when not doing anything else
        state.getController().setAnimation(ANIM_IDLE);
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * These read synced data, so they give server values on the client. The plain isDying field is
     * only kept up to date on the server.
     */
    public boolean isDyingForRenderer() {
        return this.entityData.get(DATA_IS_DYING);
    }
    public int getDeathTimeForRenderer() {
        return this.entityData.get(DATA_DEATH_TICKS);
    }
    public boolean isShowingHurtForRenderer() {
        return this.entityData.get(DATA_SHOW_HURT);
    }

    /**
     * This keeps the server-side field and the synced flag equal. hurt() relies on the field, and
     * the client relies on the flag.
     */
    private void setSynchedDying(boolean value) {
        this.isDying = value;
        this.entityData.set(DATA_IS_DYING, value);
    }
    private void setSynchedDeathTicks(int ticks) {
        this.entityData.set(DATA_DEATH_TICKS, ticks);
    }
    private void setSynchedHurt(boolean value) {
        this.entityData.set(DATA_SHOW_HURT, value);
    }

    // State
    private boolean isClone = false;
    /**
     * This counts only successful clone spawns, so failed placement attempts do not use up the
     * cap. It is saved with the entity.
     */
    private int cloneCount = 0;
    /**
     * This starts at the normal interval. finalizeSpawn replaces it with the hardmode interval
     * when hardmode is on, and a save tag replaces it on load.
     */
    private int cloneTimer = CLONE_INTERVAL_NORMAL;
    private int barkTimer = 0;
    private boolean howlPlayed = false;
    private boolean isChasing = false;
    private boolean wasHardmode = false;
    /**
     * This is set only on clones, from the parent's UUID in spawnClone(), and is written to the
     * save tag.
     */
    @Nullable private UUID originalPackUUID = null; // for clones: UUID of the Pack parent
    /**
     * The field is package-visible. alertPackToAttacker reads it on other PackEntity instances to
     * skip dying ones.
     */
    boolean isDying = false;
    private int deathRotationTicks = 0;
    private int deathLieTicks = 0;
    /**
     * This is true from the lethal hit until the lie phase ends. While it is true, tick() returns
     * early and skips all chase logic. deathSource holds the lethal hit so that die() can use it
     * later.
     */
    private boolean deathPending = false;
    @Nullable private DamageSource deathSource = null;
    /**
     * A non-lethal hit sets this, and tick() counts hurtClearTicks up to HURT_FLASH_DURATION
     * before turning the synced flash off.
     */
    private boolean scheduleHurtClear = false;
    private int hurtClearTicks = 0;
    private int suffocatingTicks = 0;

    public PackEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 3;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // With door opening and passing enabled, paths through doors are accepted. Without this,
        // doorways would count as walls when chasing.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    /**
     * These are the original Pack's attributes. finalizeSpawn later raises ATTACK_DAMAGE to 8 on
     * hardmode, but the actual hit damage comes from doHurtTarget's constants.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, PACK_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, WANDER_SPEED)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_DAMAGE, PACK_DAMAGE_NORMAL)
                .add(Attributes.ATTACK_SPEED, 1.0);
    }

    /**
     * These are the clone attributes. spawnClone still sets max health, health, damage and speed
     * explicitly on each clone after creating it.
     */
    public static AttributeSupplier.Builder createCloneAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, CLONE_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, WANDER_SPEED)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_DAMAGE, CLONE_DAMAGE_NORMAL)
                .add(Attributes.ATTACK_SPEED, 1.0);
    }

    /**
     * Melee sits above strolling, so the chase wins when a target exists. The true argument makes
     * the attack goal keep following a target it cannot currently see.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0, true));
        this.goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
        // The target is re-checked at random intervals (10) and must be visible (true). The
        // predicate also requires it within DETECT_RANGE as a straight-line distance, on top of
        // the goal's own follow range.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                p -> p instanceof Player player && !player.isCreative() && !player.isSpectator()
                        && player.isAlive() && distanceTo(player) <= DETECT_RANGE));
    }

    // Never report being stuck inside a block
    @Override
    public boolean isInWall() { return false; }

    // Hurt: own logic, ignore iframes
    // Client-side: only return false (no server logic)
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The client never applies damage. All health changes and death state come from the server
        // and reach the client through synced data.
        if (level().isClientSide()) return false;
        
        // Once the death sequence has started, every further hit is refused, so the 0.01 health
        // cannot be knocked to zero.
        if (this.isDying) return false;

        // We take every damage type but NEVER suffocation
        if (source == damageSources().inWall()
                || (source.is(DamageTypeTags.BYPASSES_ARMOR) && source.getMsgId() != null && source.getMsgId().equals("inWall"))) {
            // This matches the level's inWall source, or any armor-bypassing source with the
            // inWall message id. Such hits are dropped before the flash, knockback or alert can
            // run.
            return false; // Ignore suffocation
        }

        // Show hurt flash on client via synced data
        setSynchedHurt(true);
        // Resetting vanilla's invulnerability window lets rapid hits from several attackers each
        // land on the next tick.
        this.invulnerableTime = 0;

        // The knockback is the horizontal direction away from the attacker, scaled to 0.4, plus
        // 0.3 upward. For example, an attacker 3 blocks west and 4 north gives dist 5 and a motion
        // of (0.24, 0.3, 0.32). If both stand on the same spot, dist is 0 and only the upward push
        // applies.
        if (source.getEntity() != null) {
            double dx = getX() - source.getEntity().getX();
            double dz = getZ() - source.getEntity().getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0) { dx /= dist; dz /= dist; }
            this.setDeltaMovement(dx * 0.4, 0.3, dz * 0.4);
            this.hasImpulse = true;

            // Only non-Pack living attackers trigger the alert, so clones hitting each other or
            // the original do not start a chase.
            if (source.getEntity() instanceof LivingEntity attacker && attacker != this && !(attacker instanceof PackEntity)) {
                alertPackToAttacker(attacker);
            }
        }

        // Lethal damage does not reach vanilla death at once. Health is held at 0.01 and the mob
        // made invulnerable, so it stays alive while deathPending drives the rotate-then-lie
        // sequence in tick(), which ends with die() for this hit and then discard(). super.hurt is
        // never called, so armor and absorption play no part in any hit.
        if (this.getHealth() - amount <= 0.0F) {
            setSynchedDying(true);
            this.deathPending = true;
            this.deathSource = source;
            this.deathRotationTicks = 0;
            this.deathLieTicks = 0;
            setSynchedDeathTicks(0);
            setSynchedHurt(true);
            level().playSound(null, this.blockPosition(), ModSounds.PACK_DEATH.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
            this.setHealth(0.01F);
            this.setInvulnerable(true);
            return true;
        }

        // Normal damage
        this.setHealth(this.getHealth() - amount);
        // This hit is below lethal, so health is lowered directly with no armor or absorption, and
        // the mod's own hurt sound plays because getHurtSound returns null.
        level().playSound(null, this.blockPosition(), ModSounds.PACK_HURT.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        
        // Schedule clearing the hurt flag after a few ticks
        this.scheduleHurtClear = true;
        // The counter restarts on every hit, so repeated hits keep the flash on until 5 ticks
        // after the last one.
        this.hurtClearTicks = 0;
        
        return true;
    }

    /**
     * This recruits every other live, non-dying PackEntity nearby, whether an original or a clone,
     * to the same attacker. Each one switches to chase speed at once. If the attacker is a
     * creative-mode player, tick() drops it again on the next tick.
     */
    private void alertPackToAttacker(LivingEntity attacker) {
        if (!(level() instanceof ServerLevel)) return;
        if (this.isDying || this.deathPending) return;
        this.setTarget(attacker);
        this.isChasing = true;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
        // Inflating by 15 makes a box 15 blocks larger on every side, so the reach is a cube
        // rather than a sphere.
        AABB alertBox = this.getBoundingBox().inflate(15.0);
        List<PackEntity> nearbyPack = level().getEntitiesOfClass(PackEntity.class, alertBox,
                p -> p != this && p.isAlive() && !p.isDying && !p.deathPending);
        for (PackEntity pack : nearbyPack) {
            pack.setTarget(attacker);
            pack.isChasing = true;
            pack.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
        }
    }

    // Only remove after death lie animation completes
    @Override
    public void remove(Entity.RemovalReason reason) {
        // While dying, all other removal reasons are ignored, so the corpse lasts until tick()
        // finishes. By the time tick() calls discard(), deathPending is already false, so that
        // call passes through this guard.
        if (this.isDying && this.deathPending && reason != Entity.RemovalReason.DISCARDED) {
            return; // ignore removal calls until death animation completes (except DISCARDED from our own code)
        }
        super.remove(reason);
    }

    @Override
    public void travel(Vec3 travelVector) {
        // Zeroing motion and skipping vanilla travel keeps knockback and gravity from moving the
        // body during the death animation.
        if (this.isDying) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        super.travel(travelVector);
    }

    // Attack damage depends on clone status and hardmode
    @Override
    public boolean doHurtTarget(Entity target) {
        // A mob that is already dying cannot land hits, even if a melee goal tick fires before the
        // death state clears its target.
        if (this.isDying || this.deathPending) return false;
        if (level() instanceof ServerLevel sl) {
            float damage;
            // This is the damage table: a clone deals 1.5 or 3, and the original deals 4 or 8,
            // each pair being normal then hardmode. The values come from wasHardmode captured at
            // spawn or load, not from the live config.
            if (isClone) damage = wasHardmode ? CLONE_DAMAGE_HARD : CLONE_DAMAGE_NORMAL;
            else damage = wasHardmode ? PACK_DAMAGE_HARD : PACK_DAMAGE_NORMAL;
            DamageSource src = ModDamageTypes.pack(sl, this);
            // The hit uses the mod's pack damage source instead of vanilla mob attack. Vanilla
            // attack extras such as knockback are not applied. The bark pitch is random between
            // 0.8 and 1.2.
            boolean hit = target.hurt(src, damage);
            if (hit) level().playSound(null, this.blockPosition(), ModSounds.PACK_BARK.get(), SoundSource.HOSTILE, 1.0F, 0.8F + random.nextFloat() * 0.4F);
            return hit;
        }
        // This is reached only on the client, where the vanilla attack path runs.
        return super.doHurtTarget(target);
    }

    /**
     * Pathfinding may plan drops of up to 8 blocks.
     */
    @Override
    public int getMaxFallDistance() { return 8; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Every field is stored under a Pack-prefixed key. The reader checks each key before
        // reading, so older saves without some keys keep the field defaults.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PackIsClone", isClone);
        tag.putInt("PackCloneCount", cloneCount);
        tag.putInt("PackCloneTimer", cloneTimer);
        tag.putBoolean("PackHowlPlayed", howlPlayed);
        tag.putBoolean("PackIsChasing", isChasing);
        tag.putBoolean("PackIsDying", isDying);
        tag.putBoolean("PackDeathPending", deathPending);
        tag.putInt("PackDeathRotationTicks", deathRotationTicks);
        tag.putBoolean("PackLoreUnlocked", packLoreUnlocked);
        tag.putInt("PackDeathLieTicks", deathLieTicks);
        tag.putBoolean("PackWasHardmode", wasHardmode);
        if (originalPackUUID != null) tag.putUUID("OriginalPackUUID", originalPackUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("PackIsClone")) isClone = tag.getBoolean("PackIsClone");
        if (tag.contains("PackCloneCount")) cloneCount = tag.getInt("PackCloneCount");
        if (tag.contains("PackCloneTimer")) cloneTimer = tag.getInt("PackCloneTimer");
        if (tag.contains("PackHowlPlayed")) howlPlayed = tag.getBoolean("PackHowlPlayed");
        if (tag.contains("PackIsChasing")) isChasing = tag.getBoolean("PackIsChasing");
        if (tag.contains("PackLoreUnlocked")) packLoreUnlocked = tag.getBoolean("PackLoreUnlocked");
        if (tag.contains("PackWasHardmode")) wasHardmode = tag.getBoolean("PackWasHardmode");
        // A mob saved mid-death reloads with the dying flag and the hurt tint already on, so the
        // client shows the held death pose at once.
        if (tag.contains("PackIsDying")) {
            isDying = tag.getBoolean("PackIsDying");
            this.entityData.set(DATA_IS_DYING, isDying);
            if (isDying) this.entityData.set(DATA_SHOW_HURT, true);
        }
        if (tag.contains("PackDeathPending")) deathPending = tag.getBoolean("PackDeathPending");
        if (tag.contains("PackDeathRotationTicks")) {
            deathRotationTicks = tag.getInt("PackDeathRotationTicks");
            // The synced tick count is capped at DEATH_ROTATION_TICKS. For example, a saved 20
            // rotation ticks plus 15 lie ticks restores the renderer at 20 and the lie counter at
            // 15.
            this.entityData.set(DATA_DEATH_TICKS, Math.min(deathRotationTicks, DEATH_ROTATION_TICKS));
        }
        if (tag.contains("PackDeathLieTicks")) deathLieTicks = tag.getInt("PackDeathLieTicks");
        if (tag.hasUUID("OriginalPackUUID")) originalPackUUID = tag.getUUID("OriginalPackUUID");
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnData);
        // If the config value cannot be read, the code falls back to normal mode instead of
        // failing the spawn.
        try { wasHardmode = Config.ENABLE_HARDMODE.get(); } catch (Exception e) { wasHardmode = false; }
        // Clones are skipped because spawnClone sets their damage from the parent's mode.
        if (!isClone) getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(wasHardmode ? PACK_DAMAGE_HARD : PACK_DAMAGE_NORMAL);
        // The first clone arrives one full interval after the chase starts.
        this.cloneTimer = wasHardmode ? CLONE_INTERVAL_HARD : CLONE_INTERVAL_NORMAL;
        return result;
    }

    /**
     * Every player on the server gets the lore entry, not just the ones who saw the mob. The
     * method does nothing on the client or when no server is attached.
     */
    private void unlockLoreForAllPlayers(String loreId) {
        if (!(level() instanceof ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers())
            LoreBookEvents.unlock(sp, loreId);
    }

    @Override
    public void tick() {
        // Vanilla ticking runs on both sides first. Everything after the early return is
        // server-only.
        super.tick();
        if (level().isClientSide()) return; // client tick: only render, no logic

        // Suffocation escape: if stuck in blocks for 3 ticks, teleport to safety
        tickSuffocationEscape();

        // Hurt flash clear logic
        if (this.scheduleHurtClear && !this.isDying) {
            this.hurtClearTicks++;
            // The flash clears after 5 ticks counted from the last non-lethal hit. While dying,
            // this branch is skipped, so the tint set by the lethal hit stays on until removal.
            if (this.hurtClearTicks >= HURT_FLASH_DURATION) {
                this.scheduleHurtClear = false;
                this.hurtClearTicks = 0;
                setSynchedHurt(false);
            }
        }

        // Death: rotate over 20 ticks, then lie dead for 40 ticks before removal
        if (this.deathPending) {
            // Clearing target, last-hurt mob and swing each tick keeps goals and animController
            // from going back to attacking during the sequence.
            this.setTarget(null);
            this.setLastHurtMob(null);
            this.swinging = false; // stop attack animation
            // Phase one advances the synced counter from 1 to 20, one step per tick, for the
            // renderer's rotation. Phase two starts only after that and counts deathLieTicks from
            // 1 to 40.
            if (this.deathRotationTicks < DEATH_ROTATION_TICKS) {
                this.deathRotationTicks++;
                setSynchedDeathTicks(this.deathRotationTicks);
            } else {
                this.deathLieTicks++;
                if (this.deathLieTicks >= DEATH_LIE_TICKS) {
                    this.deathPending = false;
                    // The flag is cleared before die() so that vanilla death handling runs on a
                    // mob that is no longer invulnerable.
                    this.setInvulnerable(false);
                    // Vanilla death gives the kill credit, experience and loot of the lethal hit.
                    if (this.deathSource != null) {
                        // Crediting a player attacker lets vanilla death award player-only
                        // experience and drops. deathSource is not saved, so a mob reloaded
                        // mid-death reaches this point with it null and is only discarded.
                        if (this.deathSource.getEntity() instanceof Player player) this.setLastHurtByPlayer(player);
                        this.die(this.deathSource);
                    }
                    // discard() removes with the DISCARDED reason.
                    this.discard();
                }
            }
            // This runs every dying tick, including the final one, and then returns, so none of
            // the targeting or cloning below runs while dying.
            this.setDeltaMovement(Vec3.ZERO);
            this.getNavigation().stop();
            return;
        }

        // Target acquisition (skip creative/spectator)
        LivingEntity target = this.getTarget();
        // A dead target, or a target who switched to creative or spectator, is treated as no
        // target and cleared.
        boolean hasTarget = target != null && target.isAlive();
        if (hasTarget && target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            hasTarget = false;
            this.setTarget(null);
        }
        if (!hasTarget) {
            // This scan fills in between target-goal checks. The inflated box is a cube, so a
            // player up to 10 blocks away on each axis, such as 10 east and 10 up, can be picked
            // even though the target goal's 10-block distance rule would reject them.
            List<Player> nearby = level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(DETECT_RANGE),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
            if (!nearby.isEmpty()) {
                Player closest = null;
                double closestDsq = Double.MAX_VALUE;
                for (Player p : nearby) {
                    double dsq = this.distanceToSqr(p);
                    if (dsq < closestDsq) { closestDsq = dsq; closest = p; }
                }
                if (closest != null) {
                    this.setTarget(closest);
                    target = closest;
                    hasTarget = true;
                }
            }
        }

        // Start chasing
        if (hasTarget && !isChasing) {
            // This runs only on the tick the chase begins, so the speed switch, lore, howl and
            // first bark delay happen once per chase.
            isChasing = true;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED);
            // Only an original Pack unlocks the lore, and only once per entity, because the flag
            // is saved.
            if (!isClone && !packLoreUnlocked) { packLoreUnlocked = true; unlockLoreForAllPlayers("pack"); }
            // The howl plays once per entity lifetime. Clones start with howlPlayed set, so only
            // the original howls.
            if (!howlPlayed) { howlPlayed = true; level().playSound(null, this.blockPosition(), ModSounds.PACK_HOWL.get(), SoundSource.HOSTILE, 1.5F, 1.0F); }
            this.barkTimer = BARK_INTERVAL_MIN + random.nextInt(BARK_INTERVAL_MAX - BARK_INTERVAL_MIN);
        }

        // Stop chasing
        if (!hasTarget && isChasing) {
            // Returning to wander speed is the only reset. cloneTimer and cloneCount carry over
            // into the next chase.
            isChasing = false;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(WANDER_SPEED);
        }

        // Bark loops + cloning
        if (isChasing && hasTarget) {
            // The bark countdown only runs while chasing with a live target. The pitch is random
            // between 0.9 and 1.1.
            barkTimer--;
            if (barkTimer <= 0) {
                barkTimer = BARK_INTERVAL_MIN + random.nextInt(BARK_INTERVAL_MAX - BARK_INTERVAL_MIN);
                level().playSound(null, this.blockPosition(), ModSounds.PACK_BARK.get(), SoundSource.HOSTILE, 1.0F, 0.9F + random.nextFloat() * 0.2F);
            }
            // The cap follows the mode captured at spawn: 6 clones on normal, 12 on hardmode.
            int maxClones = wasHardmode ? MAX_CLONES_HARD : MAX_CLONES_NORMAL;
            if (!isClone && cloneCount < maxClones) {
                cloneTimer--;
                // The timer resets even when spawnClone finds no spot. A failed attempt costs one
                // full interval but does not raise cloneCount.
                if (cloneTimer <= 0) { cloneTimer = wasHardmode ? CLONE_INTERVAL_HARD : CLONE_INTERVAL_NORMAL; spawnClone(); }
            }
        }
    }

    // Teleport out of blocks if suffocating for too long (server-side only)
    private void tickSuffocationEscape() {
        // This is skipped while dying, so a corpse is never moved.
        if (this.isDying || this.deathPending) return;

        // Check if entity is stuck in solid blocks
        BlockPos headPos = BlockPos.containing(this.getX(), this.getEyeY(), this.getZ());
        // Only the block at eye height is checked. Feet inside a block do not count.
        BlockState headState = level().getBlockState(headPos);
        if (headState.isSuffocating(level(), headPos)) {
            this.suffocatingTicks++;
            // The counter must reach 3 consecutive ticks before a teleport. Any tick with a clear
            // head resets it, so brief clipping does not trigger one.
            if (this.suffocatingTicks >= SUFFOCATE_ESCAPE_TICKS) {
                this.suffocatingTicks = 0;
                teleportToSafePosition();
            }
        } else {
            this.suffocatingTicks = 0;
        }
    }

    // Find nearest safe spot: scan outward ring by ring, checking nearby Y levels first
    private void teleportToSafePosition() {
        // The first candidate that passes wins. If nothing within radius 5 qualifies, the
        // straight-up fallback runs, and if that also fails the mob stays where it is.
        BlockPos origin = this.blockPosition();
        int startY = origin.getY();

        // Search vertical layers at each horizontal ring so we pick the nearest Y first.
        for (int radius = 1; radius <= SUFFOCATE_SCAN_RADIUS; radius++) {
            // At each radius, vertical offsets are tried in the order 0, +1, -1 up to ±radius, and
            // each offset walks dx and dz from -radius to radius. For example, radius 2 tries y+0,
            // then y+1, y-1, y+2, y-2.
            for (int dy = 0; dy <= radius; dy++) {
                int[] yOffsets = dy == 0 ? new int[]{0} : new int[]{dy, -dy};
                for (int yOff : yOffsets) {
                    int checkY = startY + yOff;
                    // Heights outside the build range are skipped. The upper limit leaves room for
                    // the head block above the feet.
                    if (checkY < level().getMinBuildHeight() || checkY > level().getMaxBuildHeight() - 2) continue;

                    for (int dx = -radius; dx <= radius; dx++) {
                        for (int dz = -radius; dz <= radius; dz++) {
                            if (Math.abs(dx) != radius && Math.abs(dz) != radius && yOff != dy && yOff != -dy) continue;

                            // Check this position (feet pos)
                            BlockPos feet = new BlockPos(origin.getX() + dx, checkY, origin.getZ() + dz);
                            BlockPos head = feet.above();
                            BlockPos floor = feet.below();

                            // A spot is safe when the floor is solid and does not suffocate, the
                            // feet and head blocks are air, and neither of them holds fluid.
                            BlockState floorState = level().getBlockState(floor);
                            BlockState feetState = level().getBlockState(feet);
                            BlockState headState = level().getBlockState(head);

                            // Safe = solid floor, 2 air blocks, no fluid, not suffocating
                            if (floorState.isSolid()
                                    && feetState.isAir()
                                    && headState.isAir()
                                    && level().getFluidState(feet).isEmpty()
                                    && level().getFluidState(head).isEmpty()
                                    && !floorState.isSuffocating(level(), floor)) {
                                // Teleport to center of block
                                this.teleportTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
                                // Motion and any current path are cleared so the mob does not
                                // slide or walk straight back into the wall after arriving.
                                this.setDeltaMovement(Vec3.ZERO);
                                this.getNavigation().stop();
                                return;
                            }
                        }
                    }
                }
            }
        }

        // Fallback: look up to 10 blocks straight up for an air pocket
        for (int upY = 1; upY <= 10; upY++) {
            // This column search checks only for two air blocks. It does not require a floor, so
            // the mob may fall after arriving.
            BlockPos feet = new BlockPos(origin.getX(), startY + upY, origin.getZ());
            BlockPos head = feet.above();
            if (level().getBlockState(feet).isAir() && level().getBlockState(head).isAir()) {
                this.teleportTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
                this.setDeltaMovement(Vec3.ZERO);
                this.getNavigation().stop();
                return;
            }
        }
    }

    // Spawn clone
    private void spawnClone() {
        // PACK_CLONE is a separate entity type from the original, so the clone gets that type's
        // dimensions and attributes before the overrides below.
        if (!(level() instanceof ServerLevel sl)) return;
        PackEntity clone = ModEntities.PACK_CLONE.get().create(sl);
        if (clone == null) return;
        // Up to 12 random spots are tried. If none works, no clone spawns and nothing is counted.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Each spot lies on a random circle 2 to 5 blocks out. For example, angle 0 and offset
            // 3 gives a spot 3 blocks along +X from the parent.
            double offset = 2.0 + random.nextDouble() * 3.0;
            double cx = this.getX() + Math.cos(angle) * offset;
            double cz = this.getZ() + Math.sin(angle) * offset;

            // Scan +/-4 vertically to find a safe Y, clones never spawn in blocks
            int startY = (int) Math.floor(getY());
            BlockPos foundPos = null;

            // Level and higher positions are tried first, from startY up to startY+4, then lower
            // ones from startY-1 down to startY-4. The first valid feet block is used.
            for (int dy = 0; dy <= 4; dy++) {
                BlockPos candidate = new BlockPos((int) Math.floor(cx), startY + dy, (int) Math.floor(cz));
                if (isValidClonePosition(candidate)) { foundPos = candidate; break; }
            }
            if (foundPos == null) {
                for (int dy = 1; dy <= 4; dy++) {
                    BlockPos candidate = new BlockPos((int) Math.floor(cx), startY - dy, (int) Math.floor(cz));
                    if (isValidClonePosition(candidate)) { foundPos = candidate; break; }
                }
            }

            if (foundPos != null) {
                double spawnX = foundPos.getX() + 0.5;
                double spawnY = foundPos.getY();
                double spawnZ = foundPos.getZ() + 0.5;

                // Double-check with entity bounding box that it won't intersect blocks
                EntityDimensions dims = clone.getType().getDimensions();
                // This box is centred on the block centre with the clone type's width and height,
                // so it catches partial blocks that the air checks alone would miss.
                float halfWidth = dims.width() / 2.0F;
                float height = dims.height();
                AABB cloneBox = new AABB(
                        spawnX - halfWidth, spawnY, spawnZ - halfWidth,
                        spawnX + halfWidth, spawnY + height, spawnZ + halfWidth);

                // A blocked box only skips this attempt. The loop goes on to a new random angle.
                if (hasBlockCollision(cloneBox)) continue; // Would intersect blocks, skip

                clone.moveTo(spawnX, spawnY, spawnZ, random.nextFloat() * 360.0F, 0.0F);
                // These fields are set before addFreshEntity, so the clone is already marked as a
                // clone with no howl on its first tick. Only the original's cloneCount counts it.
                clone.isClone = true;
                clone.originalPackUUID = this.getUUID();
                clone.howlPlayed = true;
                clone.wasHardmode = wasHardmode;
                float cloneDmg = wasHardmode ? CLONE_DAMAGE_HARD : CLONE_DAMAGE_NORMAL;
                // The base value is set before setHealth because setHealth is limited by the
                // current max health.
                clone.getAttribute(Attributes.MAX_HEALTH).setBaseValue(CLONE_HEALTH);
                clone.setHealth(CLONE_HEALTH);
                clone.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(cloneDmg);
                // A clone spawned while the parent has a target gets that target at once, with
                // chase state and speed, so it joins the attack instead of wandering first.
                clone.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(isChasing ? CHASE_SPEED : WANDER_SPEED);
                LivingEntity currentTarget = this.getTarget();
                if (currentTarget != null) { clone.setTarget(currentTarget); clone.isChasing = true; clone.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(CHASE_SPEED); }
                // cloneCount grows only after the clone is handed to the level.
                sl.addFreshEntity(clone);
                cloneCount++;
                return;
            }
        }
    }

    // A feet position is valid with a solid floor and two clear, dry blocks above it.
    private boolean isValidClonePosition(BlockPos feet) {
        // The floor must be solid, the feet and head blocks must be air, and neither may hold
        // fluid.
        BlockPos floor = feet.below();
        BlockPos head = feet.above();
        BlockPos aboveHead = head.above();

        BlockState floorState = level().getBlockState(floor);
        BlockState feetState = level().getBlockState(feet);
        BlockState headState = level().getBlockState(head);
        BlockState aboveState = level().getBlockState(aboveHead);

        // Must have solid floor
        if (!floorState.isSolid()) return false;
        // Must have clear space for entity body
        if (!feetState.isAir()) return false;
        if (!headState.isAir()) return false;
        // No fluid at feet or head
        if (!level().getFluidState(feet).isEmpty()) return false;
        if (!level().getFluidState(head).isEmpty()) return false;
        // Head block must not suffocate
        if (headState.isSuffocating(level(), head)) return false;

        return true;
    }

    // Check if AABB collides with any solid collision shape in the world
    private boolean hasBlockCollision(AABB box) {
        // Each edge is floored to a block coordinate and both ends are included. For example, a
        // box from x 10.2 to 10.8 checks only column 10, and a top edge at exactly y 66.0 also
        // checks block 66.
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.floor(box.maxX);
        int maxY = (int) Math.floor(box.maxY);
        int maxZ = (int) Math.floor(box.maxZ);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level().getBlockState(pos);
                    // A block counts only if it is solid and also has a non-empty collision shape.
                    if (state.isSolid() && !state.getCollisionShape(level(), pos).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The ambient bark plays on about 1 in 10 of vanilla's ambient sound calls. The other calls
     * stay silent.
     */
    @Nullable protected SoundEvent getAmbientSound() { return random.nextInt(10) == 0 ? ModSounds.PACK_BARK.get() : null; }
    /**
     * Both hooks return null because hurt() and the death start play the mod's own sounds.
     * Returning a sound here would play it twice.
     */
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource src) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound() { return null; }
    @Override public boolean isPushable() { return true; }
    @Override public boolean shouldShowName() { return false; }

    // Clone info
    public boolean isClone() { return isClone; }
    /**
     * This is the number of clones this Pack has spawned. It is always 0 for a clone.
     */
    public int getCloneCount() { return cloneCount; }
}
