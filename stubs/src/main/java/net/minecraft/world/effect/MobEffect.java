// Stand-in for Minecraft's MobEffect (host): a category and a color, the attribute modifiers it adds while it lasts and what it does on its ticks.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, AttributeModifier> attributeModifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }

    public int getColor() { return color; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    /** Each modifier, its amount times the level (amplifier + 1), put on in place of the one it may have put on before. */
    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        attributeModifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = attributes.getInstance(attribute);
            if (instance == null) return;
            instance.removeModifier(modifier.id());
            instance.addPermanentModifier(new AttributeModifier(modifier.id(), modifier.amount() * (amplifier + 1), modifier.operation()));
        });
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        attributeModifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = attributes.getInstance(attribute);
            if (instance != null) instance.removeModifier(modifier.id());
        });
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    public void applyEffectTick(LivingEntity entity, int amplifier) { }

    public void onEffectStarted(LivingEntity entity, int amplifier) { }
}
