// Stand-in for Minecraft's MobEffects (host): the vanilla effects the mod names, with what the game has the ones the mod relies on do.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Registers vanilla effects under their default-namespace names; only speed, slowness, strength,
 * weakness and health boost change attributes, only regeneration, poison and wither act on a
 * schedule, and absorption acts on start, whereas in the game several others, such as haste, luck
 * and hunger, also change attributes or act each tick.
 */
public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", MobEffectCategory.BENEFICIAL, 3402751, Attributes.MOVEMENT_SPEED, 0.2, Operation.ADD_MULTIPLIED_TOTAL);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", MobEffectCategory.HARMFUL, 9154528, Attributes.MOVEMENT_SPEED, -0.15, Operation.ADD_MULTIPLIED_TOTAL);
    public static final Holder<MobEffect> DIG_SPEED = register("haste", MobEffectCategory.BENEFICIAL, 14270531);
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", MobEffectCategory.HARMFUL, 4866583);
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", MobEffectCategory.BENEFICIAL, 16762624, Attributes.ATTACK_DAMAGE, 3.0, Operation.ADD_VALUE);
    public static final Holder<MobEffect> JUMP = register("jump_boost", MobEffectCategory.BENEFICIAL, 16646020);
    public static final Holder<MobEffect> CONFUSION = register("nausea", MobEffectCategory.HARMFUL, 5578058);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 13458603) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return every(50, duration, amplifier); }

        @Override public void applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0F);
        }
    });
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", MobEffectCategory.BENEFICIAL, 9520880);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", MobEffectCategory.BENEFICIAL, 16750848);
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", MobEffectCategory.BENEFICIAL, 10017472);
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", MobEffectCategory.BENEFICIAL, 16185078);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", MobEffectCategory.HARMFUL, 2039587);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", MobEffectCategory.BENEFICIAL, 12779366);
    public static final Holder<MobEffect> HUNGER = register("hunger", MobEffectCategory.HARMFUL, 5797459);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", MobEffectCategory.HARMFUL, 4738376, Attributes.ATTACK_DAMAGE, -4.0, Operation.ADD_VALUE);
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 8889187) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return every(25, duration, amplifier); }

        @Override public void applyEffectTick(LivingEntity entity, int amplifier) {
            if (entity.getHealth() > 1.0F) entity.hurt(entity.damageSources().magic(), 1.0F);
        }
    });
    public static final Holder<MobEffect> WITHER = register("wither", new MobEffect(MobEffectCategory.HARMFUL, 7561558) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return every(40, duration, amplifier); }

        @Override public void applyEffectTick(LivingEntity entity, int amplifier) { entity.hurt(entity.damageSources().wither(), 1.0F); }
    });
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost", MobEffectCategory.BENEFICIAL, 16284963, Attributes.MAX_HEALTH, 4.0, Operation.ADD_VALUE);
    /**
     * Unlike the game, absorption adds no max-absorption modifier and is not ended when the
     * absorption runs out; starting it only raises absorption to at least 4 a level.
     */
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 2445989) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) {
            entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 4 * (amplifier + 1)));
        }
    });
    public static final Holder<MobEffect> GLOWING = register("glowing", MobEffectCategory.NEUTRAL, 9740385);
    public static final Holder<MobEffect> LEVITATION = register("levitation", MobEffectCategory.HARMFUL, 13565951);
    public static final Holder<MobEffect> LUCK = register("luck", MobEffectCategory.BENEFICIAL, 5882118);
    public static final Holder<MobEffect> UNLUCK = register("unluck", MobEffectCategory.HARMFUL, 12624973);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", MobEffectCategory.BENEFICIAL, 15978425);
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace", MobEffectCategory.BENEFICIAL, 8954814);
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", MobEffectCategory.BENEFICIAL, 4521796);
    public static final Holder<MobEffect> DARKNESS = register("darkness", MobEffectCategory.HARMFUL, 2696993);

    private static Holder<MobEffect> register(String name, MobEffectCategory category, int color) {
        return register(name, new MobEffect(category, color));
    }

    /** An effect with one attribute modifier, "effect.<name>", of that amount a level. */
    private static Holder<MobEffect> register(String name, MobEffectCategory category, int color, Holder<Attribute> attribute, double amount, Operation operation) {
        return register(name, new MobEffect(category, color).addAttributeModifier(attribute, ResourceLocation.withDefaultNamespace("effect." + name), amount, operation));
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect);
    }

    /** Whether an effect that acts every base ticks at level I, twice as often a level up, acts at this duration. */
    private static boolean every(int base, int duration, int amplifier) {
        int interval = base >> amplifier;
        return interval <= 0 || duration % interval == 0;
    }
}
