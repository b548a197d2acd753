// Stand-in for Minecraft's AttributeMap (host): the attribute instances of one living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance inst = attributes.get(attribute);
        if (inst == null && supplier.hasAttribute(attribute)) {
            // The change callback does nothing in this stub; Minecraft's map records changed
            // instances for syncing and updating.
            inst = supplier.createInstance(i -> { }, attribute);
            attributes.put(attribute, inst);
        }
        return inst;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return getInstance(attribute) != null; }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        return inst != null ? inst.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        return inst != null ? inst.getBaseValue() : supplier.getBaseValue(attribute);
    }
}
