/*
 * Implements a held gauntlet weapon with three modes that switchMode cycles through: finger shots,
 * a chargeable fist punch and rockets. All per-stack state lives as keys in the stack's custom
 * data tag. Each setter copies that tag, changes one key and writes it back. The server-side
 * action methods check the switch lock, the item cooldown and the current mode before they act.
 * inventoryTick runs on the server for the selected stack; it counts down the switch lock, grows
 * the charge counter and fires armed bursts or salvos one shot at a time. Client animation goes
 * through a GeckoLib controller, and a custom renderer is created the first time it is requested.
 */
package com.jalviren.array.item;

import com.jalviren.array.client.GauntletAnimHelper;
import com.jalviren.array.client.renderers.AxiomsGauntletRenderer;
import com.jalviren.array.entity.AxiomBulletEntity;
import com.jalviren.array.entity.AxiomRocketEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.sound.ModSounds;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Keeps no per-player fields, so the gauntlet's state lives on the stack and the only shared
 * cooldown is the player's item cooldown for this item.
 */
public class AxiomsGauntletItem extends Item implements GeoItem {

    /**
     * Per-item animation cache handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Mode values are stored as ints in the tag, and getInt yields 0 for a missing key, so a fresh
     * stack starts in finger mode.
     */
    public static final int MODE_FINGER = 0;
    public static final int MODE_FIST = 1;
    public static final int MODE_ROCKET = 2;

    /**
     * Ticks at 20 per second. An armed burst fires its 5 bullets at delay ticks 8, 16, 24, 32 and
     * 40 after arming, and only after the fifth does the 120-tick cooldown start.
     */
    private static final int    FINGER_COOLDOWN        = 26;
    private static final int    FINGER_BURST_COOLDOWN  = 120;
    private static final int    FINGER_BURST_COUNT     = 5;
    private static final int    FINGER_BURST_DELAY     = 8;
    private static final int    FINGER_KILLS_FOR_BURST = 3;

    /**
     * fistPunch picks the damage by held charge: under 40 ticks gives 18, 40 to 99 gives 24, and
     * 100 or more gives 40. FIST_RANGE is both the ray length and the search-box growth.
     */
    private static final int   FIST_COOLDOWN    = 22;
    private static final float FIST_BASE_DAMAGE = 18;
    private static final float FIST_CHARGE_2S   = 24;
    private static final float FIST_CHARGE_5S   = 40;
    private static final int   FIST_CHARGE_2S_TICKS = 40;
    private static final int   FIST_CHARGE_5S_TICKS = 100;
    private static final double FIST_RANGE      = 5;

    /**
     * The salvo's 140-tick cooldown is set on release and covers the 4 rockets, which go out at 7,
     * 14, 21 and 28 ticks. A release with less than 40 ticks of charge fires nothing.
     */
    private static final int ROCKET_COOLDOWN    = 50;
    private static final int ROCKET_SALVO_COOLDOWN = 140;
    private static final int ROCKET_SALVO_COUNT = 4;
    private static final int ROCKET_SALVO_DELAY = 7;
    private static final int ROCKET_CHARGE_TICKS = 40;
    private static final float ROCKET_DAMAGE    = 9.0f;

    private static final float BULLET_DAMAGE = 6.0f;
    private static final float BULLET_SPEED  = 3.0f;

    private static final int SWITCH_TICKS = 10;

    public AxiomsGauntletItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns a copy of the stored tag, so edits reach the stack only through setTag. With no
     * custom data the tag is empty, and every getter then reads 0 or false.
     */
    private static CompoundTag getTag(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return data.copyTag();
    }

    /**
     * Replaces the whole custom data component, so each setter call is a full read, copy and
     * write; calls in a row each rebuild it.
     */
    private static void setTag(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static int getMode(ItemStack s) {
        return getTag(s).getInt("GauntletMode");
    }

    public static void setMode(ItemStack s, int mode) {
        CompoundTag t = getTag(s);
        t.putInt("GauntletMode", mode);
        setTag(s, t);
    }

    public static int getKillCount(ItemStack s) {
        return getTag(s).getInt("GauntletKills");
    }

    public static void setKillCount(ItemStack s, int val) {
        CompoundTag t = getTag(s);
        t.putInt("GauntletKills", val);
        setTag(s, t);
    }

    /**
     * Read and write are separate calls, so the count rises by exactly one per call on this stack.
     */
    public static void incrementKillCount(ItemStack s) {
        setKillCount(s, getKillCount(s) + 1);
    }

    public static int getChargeTicks(ItemStack s) {
        return getTag(s).getInt("GauntletCharge");
    }

    public static void setChargeTicks(ItemStack s, int val) {
        CompoundTag t = getTag(s);
        t.putInt("GauntletCharge", val);
        setTag(s, t);
    }

    public static boolean isSwitching(ItemStack s) {
        return getTag(s).getBoolean("GauntletSwitching");
    }

    public static void setSwitching(ItemStack s, boolean val) {
        CompoundTag t = getTag(s);
        t.putBoolean("GauntletSwitching", val);
        setTag(s, t);
    }

    public static int getSwitchTimer(ItemStack s) {
        return getTag(s).getInt("GauntletSwitchTimer");
    }

    public static void setSwitchTimer(ItemStack s, int val) {
        CompoundTag t = getTag(s);
        t.putInt("GauntletSwitchTimer", val);
        setTag(s, t);
    }

    public static int getBurstRemaining(ItemStack s) {
        return getTag(s).getInt("GauntletBurst");
    }

    public static void setBurstRemaining(ItemStack s, int val) {
        CompoundTag t = getTag(s);
        t.putInt("GauntletBurst", val);
        setTag(s, t);
    }

    public static int getBurstDelay(ItemStack s) {
        return getTag(s).getInt("GauntletBurstDelay");
    }

    public static void setBurstDelay(ItemStack s, int val) {
        CompoundTag t = getTag(s);
        t.putInt("GauntletBurstDelay", val);
        setTag(s, t);
    }

    public static boolean isCharging(ItemStack s) {
        return getTag(s).getBoolean("GauntletCharging");
    }

    public static void setCharging(ItemStack s, boolean val) {
        CompoundTag t = getTag(s);
        t.putBoolean("GauntletCharging", val);
        setTag(s, t);
    }

    /**
     * Cycles finger to fist to rocket and back to finger; an unknown stored mode falls back to
     * finger. It is refused while a switch is running or the item is on cooldown, which includes
     * the whole rocket salvo cooldown.
     */
    public void switchMode(ServerPlayer player, ItemStack stack) {
        if (isSwitching(stack)) return;
        if (player.getCooldowns().isOnCooldown(this)) return;

        int current = getMode(stack);
        int next = switch (current) {
            case MODE_FINGER -> MODE_FIST;
            case MODE_FIST -> MODE_ROCKET;
            case MODE_ROCKET -> MODE_FINGER;
            default -> MODE_FINGER;
        };

        // This blocks every action and the inventoryTick timers for SWITCH_TICKS selected ticks.
        // Clearing the charge and any burst keeps either from carrying into the next mode.
        setSwitching(stack, true);
        setSwitchTimer(stack, SWITCH_TICKS);
        setMode(stack, next);
        setCharging(stack, false);
        setChargeTicks(stack, 0);
        setBurstRemaining(stack, 0);
        setBurstDelay(stack, 0);

        player.level().playSound(null, player.blockPosition(),
                ModSounds.GAUNTLET_SWITCH.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * With 3 or more stored kills, the kills are spent to arm a 5-bullet burst instead of firing.
     * inventoryTick then shoots that burst and no cooldown is added here. Otherwise one bullet
     * fires with a 26-tick cooldown.
     */
    public void fingerShoot(ServerPlayer player, ItemStack stack) {
        if (isSwitching(stack)) return;
        if (player.getCooldowns().isOnCooldown(this)) return;
        if (getMode(stack) != MODE_FINGER) return;

        if (getKillCount(stack) >= FINGER_KILLS_FOR_BURST) {
            setKillCount(stack, 0);
            setBurstRemaining(stack, FINGER_BURST_COUNT);
            setBurstDelay(stack, 0);
            return;
        }

        spawnBullet(player);
        player.getCooldowns().addCooldown(this, FINGER_COOLDOWN);
    }

    /**
     * Works for both a plain click (charge 0, so 18 damage) and a charged release. Example: held
     * 60 ticks gives 24 damage with knockback level 1, which is strength 0.5.
     */
    public void fistPunch(ServerPlayer player, ItemStack stack) {
        if (isSwitching(stack)) return;
        if (player.getCooldowns().isOnCooldown(this)) return;
        if (getMode(stack) != MODE_FIST) return;

        int charge = getChargeTicks(stack);
        float damage;
        int knockbackLevel;

        if (charge >= FIST_CHARGE_5S_TICKS) {
            damage = FIST_CHARGE_5S;
            knockbackLevel = 3;
        } else if (charge >= FIST_CHARGE_2S_TICKS) {
            damage = FIST_CHARGE_2S;
            knockbackLevel = 1;
        } else {
            damage = FIST_BASE_DAMAGE;
            knockbackLevel = 1;
        }

        // The charge is cleared before the hit, so a later tick can't keep growing a spent charge.
        setCharging(stack, false);
        setChargeTicks(stack, 0);

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(FIST_RANGE));

        // Candidates come from the player's box grown 5 blocks. Each one only counts if the
        // 5-block eye ray crosses its box grown by 0.3, which makes slim targets easier to hit.
        AABB searchBox = player.getBoundingBox().inflate(FIST_RANGE);
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (LivingEntity entity : player.level().getEntitiesOfClass(
                LivingEntity.class, searchBox, e -> e != player && e.isAlive())) {
            AABB entityBox = entity.getBoundingBox().inflate(0.3);
            if (entityBox.clip(eye, end).isPresent()) {
                // Only the nearest hit target by squared distance to the player is struck, so a
                // punch hits at most one entity.
                double d = player.distanceToSqr(entity);
                if (d < closestDist) {
                    closestDist = d;
                    closest = entity;
                }
            }
        }

        if (closest != null) {
            // Clearing the damage-immunity timer lets the punch land even if the target was hurt
            // moments earlier.
            closest.invulnerableTime = 0;
            closest.hurt(player.damageSources().playerAttack(player), damage);
            // The player-minus-target offset is the form vanilla melee passes, and it pushes the
            // target away from the player. Level 3 gives strength 1.5.
            closest.knockback(knockbackLevel * 0.5, player.getX() - closest.getX(), player.getZ() - closest.getZ());

            player.level().playSound(null, closest.blockPosition(),
                    ModSounds.AXIOM_EX_IMPACT.get(), SoundSource.PLAYERS, 1.0f, 1.0f);

            // A kill is counted only when this hit leaves the target dead; these kills arm the
            // finger burst.
            if (!closest.isAlive()) {
                incrementKillCount(stack);
            }
        }

        // The punch sound and cooldown apply on a miss as well as on a hit.
        player.level().playSound(null, player.blockPosition(),
                ModSounds.GAUNTLET_PUNCH.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        player.getCooldowns().addCooldown(this, FIST_COOLDOWN);
    }

    /**
     * Resets the counter to 0 so each charge starts fresh; inventoryTick adds 1 per selected,
     * unlocked tick.
     */
    public void fistStartCharge(ServerPlayer player, ItemStack stack) {
        if (isSwitching(stack)) return;
        if (player.getCooldowns().isOnCooldown(this)) return;
        if (getMode(stack) != MODE_FIST) return;
        setCharging(stack, true);
        setChargeTicks(stack, 0);
        player.level().playSound(null, player.blockPosition(),
                ModSounds.GAUNTLET_CHARGE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * Leaves the switch and cooldown checks to fistPunch, which also reads and clears the charge.
     */
    public void fistReleaseCharge(ServerPlayer player, ItemStack stack) {
        if (getMode(stack) != MODE_FIST) return;
        if (!isCharging(stack)) return;
        fistPunch(player, stack);
    }

    /**
     * Uncharged fire: one rocket and a 50-tick cooldown.
     */
    public void rocketShoot(ServerPlayer player, ItemStack stack) {
        if (isSwitching(stack)) return;
        if (player.getCooldowns().isOnCooldown(this)) return;
        if (getMode(stack) != MODE_ROCKET) return;

        spawnRocket(player);
        player.getCooldowns().addCooldown(this, ROCKET_COOLDOWN);
    }

    public void rocketStartCharge(ServerPlayer player, ItemStack stack) {
        if (isSwitching(stack)) return;
        if (player.getCooldowns().isOnCooldown(this)) return;
        if (getMode(stack) != MODE_ROCKET) return;
        setCharging(stack, true);
        setChargeTicks(stack, 0);
        player.level().playSound(null, player.blockPosition(),
                ModSounds.GAUNTLET_CHARGE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * Reads the charge before clearing it. Example: releasing at 45 ticks arms 4 rockets, and the
     * first leaves 7 ticks later.
     */
    public void rocketReleaseCharge(ServerPlayer player, ItemStack stack) {
        if (getMode(stack) != MODE_ROCKET) return;
        if (!isCharging(stack)) return;

        int charge = getChargeTicks(stack);
        setCharging(stack, false);
        setChargeTicks(stack, 0);

        if (charge >= ROCKET_CHARGE_TICKS) {
            setBurstRemaining(stack, ROCKET_SALVO_COUNT);
            setBurstDelay(stack, 0);
            player.getCooldowns().addCooldown(this, ROCKET_SALVO_COOLDOWN);
        }
    }

    /**
     * Exits silently off a server level or if entity creation returns null. The bullet starts 0.1
     * below eye height and flies along the look vector at speed 3 with spread 0.5.
     */
    private void spawnBullet(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        AxiomBulletEntity bullet = ModEntities.AXIOM_BULLET.get().create(sl);
        if (bullet == null) return;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        bullet.setPos(eye.x, eye.y - 0.1, eye.z);
        bullet.shoot(look.x, look.y, look.z, BULLET_SPEED, 0.5f);
        bullet.setOwner(player);
        bullet.setBaseDamage(BULLET_DAMAGE);
        sl.addFreshEntity(bullet);
        sl.playSound(null, player.blockPosition(), ModSounds.GAUNTLET_PEW.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * Same setup as spawnBullet, but at speed 2 with rocket damage.
     */
    private void spawnRocket(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        AxiomRocketEntity rocket = ModEntities.AXIOM_ROCKET.get().create(sl);
        if (rocket == null) return;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        rocket.setPos(eye.x, eye.y - 0.1, eye.z);
        rocket.shoot(look.x, look.y, look.z, 2.0f, 0.5f);
        rocket.setOwner(player);
        rocket.setBaseDamage(ROCKET_DAMAGE);
        sl.addFreshEntity(rocket);
        sl.playSound(null, player.blockPosition(), ModSounds.GAUNTLET_ROCKET.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * Order matters: the switch lock returns early, so no charge grows and no burst fires while
     * switching. With SWITCH_TICKS 10, the timer reads 9 down to 0 and the lock clears on the
     * tenth selected tick.
     */
    @Override
    public void inventoryTick(ItemStack stack, Level level, net.minecraft.world.entity.Entity entity, int slotId, boolean isSelected) {
        if (level.isClientSide()) return;
        if (!(entity instanceof ServerPlayer player)) return;
        if (!isSelected) return;

        if (isSwitching(stack)) {
            int timer = getSwitchTimer(stack) - 1;
            if (timer <= 0) {
                setSwitching(stack, false);
                setSwitchTimer(stack, 0);
            } else {
                setSwitchTimer(stack, timer);
            }
            return;
        }

        if (isCharging(stack)) {
            setChargeTicks(stack, getChargeTicks(stack) + 1);
        }

        // The burst counter and delay are shared between modes, and a mode switch clears them, so
        // a burst fires only in the mode that armed it.
        if (getBurstRemaining(stack) > 0 && getMode(stack) == MODE_FINGER) {
            // The delay is counted up to the threshold, and the shot fires on the tick it is
            // reached, then resets to 0.
            int delay = getBurstDelay(stack) + 1;
            if (delay >= FINGER_BURST_DELAY) {
                delay = 0;
                spawnBullet(player);
                int remaining = getBurstRemaining(stack) - 1;
                setBurstRemaining(stack, remaining);
                // The finger cooldown starts only after the last bullet, unlike the rocket salvo,
                // whose cooldown was already set when it was armed.
                if (remaining <= 0) {
                    player.getCooldowns().addCooldown(this, FINGER_BURST_COOLDOWN);
                }
            }
            setBurstDelay(stack, delay);
        }

        // No cooldown check here, since the salvo is meant to fire while the release cooldown
        // runs.
        if (getBurstRemaining(stack) > 0 && getMode(stack) == MODE_ROCKET) {
            int delay = getBurstDelay(stack) + 1;
            if (delay >= ROCKET_SALVO_DELAY) {
                delay = 0;
                spawnRocket(player);
                setBurstRemaining(stack, getBurstRemaining(stack) - 1);
            }
            setBurstDelay(stack, delay);
        }
    }

    /**
     * A single controller with a 5-tick transition length that defers every decision to
     * animController.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(
            new AnimationController<>(this, "gauntlet_controller", 5, this::animController));
    }

    /**
     * The renderer is built on the first getCustomRenderer call and reused after that.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private AxiomsGauntletRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new AxiomsGauntletRenderer();
                }
                return renderer;
            }
        });
    }

    /**
     * On a non-client distribution it returns CONTINUE without touching the client-only helper.
     */
    private PlayState animController(AnimationState<?> state) {
        if (!FMLEnvironment.dist.isClient()) return PlayState.CONTINUE;
        return GauntletAnimHelper.handleAnim(state);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
