// Stand-in for Minecraft's RangedAttribute (host): an attribute clamped to a range.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        // There is no check that min ≤ default ≤ max here; Minecraft throws when that does not
        // hold.
        super(descriptionId, defaultValue);
        this.minValue = min;
        this.maxValue = max;
    }

    @Override
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }
}
