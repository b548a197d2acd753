// Stand-in for Minecraft's LivingEntity (host): health, attributes, effects, equipment, damage and death.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    protected boolean dead;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public float attackAnim;
    public float oAttackAnim;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private float speed;
    private float walkSpeed;
    @Nullable private LivingEntity lastHurtByMob;
    @Nullable private Player lastHurtByPlayer;
    @Nullable private LivingEntity lastHurtMob;
    private boolean sleeping;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) supplier = fallbackAttributes().build();
        this.attributes = new AttributeMap(supplier);
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.STEP_HEIGHT);
    }

    private AttributeSupplier.Builder fallbackAttributes() {
        if (this instanceof Mob) return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE);
        return createLivingAttributes().add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ATTACK_SPEED).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    // ---- health ----
    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        float h = getHealth();
        if (h > 0.0F) setHealth(h + amount);
    }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public boolean isBaby() { return false; }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && !isSpectator(); }

    public boolean isSleeping() { return sleeping; }

    /**
     * Only raises the flag, unlike Minecraft, which also moves the entity to the bed and sets the
     * sleeping pose.
     */
    public void startSleeping(BlockPos pos) { this.sleeping = true; }

    public void stopSleeping() { this.sleeping = false; }

    // ---- damage and death ----
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (level().isClientSide()) return false;
        if (isDeadOrDying()) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        if (this.invulnerableTime > 10.0F) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            this.invulnerableTime = 20;
            actuallyHurt(source, amount);
            this.hurtDuration = 10;
            this.hurtTime = this.hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && attacker != this) setLastHurtByMob(living);
        if (attacker instanceof Player player) setLastHurtByPlayer(player);
        if (isDeadOrDying()) {
            SoundEvent death = getDeathSound();
            if (death != null) playSound(death, getSoundVolume(), getVoicePitch());
            die(source);
        } else {
            playHurtSound(source);
        }
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source));
        amount = getDamageAfterMagicAbsorb(source, getDamageAfterArmorAbsorb(source, amount));
        float absorbed = Math.min(absorptionAmount, amount);
        setAbsorptionAmount(absorptionAmount - absorbed);
        float rest = amount - absorbed;
        if (rest != 0.0F) setHealth(getHealth() - rest);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source));
    }

    /** As the game computes it: armor takes 4 % a point of a blow, less of a blow strong against its toughness, 80 % at most. */
    private float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        float armor = Mth.floor(getAttributeValue(Attributes.ARMOR));
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        return amount * (1.0F - Mth.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F) / 25.0F);
    }

    /** Resistance takes 20 % of a blow a level. */
    private float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance == null || source.is(DamageTypeTags.BYPASSES_EFFECTS) || source.is(DamageTypeTags.BYPASSES_RESISTANCE)) return amount;
        return Math.max(amount * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (CommonHooks.onLivingDeath(this, source)) return;
        this.dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity living) living.setLastHurtMob(this);
        if (level() instanceof ServerLevel serverLevel) {
            List<ItemEntity> drops = new ArrayList<>();
            capturedDrops = drops;
            dropAllDeathLoot(serverLevel, source);
            capturedDrops = null;
            if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, drops)).isCanceled()) drops.forEach(serverLevel::addFreshEntity);
        }
        setPose(Pose.DYING);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Any player hit ever recorded counts here, unlike Minecraft, whose record of a player's
        // hit lapses a while after the hit.
        boolean playerKill = lastHurtByPlayer != null;
        dropCustomDeathLoot(level, source, playerKill);
        dropEquipment();
        // As the game's: experience only for a death a player had a hand in.
        if (playerKill) ExperienceOrb.award(level, position(), getExperienceReward(level, source.getEntity()));
    }

    protected int getExperienceReward(ServerLevel level, @Nullable Entity killer) { return 0; }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) { }

    protected void dropEquipment() { }

    protected void tickDeath() {
        this.deathTime++;
        if (this.deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    @Nullable protected SoundEvent getHurtSound(DamageSource source) { return null; }

    @Nullable protected SoundEvent getDeathSound() { return null; }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    protected float getSoundVolume() { return 1.0F; }

    /**
     * Babies get the same pitch here, unlike Minecraft, which raises a baby's pitch by half.
     */
    public float getVoicePitch() { return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F; }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        this.hasImpulse = true;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5) return;
        Vec3 old = getDeltaMovement();
        double kx = x / len * strength, kz = z / len * strength;
        setDeltaMovement(old.x / 2.0 - kx, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - kz);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // The three-block allowance is fixed here, unlike Minecraft, which reads it from the safe
        // fall distance attribute and lowers damage for Jump Boost.
        int damage = (int) Math.ceil((fallDistance - 3.0F) * multiplier);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public void setLastHurtByPlayer(@Nullable Player player) { this.lastHurtByPlayer = player; }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
    }

    @Nullable public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public void setLastHurtMob(@Nullable Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
    }

    // ---- effects ----
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect)).getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
            effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
            return true;
        }
        if (!old.update(effect)) return false;
        old.getEffect().value().addAttributeModifiers(attributes, old.getAmplifier());
        return true;
    }

    public boolean canBeAffected(MobEffectInstance effect) { return true; }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) onEffectRemoved(removed);
        return removed != null;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        List.copyOf(activeEffects.keySet()).forEach(this::removeEffect);
        return true;
    }

    /** Its modifiers come off; health above the maximum left falls to it, and absorption health goes with absorption. */
    private void onEffectRemoved(MobEffectInstance effect) {
        effect.getEffect().value().removeAttributeModifiers(attributes);
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        if (effect.getEffect().equals(MobEffects.ABSORPTION)) setAbsorptionAmount(0.0F);
    }

    /** On the server each effect acts on its ticks, then counts down; one that runs out is removed. */
    protected void tickEffects() {
        for (MobEffectInstance inst : List.copyOf(activeEffects.values())) {
            MobEffect effect = inst.getEffect().value();
            int duration = inst.getDuration() == MobEffectInstance.INFINITE_DURATION ? tickCount : inst.getDuration();
            if (!level().isClientSide() && duration > 0 && effect.shouldApplyEffectTickThisTick(duration, inst.getAmplifier())) effect.applyEffectTick(this, inst.getAmplifier());
            if (!inst.tickDown() && activeEffects.remove(inst.getEffect(), inst)) onEffectRemoved(inst);
        }
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /** As the game does each tick: an item that came into a slot adds its modifiers for that slot to the holder's attributes, one that left takes them off. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(old, now)) continue;
            applyModifiers(old, slot, false);
            applyModifiers(now, slot, true);
            lastEquipment.put(slot, now.copy());
        }
    }

    private void applyModifiers(ItemStack stack, EquipmentSlot slot, boolean add) {
        ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        if (modifiers.modifiers().isEmpty()) modifiers = stack.getItem().getDefaultAttributeModifiers();
        for (ItemAttributeModifiers.Entry e : modifiers.modifiers()) {
            AttributeInstance instance = e.slot().test(slot) ? getAttribute(e.attribute()) : null;
            if (instance == null) continue;
            instance.removeModifier(e.modifier().id());
            if (add) instance.addTransientModifier(e.modifier());
        }
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void swing(InteractionHand hand) {
        this.swinging = true;
        this.swingTime = 0;
        this.swingingArm = hand;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            this.useItem = stack;
            this.usedItemHand = hand;
            // No use-start event is posted here, unlike NeoForge, which fires
            // LivingEntityUseItemEvent.Start and lets it change the duration.
            this.useItemRemaining = stack.getItem().getUseDuration(stack, this);
        }
    }

    public void stopUsingItem() { this.useItem = ItemStack.EMPTY; }

    protected void completeUsingItem() {
        ItemStack used = useItem.copy();
        ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used));
        if (result != useItem) setItemInHand(usedItemHand, result);
        stopUsingItem();
    }

    public boolean randomTeleport(double x, double y, double z, boolean broadcastTeleport) {
        BlockPos pos = BlockPos.containing(x, y, z);
        while (pos.getY() > level().getMinBuildHeight() && level().getBlockState(pos.below()).isAir()) pos = pos.below();
        if (pos.getY() <= level().getMinBuildHeight() || !level().getBlockState(pos).isAir()) return false;
        teleportTo(x, pos.getY(), z);
        if (this instanceof PathfinderMob mob) mob.getNavigation().stop();
        return true;
    }

    /**
     * Always false here, unlike Minecraft, which reports blocking while a shield is raised.
     */
    public boolean isBlocking() { return false; }

    // ---- rotation, size ----
    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    public EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }

    @Override
    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /**
     * A fixed value here, unlike Minecraft, which derives it from the jump strength attribute, the
     * block's jump factor and Jump Boost.
     */
    protected float getJumpPower() { return 0.42F; }

    protected void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(getJumpPower(), v.y), v.z);
        this.hasImpulse = true;
    }

    /**
     * Always false here, unlike Minecraft, which checks for ladders, vines and the like.
     */
    public boolean onClimbable() { return false; }

    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo;
        double dy = includeHeight ? getY() - yo : 0.0;
        double dz = getZ() - zo;
        this.walkSpeed = (float) Math.min(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0, 1.0);
    }

    // ---- ticking ----
    @Override
    public void baseTick() {
        this.oAttackAnim = this.attackAnim;
        super.baseTick();
        if (this.hurtTime > 0) this.hurtTime--;
        if (this.invulnerableTime > 0) this.invulnerableTime--;
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
        tickEffects();
        this.yHeadRotO = this.yHeadRot;
        this.yBodyRotO = this.yBodyRot;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) detectEquipmentUpdates();
        if (!isRemoved()) aiStep();
        if (swinging && ++swingTime >= 6) { swingTime = 0; swinging = false; }
        if (isUsingItem() && !level().isClientSide()) useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (isUsingItem() && !level().isClientSide() && --useItemRemaining <= 0) completeUsingItem();
        this.attackAnim = swinging ? swingTime / 6.0F : 0.0F;
    }

    public void aiStep() {
        if (isDeadOrDying()) {
            this.xxa = 0.0F;
            this.zza = 0.0F;
            this.jumping = false;
        } else if (!level().isClientSide()) {
            serverAiStep();
        }
        if (jumping && onGround()) jumpFromGround();
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    protected void serverAiStep() { }

    /**
     * Empty here, unlike Minecraft, which pushes away nearby pushable entities.
     */
    protected void pushEntities() { }

    public void travel(Vec3 input) {
        if (input.x != 0.0 || input.z != 0.0) moveRelative(getSpeed() * 0.98F, input);
        Vec3 v = getDeltaMovement();
        move(MoverType.SELF, v);
        // Friction is fixed at the plain-ground value and no gravity is subtracted, unlike
        // Minecraft, which uses the friction of the block below and pulls the entity down each
        // tick.
        setDeltaMovement(v.x * 0.546, v.y * 0.98, v.z * 0.546);
    }

    // ---- saving ----
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        ListTag effects = new ListTag();
        for (MobEffectInstance effect : activeEffects.values()) effects.add(effect.save());
        tag.put("active_effects", effects);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Stored without clamping, unlike Minecraft, which goes through setHealth and so caps it
        // at the maximum.
        if (tag.contains("Health")) this.health = tag.getFloat("Health");
        this.hurtTime = tag.getShort("HurtTime");
        this.deathTime = tag.getShort("DeathTime");
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        for (Tag effect : tag.getList("active_effects", Tag.TAG_COMPOUND)) {
            MobEffectInstance loaded = MobEffectInstance.load((CompoundTag) effect);
            if (loaded == null) continue;
            activeEffects.put(loaded.getEffect(), loaded);
            loaded.getEffect().value().addAttributeModifiers(attributes, loaded.getAmplifier());
        }
    }
}
