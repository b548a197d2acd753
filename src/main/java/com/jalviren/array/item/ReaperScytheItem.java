/*
 * Netherite-tier sword that, when a player hits on the server, kills a target that is not a player
 * or a listed boss and is at or below a fifth of its max health, then gives the attacker
 * Regeneration and plays particles and a sound. A per-stack countdown in the stack's custom data
 * limits these kills. hurtEnemy sets it to 60 after a kill. inventoryTick lowers it by one each
 * server tick while the stack sits in an entity's inventory, and canExecute refuses while it is
 * above zero. The tooltip reads the same value to show the time left.
 */
package com.jalviren.array.item;

import com.jalviren.array.sound.ModSounds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class ReaperScytheItem extends SwordItem {

    /**
     * A target qualifies when its health is at most max health times this value; a mob with 20 max
     * health qualifies at 4 or less.
     */
    private static final float EXECUTE_THRESHOLD_FRACTION = 0.20f;
    /**
     * If this hit still leaves the target alive, executeTarget forces the death afterwards.
     */
    private static final float EXECUTE_DAMAGE = 10000.0f;

    /**
     * In server ticks: 60 ticks is 3 seconds at 20 ticks per second, counted down by
     * inventoryTick.
     */
    private static final int EXECUTE_COOLDOWN_TICKS = 60;

    /**
     * 100 ticks is 5 seconds, and amplifier 1 is effect level II, as the tooltip states.
     */
    private static final int REGEN_DURATION_TICKS = 100;
    private static final int REGEN_AMPLIFIER = 1;

    /**
     * Key in the stack's custom data component; when the key is absent, getInt reads 0, which
     * means the execute is ready.
     */
    private static final String NBT_EXECUTE_COOLDOWN = "ReaperScytheExecuteCooldown";

    /**
     * Because the countdown lives in each stack's data, stacksTo(1) gives every scythe its own
     * cooldown.
     */
    public ReaperScytheItem() {
        super(
                Tiers.NETHERITE,
                new Item.Properties()
                        .attributes(createScytheAttributes())
                        .rarity(Rarity.EPIC)
                        .stacksTo(1)
                        .fireResistant()
                        .durability(6666)
        );
    }

    /**
     * Both modifiers add to the player's base values while the item is held in the main hand. 10
     * on the base attack damage of 1 gives 11, and -3.3 on the base attack speed of 4.0 gives 0.7
     * attacks per second. Reusing the vanilla base ids makes the tooltip show them as the weapon's
     * own totals.
     */
    private static ItemAttributeModifiers createScytheAttributes() {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        builder.add(
                Attributes.ATTACK_DAMAGE,
                new AttributeModifier(
                        BASE_ATTACK_DAMAGE_ID,
                        10.0,
                        AttributeModifier.Operation.ADD_VALUE
                ),
                EquipmentSlotGroup.MAINHAND
        );
        builder.add(
                Attributes.ATTACK_SPEED,
                new AttributeModifier(
                        BASE_ATTACK_SPEED_ID,
                        -3.3,
                        AttributeModifier.Operation.ADD_VALUE
                ),
                EquipmentSlotGroup.MAINHAND
        );
        return builder.build();
    }

    @Override
    public int getEnchantmentValue() {
        // Enchantability is taken from the netherite tier.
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
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Only the logical server counts down, so the value drops by one per tick instead of being
        // changed by both sides.
        if (level.isClientSide()) {
            return;
        }

        // copyTag gives a copy, so the edit takes effect only once it is stored back with
        // stack.set; a stack with no custom data yields an empty tag and a cooldown of 0.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int cooldown = tag.getInt(NBT_EXECUTE_COOLDOWN);
        // The stack is rewritten only while counting, so a ready stack is not touched each tick; a
        // value of 60 reaches 0 after 60 ticks.
        if (cooldown > 0) {
            tag.putInt(NBT_EXECUTE_COOLDOWN, cooldown - 1);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Only a player attacker on a server level can execute; other attackers and the client go
        // straight to the normal sword behavior.
        if (attacker instanceof Player player && player.level() instanceof ServerLevel sl) {
            if (canExecute(stack, target)) {
                executeTarget(sl, player, target);
                // The cooldown is set after the kill, so the next execute needs 60 ticks of
                // inventoryTick.
                resetExecuteCooldown(stack);
            }

            return super.hurtEnemy(stack, target, attacker);
        }

        return super.hurtEnemy(stack, target, attacker);
    }

    /**
     * Players and the listed bosses are refused before the cooldown and health checks run.
     */
    private boolean canExecute(ItemStack stack, LivingEntity target) {
        if (target instanceof Player) {
            return false;
        }

        if (isBossEntity(target)) {
            return false;
        }

        if (isBrokenArrayBoss(target)) {
            return false;
        }

        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int cooldown = tag.getInt(NBT_EXECUTE_COOLDOWN);
        if (cooldown > 0) {
            return false;
        }

        // The comparison is inclusive: with 20 max health the threshold is 4.0, so health 4.0
        // executes and 4.5 does not.
        float threshold = target.getMaxHealth() * EXECUTE_THRESHOLD_FRACTION;
        return target.getHealth() <= threshold;
    }

    private void executeTarget(ServerLevel sl, Player player, LivingEntity target) {
        DamageSource src = sl.damageSources().magic();

        // Clearing invulnerableTime keeps the target's remaining invulnerability ticks, such as
        // those from the hit that just landed, from absorbing this damage.
        target.invulnerableTime = 0;
        target.hurt(src, EXECUTE_DAMAGE);

        // If hurt did not kill the target, its health is forced to 0 and die runs with the same
        // magic source.
        if (target.isAlive()) {
            target.setHealth(0);
            target.die(src);
        }

        // The last three arguments make the effect non-ambient, with visible particles and a shown
        // icon.
        player.addEffect(new MobEffectInstance(
                MobEffects.REGENERATION,
                REGEN_DURATION_TICKS,
                REGEN_AMPLIFIER,
                false,
                true,
                true
        ));

        double centerX = target.getX();
        // Effects are centred at mid-height of the bounding box, so a 2-block-tall mob gets them 1
        // block above its feet.
        double centerY = target.getY() + target.getBbHeight() / 2.0;
        double centerZ = target.getZ();

        // Each burst takes a count, then the spread on x, y and z, then a speed, and is sent to
        // the clients in range.
        sl.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()),
                centerX, centerY, centerZ,
                60, 0.5, 0.8, 0.5, 0.30
        );

        sl.sendParticles(
                ParticleTypes.DAMAGE_INDICATOR,
                centerX, centerY, centerZ,
                25, 0.4, 0.6, 0.4, 0.10
        );

        sl.sendParticles(
                new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.REDSTONE_BLOCK.defaultBlockState()),
                centerX, centerY, centerZ,
                40, 0.6, 1.0, 0.6, 0.15
        );

        sl.sendParticles(
                ParticleTypes.SOUL,
                centerX, centerY, centerZ,
                30, 0.5, 0.8, 0.5, 0.10
        );

        sl.sendParticles(
                ParticleTypes.SCULK_SOUL,
                centerX, centerY, centerZ,
                15, 0.4, 0.6, 0.4, 0.05
        );

        // A null player excludes no listener, so the attacker hears the sound too.
        sl.playSound(
                null,
                target.blockPosition(),
                ModSounds.MORTIS_EXECUTE.get(),
                SoundSource.PLAYERS,
                0.40f,
                1.0f
        );
    }

    /**
     * Replaces any remaining count with the full 60 and keeps the other custom data entries.
     */
    private void resetExecuteCooldown(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(NBT_EXECUTE_COOLDOWN, EXECUTE_COOLDOWN_TICKS);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Matches the full id exactly against three vanilla entities.
     */
    private boolean isBossEntity(LivingEntity entity) {
        String id = EntityType.getKey(entity.getType()).toString();
        return id.equals("minecraft:ender_dragon")
                || id.equals("minecraft:wither")
                || id.equals("minecraft:warden");
    }

    /**
     * Uses substring matching, so any id that contains one of these strings is also treated as a
     * boss.
     */
    private boolean isBrokenArrayBoss(LivingEntity entity) {
        String entityId = EntityType.getKey(entity.getType()).toString();
        return entityId.contains("brokenarray:obsolete")
                || entityId.contains("brokenarray:mortis")
                || entityId.contains("brokenarray:vexorath")
                || entityId.contains("brokenarray:kernel")
                || entityId.contains("brokenarray:ossus")
                || entityId.contains("brokenarray:reinforced_ossus")
                || entityId.contains("brokenarray:axiom_ex")
                || entityId.contains("brokenarray:exec_void")
                || entityId.contains("brokenarray:xerathos")
                || entityId.contains("brokenarray:true_convex")
                || entityId.contains("brokenarray:true_atlas");
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        tooltip.add(Component.literal("A blade forged from judgement.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        tooltip.add(Component.empty());
        tooltip.add(Component.literal("Executes enemies below 20% HP")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Grants Regeneration II on execute (5s)")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Cannot execute bosses or players")
                .withStyle(ChatFormatting.DARK_GRAY));

        // The cooldown line appears only while the countdown is above zero.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int cooldown = tag.getInt(NBT_EXECUTE_COOLDOWN);
        if (cooldown > 0) {
            tooltip.add(Component.empty());
            // Rounded up to whole seconds. For example, 60 ticks shows 3s, 59 shows 3s and 1 shows 1s.
            tooltip.add(Component.literal("Execute cooldown: " + ((cooldown + 19) / 20) + "s")
                    .withStyle(ChatFormatting.RED));
        }

        // The base tooltip lines follow the custom ones.
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
