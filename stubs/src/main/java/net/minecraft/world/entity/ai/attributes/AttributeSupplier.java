// Stand-in for Minecraft's AttributeSupplier (host): the base values of a type's attributes.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> instances;

    AttributeSupplier(Map<Holder<Attribute>, Double> instances) { this.instances = Map.copyOf(instances); }

    private double base(Holder<Attribute> attribute) {
        Double v = instances.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return v;
    }

    /**
     * This returns the stored base without clamping it; Minecraft's supplier reads an instance,
     * whose value passes through the attribute's range.
     */
    public double getValue(Holder<Attribute> attribute) { return base(attribute); }

    public double getBaseValue(Holder<Attribute> attribute) { return base(attribute); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute); }

    public AttributeInstance createInstance(Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        AttributeInstance inst = new AttributeInstance(attribute, onDirty);
        inst.setBaseValue(base(attribute));
        return inst;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> builder = new LinkedHashMap<>();

        public Builder() { }

        public Builder(AttributeSupplier supplier) { builder.putAll(supplier.instances); }

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }

        public Builder add(Holder<Attribute> attribute, double value) {
            builder.put(attribute, value);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) { return builder.containsKey(attribute); }

        /**
         * The builder stays usable after this call, while Minecraft's throws if it is changed
         * after build.
         */
        public AttributeSupplier build() { return new AttributeSupplier(builder); }
    }
}
