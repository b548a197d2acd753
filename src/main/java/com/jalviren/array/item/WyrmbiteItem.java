/*
 * Runs a netherite-tier sword with a hold-to-use fire breath and a chance to summon an evoker fang
 * on hit. Breath runs live in a static map keyed by player UUID and shared by every instance: use
 * creates or resumes a run, onUseTick counts held ticks through a windup into breathing and cone
 * damage, releaseUsing discards a run that never left windup, and inventoryTick counts grace ticks
 * while the item is not in use. A run ends through endBreathAndCooldown, which applies the
 * cooldown only if breathing actually started. hurtEnemy rolls the fang chance, and findFangFloorY
 * places the fang.
 */
package com.jalviren.array.item;

import com.jalviren.array.sound.ModSounds;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wyrmbite — Netherite sword.
 *
 * SWORD: Netherite sword with +2 reach.
 * ENCHANTABLE: accepts enchantments, including from books.
 *
 * NORMAL ATTACK: Crits (jump attacks) roll 45% chance to spawn an Evoker fang
 *   at the target's position. Normal attacks have a 5% chance.
 *
 * BREATH: Right-click to start. After a 1 second windup, holding breathes fire
 *   in front of the player. Releasing before the windup ends discards the run;
 *   releasing after it starts a 3 second grace period in which using again
 *   continues the same run. The run ends after 200 ticks of holding or when the
 *   grace period runs out, triggering a 1 minute cooldown on the item.
 */
public class WyrmbiteItem extends SwordItem {

    /**
     * Held ticks run 1 to 19 in silent windup; breathing first happens on tick 20, about one
     * second at twenty ticks per second.
     */
    private static final int BREATH_WINDUP_TICKS = 20;
    /**
     * Counts windup ticks too and persists across resumed holds, so a full run breathes on ticks
     * 20 through 199, since tick 200 ends the run before breathing.
     */
    private static final int BREATH_MAX_TICKS = 200;
    /**
     * 1200 ticks is one minute.
     */
    private static final int BREATH_COOLDOWN_TICKS = 1200;
    /**
     * Serves both as the inflation of the scan box and as the exact eye-to-target limit.
     */
    private static final double BREATH_RANGE = 6.0;
    private static final float BREATH_DAMAGE_PER_TICK = 1.5f;
    /**
     * Damage lands on held ticks divisible by 6, so the first hit is tick 24 and a full run deals
     * up to 30 hits, 45 damage per target.
     */
    private static final int BREATH_DAMAGE_INTERVAL = 6;
    
    /**
     * Counted in inventoryTick only while the player is not using an item; 60 ticks is three
     * seconds.
     */
    private static final int GRACE_PERIOD_TICKS = 60;

    private static final double FANG_NORMAL_CHANCE = 0.05;
    private static final double FANG_CRIT_CHANCE = 0.45;
    private static final int FANG_WARMUP_TICKS = 10;

    /**
     * One run per player UUID; entries are removed when a run ends, is discarded, or
     * removeBreathState is called.
     */
    private static final Map<UUID, BreathState> breathStates = new ConcurrentHashMap<>();

    /**
     * Mutable per-player progress; windupDone and breathedAtLeastOnce are both set on the same
     * tick, while graceTicks is zeroed on every held tick.
     */
    private static class BreathState {
        int totalBreathTicks = 0;
        int graceTicks = 0;
        boolean windupDone = false;
        boolean breathedAtLeastOnce = false;

        void reset() {
            totalBreathTicks = 0;
            graceTicks = 0;
            windupDone = false;
            breathedAtLeastOnce = false;
        }
    }

    /**
     * Single-item, fire-resistant stack whose attributes come from createWyrmAttributes.
     */
    public WyrmbiteItem() {
        super(Tiers.NETHERITE, new Item.Properties()
                .attributes(createWyrmAttributes())
                .rarity(Rarity.EPIC)
                .stacksTo(1)
                .fireResistant());
    }

    private static ItemAttributeModifiers createWyrmAttributes() {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();

        // The flat 10 plus the tier bonus is added to the player's base attack damage in the main
        // hand.
        builder.add(Attributes.ATTACK_DAMAGE,
                new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                        10.0 + Tiers.NETHERITE.getAttackDamageBonus(),
                        AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        // Added to the player's base attack speed of 4.0, leaving 0.8 attacks per second.
        builder.add(Attributes.ATTACK_SPEED,
                new AttributeModifier(BASE_ATTACK_SPEED_ID,
                        -3.2,
                        AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        // Entity and block reach each get +2 under separate identifiers so both modifiers apply
        // together.
        builder.add(Attributes.ENTITY_INTERACTION_RANGE,
                new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("brokenarray", "wyrmbite_reach"),
                        2.0,
                        AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        builder.add(Attributes.BLOCK_INTERACTION_RANGE,
                new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("brokenarray", "wyrmbite_block_reach"),
                        2.0,
                        AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        return builder.build();
    }

    @Override
    public int getEnchantmentValue() {
        return Tiers.NETHERITE.getEnchantmentValue();
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return true;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return true;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    /**
     * A duration far beyond BREATH_MAX_TICKS, so the run's own cap normally stops the use before
     * this timer does.
     */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72_000;
    }

    /**
     * Fails while the cooldown is active. A run that already breathed is resumed, keeping
     * totalBreathTicks and skipping windup; any other run is replaced by a fresh state, so windup
     * starts over.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }

        UUID id = player.getUUID();
        BreathState state = breathStates.get(id);

        if (state != null && state.breathedAtLeastOnce) {
            state.graceTicks = 0;
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }

        state = new BreathState();
        breathStates.put(id, state);

        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
        // Breath logic, damage and particles only run for a server-side player.
        if (!(user instanceof ServerPlayer player)) return;
        if (!(level instanceof ServerLevel sl)) return;

        UUID id = player.getUUID();
        // Recreates an entry if none exists, so held ticks are always counted.
        BreathState state = breathStates.computeIfAbsent(id, k -> new BreathState());
        state.totalBreathTicks++;
        state.graceTicks = 0;

        // The cap is checked first, so on tick 200 the run ends without breathing.
        if (state.totalBreathTicks >= BREATH_MAX_TICKS) {
            player.stopUsingItem();
            endBreathAndCooldown(player, sl, state);
            return;
        }

        // Plays the start sound on tick 1 only. On tick 20 it marks the run as breathing and falls
        // through, so breathing begins on that same tick.
        if (!state.windupDone) {
            if (state.totalBreathTicks < BREATH_WINDUP_TICKS) {
                if (state.totalBreathTicks == 1) {
                    level.playSound(null, player.blockPosition(),
                            ModSounds.XERATHOS_BREATH_START.get(), SoundSource.PLAYERS, 1.5f, 1.2f);
                }
                return;
            }
            state.windupDone = true;
            state.breathedAtLeastOnce = true;
            level.playSound(null, player.blockPosition(),
                    ModSounds.XERATHOS_BREATH_LOOP.get(), SoundSource.PLAYERS, 1.5f, 1.2f);
        }

        Vec3 look = player.getLookAngle();
        Vec3 eyePos = player.getEyePosition();

        // Places 12 particle points every half block from the eye out to 6 blocks; spread grows
        // from 0.08 at the first to 0.41 at the last, and flames appear at points 3, 6, 9 and 12.
        for (int i = 1; i <= 12; i++) {
            double dist = i * 0.5;
            double px = eyePos.x + look.x * dist;
            double py = eyePos.y + look.y * dist;
            double pz = eyePos.z + look.z * dist;
            double spread = 0.05 + i * 0.03;
            sl.sendParticles(ParticleTypes.DRAGON_BREATH, px, py, pz, 2, spread, spread * 0.5, spread, 0.001);
            if (i % 3 == 0) {
                sl.sendParticles(ParticleTypes.FLAME, px, py, pz, 1, spread * 0.5, spread * 0.3, spread * 0.5, 0.005);
            }
        }

        if (state.totalBreathTicks % 20 == 0) {
            level.playSound(null, player.blockPosition(),
                    ModSounds.XERATHOS_BREATH_LOOP.get(), SoundSource.PLAYERS, 1.5f, 1.2f);
        }

        if (state.totalBreathTicks % BREATH_DAMAGE_INTERVAL == 0) {
            // The inflated box is only a coarse prefilter; the exact range and angle are checked
            // per target below.
            AABB scanBox = player.getBoundingBox().inflate(BREATH_RANGE);
            List<LivingEntity> targets = sl.getEntitiesOfClass(LivingEntity.class, scanBox,
                    e -> e != player && e.isAlive() && !e.isAlliedTo(player));

            for (LivingEntity target : targets) {
                // Aims at the target's vertical middle, measured from the eye.
                Vec3 toTarget = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(eyePos);
                double distance = toTarget.length();
                // Points closer than half a block are skipped, so a near-zero vector never has to
                // be normalized.
                if (distance > BREATH_RANGE || distance < 0.5) continue;
                Vec3 norm = toTarget.normalize();
                // Both vectors are unit length, so the dot is the cosine of the angle between look
                // and target; above 0.7 means within about 45.6 degrees, so a target 3 ahead and 3
                // aside (cosine 0.707) is hit.
                double dot = look.x * norm.x + look.y * norm.y + look.z * norm.z;
                if (dot > 0.7) {
                    // Clearing the immunity window left by the previous hit lets each 6-tick hit
                    // deal damage.
                    target.invulnerableTime = 0;
                    target.hurt(sl.damageSources().playerAttack(player), BREATH_DAMAGE_PER_TICK);
                    // Sets rather than adds, so burning lasts two seconds after the last hit.
                    target.setRemainingFireTicks(40);
                }
            }
        }
    }

    /**
     * A run still in windup is dropped, so the next use restarts windup; a run that breathed is
     * kept for resumption.
     */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        if (!(user instanceof Player player)) return;
        UUID id = player.getUUID();
        BreathState state = breathStates.get(id);
        if (state == null) return;

        if (!state.breathedAtLeastOnce) {
            breathStates.remove(id);
        } else {
            // Keep the run alive; the grace period in inventoryTick ends it
            state.graceTicks = 0;
        }
    }

    /**
     * Ends a breathed run once 60 grace ticks pass without use, and also emits the idle aura.
     */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!(level instanceof ServerLevel sl)) return;

        UUID id = player.getUUID();
        BreathState state = breathStates.get(id);

        if (state != null && state.breathedAtLeastOnce && !player.isUsingItem()) {
            state.graceTicks++;
            if (state.graceTicks >= GRACE_PERIOD_TICKS) {
                endBreathAndCooldown(player, sl, state);
                return;
            }
        }

        // Clears a windup-only run once the player is no longer using any item.
        if (state != null && !state.breathedAtLeastOnce && !player.isUsingItem()) {
            breathStates.remove(id);
        }

        if (isSelected) {
            spawnHeldParticles(sl, player);
        }
    }

    /**
     * Removes the entry in both cases, but only a run that breathed gets the cooldown and end
     * sound.
     */
    private void endBreathAndCooldown(Player player, ServerLevel sl, BreathState state) {
        if (state.breathedAtLeastOnce) {
            player.getCooldowns().addCooldown(this, BREATH_COOLDOWN_TICKS);
            sl.playSound(null, player.blockPosition(),
                    ModSounds.XERATHOS_BREATH_END.get(), SoundSource.PLAYERS, 1.5f, 1.0f);
        }
        breathStates.remove(player.getUUID());
    }

    /**
     * Reached if the full use duration elapses; it ends the run the same way the cap or the grace
     * period does.
     */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        if (user instanceof ServerPlayer player && level instanceof ServerLevel sl) {
            BreathState state = breathStates.get(player.getUUID());
            if (state != null) {
                endBreathAndCooldown(player, sl, state);
            }
        }
        return stack;
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        boolean result = super.hurtEnemy(stack, target, attacker);
        // No fang roll when the parent hit reports failure.
        if (!result) return false;

        if (!(attacker instanceof Player player)) return true;
        if (!(attacker.level() instanceof ServerLevel sl)) return true;

        // Detect crit: jump attack (falling, not on ground, not in water, not climbing, not sprinting)
        boolean isCrit = player.fallDistance > 0.0f && !player.onGround() && !player.isInWater()
                && !player.onClimbable() && !player.isSprinting();

        double fangChance = isCrit ? FANG_CRIT_CHANCE : FANG_NORMAL_CHANCE;
        // nextDouble returns a value in [0, 1), so below 0.45 succeeds 45 percent of the time.
        if (player.getRandom().nextDouble() < fangChance) {
            spawnFangAtTarget(sl, target, player);
        }

        return true;
    }

    /** Spawns a single Evoker fang at the damaged entity's position. */
    private void spawnFangAtTarget(ServerLevel sl, LivingEntity target, Player attacker) {
        double fx = target.getX();
        double fz = target.getZ();

        // Find the floor below the target
        int fy = findFangFloorY(sl, Mth.floor(fx), Mth.floor(fz), Mth.floor(target.getY()) + 3);

        // Ensure solid ground
        BlockPos below = new BlockPos(Mth.floor(fx), fy - 1, Mth.floor(fz));
        // When the scan finds nothing it returns the target's y plus 3, so this checks the block
        // at y plus 2, and the fang is only spawned if that block is solid.
        if (!sl.getBlockState(below).isSolid()) return;

        // Face the fang toward the target
        float yaw = (float) Math.atan2(target.getZ() - attacker.getZ(), target.getX() - attacker.getX());

        // Spawn one fang with a 10 tick warmup, owned by the attacker.
        EvokerFangs fang =
                new EvokerFangs(
                        sl, fx, fy, fz, yaw, FANG_WARMUP_TICKS, attacker);
        // The fang is created with a 10 tick warmup and the attacker as its owner.
        sl.addFreshEntity(fang);
    }

    /** Scans down up to 10 blocks for a solid floor with free space above it. */
    private int findFangFloorY(ServerLevel sl, int x, int z, int startY) {
        // Scans from startY down through at most ten blocks, staying above the minimum build
        // height, and returns the height just above the first solid block with air, light or
        // structure void over it. The topmost match wins: a target standing at y 64 on stone, with
        // open space above, is scanned from 67 and gets 64, but a solid block with open space
        // above it, up to three blocks over the target, is chosen first.
        for (int y = startY; y > startY - 10 && y > sl.getMinBuildHeight(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockPos above = new BlockPos(x, y + 1, z);
            BlockState floorState = sl.getBlockState(pos);
            BlockState aboveState = sl.getBlockState(above);
            if (floorState.isSolid() && (aboveState.isAir()
                    || aboveState.is(Blocks.LIGHT)
                    || aboveState.is(Blocks.STRUCTURE_VOID))) {
                return y + 1;
            }
        }
        return startY;
    }

    /**
     * Draws the aura only with this item in the main hand, and not while a past-windup breath is
     * being held.
     */
    private void spawnHeldParticles(ServerLevel sl, ServerPlayer player) {
        if (!player.getMainHandItem().is(this)) return;

        BreathState state = breathStates.get(player.getUUID());
        if (state != null && state.windupDone && player.isUsingItem()) return;

        // The 12- and 20-tick checks below are multiples of 4, so they still fire on their full
        // schedule after this filter.
        if (player.tickCount % 4 != 0) return;

        Vec3 look = player.getLookAngle();
        // A horizontal vector perpendicular to the look direction, pointing to the player's right.
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
        // Places the aura half a block ahead, 0.3 to the right and half a block below the eye.
        Vec3 handPos = player.getEyePosition()
                .add(look.scale(0.5))
                .add(right.scale(0.3))
                .add(0, -0.5, 0);

        sl.sendParticles(ParticleTypes.DRAGON_BREATH,
                handPos.x + (player.getRandom().nextDouble() - 0.5) * 0.3,
                handPos.y + (player.getRandom().nextDouble() - 0.5) * 0.3,
                handPos.z + (player.getRandom().nextDouble() - 0.5) * 0.3,
                1, 0, 0.02, 0, 0.0);

        if (player.tickCount % 12 == 0) {
            sl.sendParticles(ParticleTypes.SMALL_FLAME,
                    handPos.x + (player.getRandom().nextDouble() - 0.5) * 0.2,
                    handPos.y + player.getRandom().nextDouble() * 0.3,
                    handPos.z + (player.getRandom().nextDouble() - 0.5) * 0.2,
                    1, 0, 0.01, 0, 0.0);
        }

        if (player.tickCount % 20 == 0) {
            sl.sendParticles(ParticleTypes.SOUL,
                    handPos.x, handPos.y + 0.2, handPos.z,
                    1, 0.1, 0.05, 0.1, 0.0);
        }
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Shows the glint only when the stack carries enchantments.
        return stack.isEnchanted();
    }

    /**
     * Drops the player's run immediately, with no cooldown or end sound, unlike
     * endBreathAndCooldown.
     */
    public static void removeBreathState(UUID playerId) {
        breathStates.remove(playerId);
    }
}
