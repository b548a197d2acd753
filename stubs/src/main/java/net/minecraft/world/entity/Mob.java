// Stand-in for Minecraft's Mob (host): goals, target, navigation and controls, persistence and despawning.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public int ambientSoundTime;
    protected int xpReward;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    protected final GoalSelector goalSelector;
    protected final GoalSelector targetSelector;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private int noActionTime;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    @Override
    protected int getExperienceReward(ServerLevel level, @Nullable Entity killer) { return xpReward; }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() { }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }

    public LookControl getLookControl() { return lookControl; }

    public MoveControl getMoveControl() { return moveControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    @Nullable public LivingEntity getTarget() { return target; }

    public void setTarget(@Nullable LivingEntity target) {
        // A listener's replacement target is ignored in this stub, so only cancelling the event
        // has an effect; NeoForge sets whatever target the event carries.
        if (target != this.target && NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target)).isCanceled()) return;
        this.target = target;
    }

    public void setZza(float zza) { this.zza = zza; }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    public float getPathfindingMalus(PathType type) { return type.getMalus(); }

    // ---- spawning and despawning ----
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        @Nullable SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean requiresCustomPersistence() { return isPassenger(); }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }

    protected boolean shouldDespawnInPeaceful() { return false; }

    @Override
    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
            return;
        }
        if (isPersistenceRequired() || requiresCustomPersistence()) {
            this.noActionTime = 0;
            return;
        }
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player p : level().players()) {
            if (p.isSpectator() || !p.isAlive()) continue;
            double d = distanceToSqr(p);
            if (d < best) { best = d; nearest = p; }
        }
        if (nearest == null) return;
        int far = getType().getCategory().getDespawnDistance();
        int near = getType().getCategory().getNoDespawnDistance();
        if (best > (double) far * far && removeWhenFarAway(best)) discard();
        else if (noActionTime > 600 && random.nextInt(800) == 0 && best > (double) near * near && removeWhenFarAway(best)) discard();
        else if (best < (double) near * near) noActionTime = 0;
    }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isNoAi() { return noAi; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    public void setBaby(boolean baby) { }

    public boolean canFireProjectileWeapon(ProjectileWeaponItem item) { return false; }

    public boolean canBeLeashed() { return false; }

    public boolean isLeashed() { return false; }

    public boolean canPickUpLoot() { return false; }

    protected boolean isSunBurnTick() { return false; }

    @Override
    public int getMaxFallDistance() {
        if (getTarget() == null) return 3;
        // This stub has no difficulty term, while Minecraft also subtracts four for each
        // difficulty step below hard. Example: at health 20 of 20, (int)(20 − 6.6) = 13, plus 3
        // gives 16.
        int i = (int) (getHealth() - getMaxHealth() * 0.33F);
        return Math.max(0, i + 3);
    }

    // ---- combat ----
    public boolean doHurtTarget(Entity target) {
        // Only attack damage is dealt in this stub; Minecraft also applies knockback and weapon
        // enchantment effects here.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        boolean hurt = target.hurt(source, damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    // ---- interaction and sounds ----
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Nullable protected SoundEvent getAmbientSound() { return null; }

    public int getAmbientSoundInterval() { return 80; }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    // ---- ticking ----
    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    @Override
    protected void serverAiStep() {
        noActionTime++;
        if (noAi) return;
        // Both selectors tick fully on every tick here. Minecraft ticks sensing first, fully ticks
        // the selectors only on alternate ticks and just updates running goals in between.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() { }

    @Override
    public void aiStep() {
        super.aiStep();
        // The body snaps to the yaw on each tick in this stub; Minecraft turns it gradually with a
        // body rotation control.
        this.yBodyRot = getYRot();
    }

    // ---- saving ----
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only these two flags are saved in this stub; Minecraft also saves equipment, drop
        // chances, leash state and loot pickup.
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.persistenceRequired = tag.getBoolean("PersistenceRequired");
        this.noAi = tag.getBoolean("NoAI");
    }
}
