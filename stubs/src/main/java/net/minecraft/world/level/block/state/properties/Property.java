// Stand-in for Minecraft's Property (host): a named block-state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Has no equals or hashCode, so properties compare by identity; Minecraft's compare value class
 * and name.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        for (T v : getPossibleValues()) {
            if (getName(v).equals(text)) return Optional.of(v);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "Property{name=" + name + ", clazz=" + clazz.getSimpleName() + ", values=" + getPossibleValues() + "}";
    }
}
