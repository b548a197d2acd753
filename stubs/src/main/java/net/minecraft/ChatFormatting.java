// Stand-in for Minecraft's ChatFormatting (host): the legacy colour and format codes.
package net.minecraft;

import javax.annotation.Nullable;

public enum ChatFormatting {
    BLACK("BLACK", '0', 0x000000),
    DARK_BLUE("DARK_BLUE", '1', 0x0000AA),
    DARK_GREEN("DARK_GREEN", '2', 0x00AA00),
    DARK_AQUA("DARK_AQUA", '3', 0x00AAAA),
    DARK_RED("DARK_RED", '4', 0xAA0000),
    DARK_PURPLE("DARK_PURPLE", '5', 0xAA00AA),
    GOLD("GOLD", '6', 0xFFAA00),
    GRAY("GRAY", '7', 0xAAAAAA),
    DARK_GRAY("DARK_GRAY", '8', 0x555555),
    BLUE("BLUE", '9', 0x5555FF),
    GREEN("GREEN", 'a', 0x55FF55),
    AQUA("AQUA", 'b', 0x55FFFF),
    RED("RED", 'c', 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 0xFF55FF),
    YELLOW("YELLOW", 'e', 0xFFFF55),
    WHITE("WHITE", 'f', 0xFFFFFF),
    OBFUSCATED("OBFUSCATED", 'k', null),
    BOLD("BOLD", 'l', null),
    STRIKETHROUGH("STRIKETHROUGH", 'm', null),
    UNDERLINE("UNDERLINE", 'n', null),
    ITALIC("ITALIC", 'o', null),
    /**
     * RESET gets -1 as its colour here, but isColor excludes it and getColor gives null, as with
     * Minecraft's RESET.
     */
    RESET("RESET", 'r', -1);

    public static final char PREFIX_CODE = '\u00a7';
    private final String name;
    private final char code;
    @Nullable
    private final Integer color;

    ChatFormatting(String name, char code, @Nullable Integer color) {
        this.name = name;
        this.code = code;
        this.color = color;
    }

    public boolean isColor() {
        return color != null && this != RESET;
    }

    @Nullable
    public Integer getColor() {
        return isColor() ? color : null;
    }

    public String getName() {
        return name.toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
