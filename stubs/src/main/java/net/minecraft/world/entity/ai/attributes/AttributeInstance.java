// Stand-in for Minecraft's AttributeInstance (host): a base value with modifiers, computed for real.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double value) {
        if (value != baseValue) {
            baseValue = value;
            onDirty.accept(this);
        }
    }

    @Nullable
    public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.id())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.id(), modifier);
        onDirty.accept(this);
    }

    /**
     * This is stored exactly like a transient modifier; the stub keeps no separate permanent set,
     * which Minecraft uses when saving modifiers.
     */
    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
    }

    public boolean removeModifier(ResourceLocation id) {
        boolean removed = modifiers.remove(id) != null;
        if (removed) onDirty.accept(this);
        return removed;
    }

    /**
     * The value is recomputed on every call here, while Minecraft caches it until a change marks
     * it dirty.
     */
    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        double total = base;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) total += base * m.amount();
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) total *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(total);
    }
}
