/*
 * A creeper variant that intercepts its own explosion and handles its own damage and death. Once
 * the server sees its swell reach 0.85, it spawns an Atlas in its place. A lethal hit either
 * spawns an Atlas or afflicts the attacker or nearest survival player, and hurt() plays the
 * vanilla hurt feedback with zero damage, then lowers health itself. die() and remove() are gated
 * by the isRevealing, explosionIntercepted and hasSpawnedAtlas flags, which are mirrored into
 * synched booleans for the renderer and saved to NBT. tick() also runs a hurt-flash timer and a
 * lifetime counter that discards the creeper when no survival player stays near.
 */
package com.jalviren.array.entity.hostile;

import com.jalviren.array.Config;
import com.jalviren.array.entity.AtlasEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SwellGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The plain fields isRevealing and isDying drive server logic in die, remove, travel and the
 * reveal goal, while the DATA_ accessors exist so clients can render the same state; the private
 * setters write both where both exist.
 */
public class AtlasCreeperEntity extends Creeper {

    /**
     * Each of these four booleans is registered with default false in defineSynchedData and must
     * stay registered there, or reading or writing it through entityData throws.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_REVEALING =
            SynchedEntityData.defineId(AtlasCreeperEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_IS_WALKING =
            SynchedEntityData.defineId(AtlasCreeperEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_IS_DYING =
            SynchedEntityData.defineId(AtlasCreeperEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_SHOW_HURT =
            SynchedEntityData.defineId(AtlasCreeperEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Half-size in blocks of the player search box used by findNearestPlayer and the despawn
     * check; the box is the bounding box grown this much on every side, so its corners reach past
     * 65 blocks.
     */
    private static final double APPROACH_RANGE = 65.0;
    /**
     * Server ticks before the despawn check starts: 3600 ticks is three minutes at 20 ticks per
     * second.
     */
    private static final int DESPAWN_TICKS = 3600;
    /**
     * Compared against nextFloat(), which returns a value in [0, 1), so 0.5 sends half of all
     * lethal hits to the Atlas spawn and half to the kill effects.
     */
    private static final float TRANSFORM_CHANCE = 0.5f;

    // Сколько тиков держится показ урона
    private static final int HURT_FLASH_DURATION = 5;
    /**
     * Passed to setChasePauseTicks on every Atlas this creeper spawns.
     */
    private static final int ATLAS_CHASE_PAUSE = 20;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // super runs first so the inherited creeper data is defined before these four entries.
        super.defineSynchedData(builder);
        builder.define(DATA_IS_REVEALING, false);
        builder.define(DATA_IS_WALKING, false);
        builder.define(DATA_IS_DYING, false);
        builder.define(DATA_SHOW_HURT, false);
    }

    public boolean isRevealingForRenderer() {
        return this.entityData.get(DATA_IS_REVEALING);
    }

    public boolean isWalkingForRenderer() {
        return this.entityData.get(DATA_IS_WALKING);
    }

    public boolean isDyingForRenderer() {
        return this.entityData.get(DATA_IS_DYING);
    }

    public boolean isShowingHurtForRenderer() {
        return this.entityData.get(DATA_SHOW_HURT);
    }

    /**
     * Revealing and dying keep a server field and a synched copy; walking and hurt exist only as
     * synched data.
     */
    private void setRevealing(boolean value) {
        this.isRevealing = value;
        this.entityData.set(DATA_IS_REVEALING, value);
    }

    private void setWalking(boolean value) {
        this.entityData.set(DATA_IS_WALKING, value);
    }

    private void setSynchedDying(boolean value) {
        this.isDying = value;
        this.entityData.set(DATA_IS_DYING, value);
    }

    private void setSynchedHurt(boolean value) {
        this.entityData.set(DATA_SHOW_HURT, value);
    }

    /**
     * hasSpawnedAtlas is set once the creeper's fate is decided; from then on hurt() refuses
     * damage and tick() stops the lifetime counter.
     */
    private boolean isRevealing = false;
    private boolean isDying = false;
    private boolean hasSpawnedAtlas = false;
    /**
     * Saved to NBT, so the despawn timer survives reloads; loreUnlocked is saved too, so one
     * creeper unlocks lore at most once.
     */
    private int aliveTicks = 0;
    private boolean loreUnlocked = false;

    /**
     * Hurt-flash timer: a non-lethal hit sets the flag and zeroes the count, and tick() clears
     * DATA_SHOW_HURT when the count reaches HURT_FLASH_DURATION.
     */
    private boolean scheduleHurtClear = false;
    private int hurtClearTicks = 0;

    // Флаг: перехватили взрыв в tick() — больше нельзя умирать
    private boolean explosionIntercepted = false;

    /**
     * Gives no experience and is marked persistent; together with the empty checkDespawn this
     * replaces vanilla despawning with the counter in tick().
     */
    public AtlasCreeperEntity(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        this.setNoGravity(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Creeper.createAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.3D);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Ground navigation that may path through water by floating and may open doors on its way.
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanFloat(true);
        nav.setCanOpenDoors(true);
        return nav;
    }

    /**
     * Left empty so vanilla distance-based despawning never runs.
     */
    @Override
    public void checkDespawn() {
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Clears any NoGravity flag on the server when the entity joins a level, for example after
        // loading; isNoGravity() below reports false in any case.
        if (!this.level().isClientSide()) {
            this.setNoGravity(false);
        }
    }

    @Override
    protected void registerGoals() {
        // Replaces the creeper goal list without calling super; the reveal goal at priority 1
        // outranks everything except floating.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new AtlasCreeperRevealGoal(this));
        this.goalSelector.addGoal(2, new SwellGoal(this));
        this.goalSelector.addGoal(3, new AvoidEntityGoal<>(this, net.minecraft.world.entity.animal.Ocelot.class, 6.0F, 1.0D, 1.2D));
        this.goalSelector.addGoal(3, new AvoidEntityGoal<>(this, net.minecraft.world.entity.animal.Cat.class, 6.0F, 1.0D, 1.2D));
        this.goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0D, false));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0D, 20f));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // The true argument requires line of sight to the player before targeting.
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
    }

    @Override
    public void die(DamageSource source) {
        // Во время раскрытия или после перехвата взрыва die() игнорируется;
        // в остальное время умирает только от урона, обходящего неуязвимость.
        if (isRevealing || explosionIntercepted) {
            return;
        }

        // Any other source returns without calling super, so the inherited death handling is
        // skipped for it.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            super.die(source);
        }
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource damageSource) {
        // Fall damage is refused, and isInWall, isNoGravity, canFreeze and canDrownInFluidType
        // below all return false, ruling out suffocation, freezing and drowning while gravity
        // always applies.
        return false;
    }

    @Override
    public boolean isInWall() {
        return false;
    }

    @Override
    public boolean isNoGravity() {
        return false;
    }

    public boolean canFreeze() {
        return false;
    }

    public boolean canDrownInFluidType(FluidType type) {
        return false;
    }

    @Override
    public net.minecraft.world.InteractionResult mobInteract(Player player, net.minecraft.world.InteractionHand hand) {
        // Refuses every player interaction without calling super, so the inherited creeper
        // handling, such as lighting it with flint and steel, does not happen.
        return net.minecraft.world.InteractionResult.FAIL;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        if (level instanceof ServerLevel serverLevel) {
            // Looks for another living AtlasCreeperEntity within the bounding box grown by 128
            // blocks each way; if one exists, this new one is discarded and super.finalizeSpawn is
            // skipped.
            List<AtlasCreeperEntity> nearby = serverLevel.getEntitiesOfClass(
                    AtlasCreeperEntity.class,
                    this.getBoundingBox().inflate(128),
                    other -> other != this && other.isAlive()
            );
            if (!nearby.isEmpty()) {
                this.discard();
                return spawnData;
            }
        }
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Every server flag except explosionIntercepted is saved; the keys must match those read
        // in readAdditionalSaveData.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AtlasCreeperIsRevealing", isRevealing);
        tag.putBoolean("AtlasCreeperIsDying", isDying);
        tag.putBoolean("AtlasCreeperHasSpawned", hasSpawnedAtlas);
        tag.putInt("AtlasCreeperAliveTicks", aliveTicks);
        tag.putBoolean("AtlasCreeperLoreUnlocked", loreUnlocked);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is read only if present, so a tag without it leaves the field default.
        if (tag.contains("AtlasCreeperIsRevealing")) {
            this.isRevealing = tag.getBoolean("AtlasCreeperIsRevealing");
        }
        if (tag.contains("AtlasCreeperIsDying")) {
            this.isDying = tag.getBoolean("AtlasCreeperIsDying");
            // The dying flag is also pushed to synched data so clients see it after a reload.
            this.entityData.set(DATA_IS_DYING, this.isDying);
        }
        if (tag.contains("AtlasCreeperLoreUnlocked")) {
            this.loreUnlocked = tag.getBoolean("AtlasCreeperLoreUnlocked");
        }
        if (tag.contains("AtlasCreeperHasSpawned")) {
            this.hasSpawnedAtlas = tag.getBoolean("AtlasCreeperHasSpawned");
        }
        if (tag.contains("AtlasCreeperAliveTicks")) {
            this.aliveTicks = tag.getInt("AtlasCreeperAliveTicks");
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is decided only on the server; the client call returns false.
        if (this.level().isClientSide()) return false;
        // Во время раскрытия или после спавна Атласа — никакого урона
        if (isRevealing || hasSpawnedAtlas) return false;

        // Drowning, in-wall and freezing sources are ignored entirely, by exact type and by tag.
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FREEZE) ||
                source.is(DamageTypeTags.IS_DROWNING) || source.is(DamageTypeTags.IS_FREEZING)) {
            return false;
        }

        // Damage that bypasses invulnerability, such as the kill command or the void, removes the
        // creeper at once with no Atlas and no kill effects.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            this.discard();
            return true;
        }

        // Pitch is 1.0 plus the difference of two random floats times 0.2, so it falls between 0.8
        // and 1.2.
        this.level().playSound(null, this.blockPosition(),
                net.minecraft.sounds.SoundEvents.CREEPER_HURT, SoundSource.HOSTILE,
                1.0F, (this.random.nextFloat() - this.random.nextFloat()) * 0.2F + 1.0F);

        // Показываем визуальный урон
        setSynchedHurt(true);

        // Сбрасываем i-frames чтобы последующие удары проходили
        this.invulnerableTime = 0;

        // Zeroing invulnerableTime above lets this zero-damage super.hurt run fully even on rapid
        // hits; health is saved and restored around it so inherited hurt handling never changes
        // HP, which is lowered by hand further down.
        float oldHealth = this.getHealth();
        super.hurt(source, 0.0F); // Проигрывает анимацию но не убивает
        this.setHealth(oldHealth); // Возвращаем HP

        // The hurt timers are set directly, and the hurt animation packet goes to every client
        // tracking this creeper.
        this.hurtTime = 10;
        this.hurtDuration = 10;

        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.getChunkSource().broadcastAndSend(this,
                    new ClientboundHurtAnimationPacket(this));
        }

        // Отбрасывание при ударе
        if (source.getEntity() != null) {
            // Knockback points straight away from the attacker: creeper at (0, 0), attacker at (3,
            // 4) gives dx = -3, dz = -4, dist = 5, velocity (-0.24, 0.3, -0.32). At equal x and z,
            // dist is 0, the division is skipped, and only the 0.3 upward push remains.
            double dx = this.getX() - source.getEntity().getX();
            double dz = this.getZ() - source.getEntity().getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0) { dx /= dist; dz /= dist; }
            this.setDeltaMovement(dx * 0.4, 0.3, dz * 0.4);
            this.hasImpulse = true;
        }

        // Проверяем, убит ли
        if (this.getHealth() - amount <= 0) {
            // A hit that would bring HP to zero or below, such as 4 damage at 4 HP, ends the
            // creeper; hasSpawnedAtlas is set first so any further hurt calls are refused.
            hasSpawnedAtlas = true;

            // Both outcomes end in discard(), so the creeper never loses its last HP through
            // setHealth.
            if (this.random.nextFloat() < TRANSFORM_CHANCE) {
                spawnAtlasInstant();
            } else {
                // Крипер убит → применяем эффекты
                applyKillEffects(source);
            }
            this.discard();
            return true;
        }

        // Иначе вручную вычитаем урон
        this.setHealth(this.getHealth() - amount);

        // Сбрасываем визуальный урон через несколько тиков
        // (тик будет срабатывать через scheduleHurtClear)
        scheduleHurtClear = true;
        // Each non-lethal hit restarts the countdown, so the flash lasts HURT_FLASH_DURATION ticks
        // from the latest hit.
        hurtClearTicks = 0;

        return true;
    }

    /**
     * Эффекты при убийстве крипера: достаются убийце-игроку или ближайшему игроку.
     * Накладывает слепоту 2с, тошноту 5с, проигрывает хартбит.
     */
    private void applyKillEffects(DamageSource source) {
        // The attacking entity is used if it is a player, which for a projectile means its owner;
        // otherwise the nearest survival player in range, and with nobody found nothing happens.
        Player killer = null;
        if (source.getEntity() instanceof Player p) {
            killer = p;
        }
        if (killer == null) {
            killer = findNearestPlayer();
        }
        if (killer == null) return;

        // Слепота 2 секунды
        killer.addEffect(new MobEffectInstance(
                MobEffects.BLINDNESS, 40, 0, false, false));
        // Тошнота 5 секунд
        killer.addEffect(new MobEffectInstance(
                MobEffects.CONFUSION, 100, 0, false, false));

        // Звук хартбита
        this.level().playSound(null, this.blockPosition(),
                ModSounds.ATLAS_HEARTBEAT.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Во время REVEALING или после перехвата — обычное удаление блокируется,
        // пропускаются только DISCARDED и удаление после спавна Атласа.
        if ((isRevealing || explosionIntercepted) && !hasSpawnedAtlas && reason != RemovalReason.DISCARDED) {
            return;
        }
        // discard() removes with RemovalReason.DISCARDED, so every discard() in this class passes
        // the guard above, which holds back other reasons while the flags are set.
        super.remove(reason);
    }

    @Override
    public void travel(Vec3 travelVector) {
        // While dying or revealing the creeper stays in place: velocity is zeroed and movement
        // input is dropped.
        if (isDying || isRevealing) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        super.travel(travelVector);
    }

    @Override
    public void tick() {
        // Проверяем ПЕРЕД super.tick(), пока крипер ещё не взорвался.
        // Мы перехватываем заранее, при 85% раздувания.
        if (!level().isClientSide() && !isRevealing && !hasSpawnedAtlas && !explosionIntercepted) {
            // getSwelling(0) gives the swell fraction from the previous tick's value, rising
            // toward 1 as the fuse burns, so 0.85 comes before the vanilla explosion point;
            // explosionIntercepted is set first, so this runs once per creeper.
            float swellProgress = getSwelling(0.0f);
            if (swellProgress >= 0.85f) {
                // Вместо взрыва запускаем спавн Атласа
                this.explosionIntercepted = true;

                // Дым на месте крипера
                if (level() instanceof ServerLevel serverLevel) {
                    // 30 large smoke particles spread 0.5 blocks each way around a point half a
                    // block above the feet, at speed 0.05.
                    serverLevel.sendParticles(
                            net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                            getX(), getY() + 0.5, getZ(), 30, 0.5, 0.5, 0.5, 0.05);
                }

                triggerInstantAtlasSpawn();
                // ⚡ return — НЕ даём vanilla creeper'у взорваться.
                return;
            }
        }

        super.tick();
        // Everything below runs only on the server; the client runs only the inherited tick.
        if (this.level().isClientSide()) return;

        // Сброс визуального урона
        if (scheduleHurtClear) {
            // With HURT_FLASH_DURATION at 5, a hit at tick T clears the flash on the fifth tick
            // after it.
            hurtClearTicks++;
            if (hurtClearTicks >= HURT_FLASH_DURATION) {
                scheduleHurtClear = false;
                hurtClearTicks = 0;
                setSynchedHurt(false);
            }
        }

        // Once the outcome is decided, the lifetime counter and the walking flag stop updating.
        if (hasSpawnedAtlas) return;

        aliveTicks++;

        // After 3600 ticks, the creeper is discarded if no living, non-spectator, non-creative
        // player is within the search box. If one is, the counter is set back to 3580, so the
        // check repeats every 20 ticks, once a second, while a player stays near.
        if (aliveTicks >= DESPAWN_TICKS) {
            boolean survivalNearby = !this.level().getEntitiesOfClass(
                    Player.class,
                    this.getBoundingBox().inflate(APPROACH_RANGE),
                    p -> p.isAlive()
                            && !p.isSpectator()
                            && !p.isCreative()
            ).isEmpty();

            if (!survivalNearby) {
                this.discard();
                return;
            }
            aliveTicks = DESPAWN_TICKS - 20;
        }

        Vec3 vel = this.getDeltaMovement();
        // Walking means horizontal speed squared above 0.0001, that is, more than 0.01 blocks per
        // tick; velocity (0.01, 0, 0.005) gives 0.000125 and counts as walking.
        boolean moving = (vel.x * vel.x + vel.z * vel.z) > 0.0001;
        setWalking(moving);
    }

    private void unlockLoreForAllPlayers() {
        // loreUnlocked is set before the loop and is saved, so the unlock happens once per creeper
        // even across reloads. It goes to every player on the server's player list, not only those
        // near the creeper.
        if (loreUnlocked) return; // ← ЗАЩИТА ОТ ДВОЙНОГО ВЫЗОВА
        loreUnlocked = true;

        if (this.level() instanceof ServerLevel serverLevel) {
            if (serverLevel.getServer() == null) return;
            for (net.minecraft.server.level.ServerPlayer serverPlayer
                    : serverLevel.getServer().getPlayerList().getPlayers()) {
                LoreBookEvents.unlock(serverPlayer, "atlas");
            }
        }
    }

    /**
     * Спавнит Атласа сразу — без взрыва.
     * Вызывается из tick() при перехвате взрыва.
     */
    private void triggerInstantAtlasSpawn() {
        // The early return keeps a second call from spawning another Atlas.
        if (hasSpawnedAtlas) return;

        // Hardmode picks the instant chase sound, otherwise the short one; volume 5 lets it carry
        // far beyond the usual 16-block hearing range.
        boolean hardmode = Config.ENABLE_HARDMODE.get();

        unlockLoreForAllPlayers();

        // Звук чейза (в любом режиме)
        net.minecraft.sounds.SoundEvent chaseSound = hardmode
                ? ModSounds.ATLAS_CHASE_INSTANT.get()
                : ModSounds.ATLAS_CHASE_SHORT.get();
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                chaseSound, SoundSource.HOSTILE, 5.0F, 1.0F);

        hasSpawnedAtlas = true;
        if (this.level() instanceof ServerLevel serverLevel) {
            spawnAtlasCoreSilent(serverLevel);
        }
        this.discard();
    }

    /**
     * Called from the lethal path in hurt(), which has already set hasSpawnedAtlas and discards
     * afterwards; it plays the same chase sound as triggerInstantAtlasSpawn but unlocks no lore.
     */
    private void spawnAtlasInstant() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        boolean hardmode = Config.ENABLE_HARDMODE.get();
        net.minecraft.sounds.SoundEvent chaseSound = hardmode
                ? ModSounds.ATLAS_CHASE_INSTANT.get()
                : ModSounds.ATLAS_CHASE_SHORT.get();
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                chaseSound, SoundSource.HOSTILE, 5.0F, 1.0F);

        spawnAtlasCoreSilent(serverLevel);
    }

    /**
     * If the entity type creates no Atlas, nothing spawns and the caller still discards the
     * creeper.
     */
    private void spawnAtlasCoreSilent(ServerLevel serverLevel) {
        AtlasEntity atlas = ModEntities.ATLAS.get().create(serverLevel);
        if (atlas == null) return;

        atlas.moveTo(this.getX(), this.getY(), this.getZ(),
                this.getYRot(), this.getXRot());
        // These settings are applied before addFreshEntity, so the Atlas enters the world with
        // them; both callers have already played the chase sound.
        atlas.setFirstSpawn(false);
        atlas.setPersistenceRequired();
        atlas.setSkipSpawnChaseSound(true);
        atlas.setChasePacketSent(true);
        atlas.setChasePauseTicks(ATLAS_CHASE_PAUSE);
        serverLevel.addFreshEntity(atlas);

        // The Atlas targets the closest survival player in range; with none, it starts without a
        // target.
        Player nearest = findNearestPlayer();
        if (nearest != null) {
            atlas.setTarget(nearest);
        }
    }

    @javax.annotation.Nullable
    private Player findNearestPlayer() {
        // Candidates must be alive, not spectating, not creative, inside the grown bounding box.
        // The loop keeps the smallest squared distance, the first found wins ties, and an empty
        // list returns null.
        List<Player> players = this.level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(APPROACH_RANGE),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
        );
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * No ambient or death sound; the hurt sound is the vanilla creeper one, which hurt() also
     * plays itself.
     */
    @Override @Nullable protected net.minecraft.sounds.SoundEvent getAmbientSound() { return null; }
    @Override @Nullable protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource src) { return net.minecraft.sounds.SoundEvents.CREEPER_HURT; }
    @Override @Nullable protected net.minecraft.sounds.SoundEvent getDeathSound() { return null; }

    @Override
    public boolean isPushable() { return true; }

    @Override
    public boolean shouldShowName() { return false; }

    // ═══ REVEAL GOAL ═══

    static class AtlasCreeperRevealGoal extends Goal {
        private final AtlasCreeperEntity entity;

        public AtlasCreeperRevealGoal(AtlasCreeperEntity entity) {
            this.entity = entity;
            // These flags make the goal selector hold back lower-priority goals that need MOVE,
            // LOOK or JUMP while this goal runs.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Active while revealing, dying or after an intercepted explosion; it keeps running on
            // the same condition and stops once all three are false.
            return entity.isRevealing || entity.isDying || entity.explosionIntercepted;
        }

        @Override
        public boolean canContinueToUse() {
            return this.canUse();
        }

        @Override
        public void tick() {
            // Each tick stops any path and zeroes velocity, on top of the freeze in travel().
            entity.getNavigation().stop();
            entity.setDeltaMovement(Vec3.ZERO);
        }
    }
}
