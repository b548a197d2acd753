// Stand-in for Minecraft's TextColor (host): an RGB text colour, optionally named after a ChatFormatting.
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    /**
     * Builds a new instance on each call, where Minecraft returns one cached colour per
     * formatting; compare with equals.
     */
    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        Integer c = format.getColor();
        return c == null ? null : new TextColor(c, format.getName());
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format(java.util.Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TextColor t && t.value == value && java.util.Objects.equals(t.name, name));
    }

    @Override
    public int hashCode() {
        return 31 * value + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return serialize();
    }
}
