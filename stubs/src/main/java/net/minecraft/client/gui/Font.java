// Stand-in for Minecraft's Font (host): text widths from a fixed 6-pixel advance; no glyphs are drawn.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }
}
