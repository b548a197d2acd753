/*
 * Counts hostile kills on a single fire-resistant item stack, turns every five kills into a mark
 * (up to five), and lets the holder spend all stored marks at once for potion effects that scale
 * with the mark count. Both counters live in the stack's custom data component. Each read takes a
 * copy of that tag, and each write stores a fresh component built from a full copy, so writing one
 * counter keeps the other. Other code must call onPlayerKilledHostile for each kill. Use spends
 * the marks on the server and starts a cooldown, while the tooltip and the glint read the same
 * counters.
 */
package com.jalviren.array.item;

import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.StructurePlacementScheduler;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class CrownFragmentItem extends Item {

    private static final int MAX_MARKS = 5;
    private static final int KILLS_PER_MARK = 5;
    /**
     * Cooldown length in ticks: 500 ticks at 20 ticks per second is 25 seconds.
     */
    private static final int COOLDOWN_TICKS = 500;
    /**
     * Keys inside the custom data tag. A missing key reads as 0, so a new stack starts with no
     * kills and no marks.
     */
    private static final String TAG_KILLS = "CrownKills";
    private static final String TAG_MARKS = "CrownMarks";

    public CrownFragmentItem(Properties properties) {
        // A stack size of one gives every item its own kill and mark counters.
        super(properties.stacksTo(1).fireResistant());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server changes counters and cooldowns, so the client just passes.
        if (level.isClientSide()) {
            return InteractionResultHolder.pass(stack);
        }

        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.pass(stack);
        }

        // Cooldown is checked before marks, so a use during the cooldown fails and leaves stored
        // marks untouched.
        if (sp.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }

        int marks = getMarks(stack);
        // With no marks the use fails and no cooldown starts.
        if (marks <= 0) {
            return InteractionResultHolder.fail(stack);
        }

        // Effects are applied with the current count before the marks are reset to zero and the
        // cooldown begins.
        applyMarkEffects(sp, marks);
        setMarks(stack, 0);
        sp.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
        return InteractionResultHolder.success(stack);
    }

    /**
     * Applies the buffs and drawbacks for the given number of spent marks.
     */
    private void applyMarkEffects(ServerPlayer sp, int markLevel) {
        // A count outside 1 to 5 matches no case and applies nothing. Durations are in ticks (20 *
        // 5 is five seconds), and amplifiers are zero-based, so 3 means level IV.
        switch (markLevel) {
            case 1 -> {
                sp.level().playSound(null, sp.blockPosition(), ModSounds.OSSUS_EMPOWER.get(), SoundSource.PLAYERS, 0.4f, 1f);

                sp.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 20 * 5, 0, false, true));
                // One mark gives Strength IV for 10 seconds, after a five-second set of Poison,
                // Wither and Nausea.
                sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 3, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.HUNGER, 20 * 15, 0, false, true));
            }
            case 2 -> {
                sp.level().playSound(null, sp.blockPosition(), ModSounds.OSSUS_EMPOWER.get(), SoundSource.PLAYERS, 0.4f, 1);

                sp.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 20 * 5, 0, false, true));
                // Two marks double the Strength time to 20 seconds and stretch Hunger to 18
                // seconds.
                sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 3, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.HUNGER, 20 * 18, 0, false, true));
            }
            case 3 -> {
                sp.level().playSound(null, sp.blockPosition(), ModSounds.OSSUS_EMPOWER.get(), SoundSource.PLAYERS, 0.4f, 1);

                sp.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 20 * 5, 0, false, true));
                // Three marks give a shorter but stronger Strength V for 15 seconds, plus Hunger
                // II.
                sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 300, 4, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.HUNGER, 20 * 15, 1, false, true));
            }
            case 4 -> {
            sp.level().playSound(null, sp.blockPosition(), ModSounds.OSSUS_EMPOWER.get(), SoundSource.PLAYERS, 0.4f, 1f);

                sp.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 5, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.HUNGER, 20 * 15, 1, false, true));
                // Four marks add 10 seconds of Glowing on top of Strength VI.
                sp.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, true));
            }
            case 5 -> {
                // Five marks use a different sound and add Darkness for 20 seconds and Speed II
                // for 10 seconds, while Hunger rises to level V for 25 seconds.
                sp.level().playSound(null, sp.blockPosition(), ModSounds.EXEC_MAGIC.get(), SoundSource.PLAYERS, 0.4f, 1);

                sp.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 20 * 5, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 6, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.HUNGER, 20 * 25, 4, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20 * 20, 0, false, true));
                sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,200, 1, false, true));
                // Dripping lava particle trail for 20s
                if (sp.level() instanceof ServerLevel sl) {
                    int tickCount = 20 * 20; // 20 seconds
                    int particleInterval = 4; // every 4 ticks
                    // Schedules one task per interval: delays 0, 4, 8 … 396, which is 100 tasks in
                    // all.
                    for (int i = 0; i < tickCount; i += particleInterval) {
                        // The loop variable changes each pass, so the lambda captures this
                        // per-task copy instead.
                        int delay = i;
                        StructurePlacementScheduler.schedule(delay,
                                () -> {
                                    // Each task checks that the player is still alive and reads
                                    // the position when it runs, so the trail follows the player
                                    // and stops on death.
                                    if (!sp.isAlive()) return;
                                    // Three particles at 1.5 blocks above the feet, spread 0.3,
                                    // 0.5 and 0.3 on each axis, with speed 0.01.
                                    sl.sendParticles(
                                            ParticleTypes.DRIPPING_LAVA,
                                            sp.getX(), sp.getY() + 1.5, sp.getZ(),
                                            3,
                                            0.3, 0.5, 0.3,
                                            0.01
                                    );
                                }
                        );
                    }
                }
            }
        }
    }

    /**
     * Any stack of another item is ignored. Once marks reach MAX_MARKS, kills stop counting, so no
     * progress builds up behind a full bar. Example: 2 marks and 4 kills, then one more kill makes
     * 5 kills, which resets kills to 0 and raises marks to 3.
     */
    public static void onPlayerKilledHostile(ServerPlayer player, ItemStack stack) {
        if (!(stack.getItem() instanceof CrownFragmentItem)) return;

        int marks = getMarks(stack);
        if (marks >= MAX_MARKS) {
            return;
        }

        int kills = getKills(stack) + 1;

        // One sound plays for every counted kill, and a second sound is added when a mark is
        // gained.
        player.level().playSound(null, player.blockPosition(), ModSounds.TENEBRIS_IDLE.get(), SoundSource.PLAYERS, 0.4f, 1f);
        if (kills >= KILLS_PER_MARK) {
            kills = 0;
            marks = Math.min(MAX_MARKS, marks + 1);
            player.level().playSound(null, player.blockPosition(), ModSounds.OSSUS_HARDLIFT.get(), SoundSource.PLAYERS, 0.4f, 1f);
        }

        // Both counters are written back on every counted kill, even when the mark count did not
        // change.
        setKills(stack, kills);
        setMarks(stack, marks);
    }

    private static int getKills(ItemStack stack) {
        CompoundTag tag = getCustomData(stack);
        return tag.getInt(TAG_KILLS);
    }

    private static void setKills(ItemStack stack, int kills) {
        CompoundTag tag = getCustomData(stack);
        tag.putInt(TAG_KILLS, kills);
        // getCustomData returns a copy, so the change only takes effect once it is stored back on
        // the stack.
        setCustomData(stack, tag);
    }

    private static int getMarks(ItemStack stack) {
        CompoundTag tag = getCustomData(stack);
        return tag.getInt(TAG_MARKS);
    }

    private static void setMarks(ItemStack stack, int marks) {
        CompoundTag tag = getCustomData(stack);
        tag.putInt(TAG_MARKS, marks);
        setCustomData(stack, tag);
    }

    /**
     * Copying keeps edits off the component the stack already holds, and a stack with no custom
     * data yields an empty tag.
     */
    private static CompoundTag getCustomData(ItemStack stack) {
        if (stack.has(DataComponents.CUSTOM_DATA)) {
            return stack.get(DataComponents.CUSTOM_DATA).copyTag();
        }
        return new CompoundTag();
    }

    private static void setCustomData(ItemStack stack, CompoundTag tag) {
        // Replaces the whole custom data component. Callers pass the full copied tag, so the other
        // keys survive.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public void appendHoverText(ItemStack stack, @Nullable TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Section-sign formatting codes set colour and style, for example §4 for dark red, §o for
        // italic and §7 for gray.
        tooltip.add(Component.literal("§4§o\"So... touchstarved. Slumber disturbed... Must... Genocide...\""));
        tooltip.add(Component.empty());
        tooltip.add(Component.literal("§7Upon killing 5 hostile entities gains one mark."));
        tooltip.add(Component.literal("§7Right-clicking uses all marks."));
        tooltip.add(Component.literal("§7Only 5 marks can be stored at once."));
        tooltip.add(Component.empty());

        int marks = getMarks(stack);
        int kills = getKills(stack);

        StringBuilder markBar = new StringBuilder();
        // Draws MAX_MARKS symbols, with the first marks ones in dark red and the rest in dark
        // gray. With 2 marks, that is two red and three gray.
        for (int i = 0; i < MAX_MARKS; i++) {
            if (i < marks) {
                markBar.append("§4⚶ ");
            } else {
                markBar.append("§8⚶ ");
            }
        }

        tooltip.add(Component.literal("§6Genocide Marks: §f" + marks + "/" + MAX_MARKS + " " + markBar));

        // Kill progress is hidden at full marks, since kills are not counted then.
        if (marks < MAX_MARKS) {
            tooltip.add(Component.literal("§8Kill progress: " + kills + "/" + KILLS_PER_MARK));
        }
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The enchantment glint shows whenever at least one mark is stored.
        return getMarks(stack) > 0;
    }
}
