// Stand-in for Minecraft's GuiGraphics (host): records the text, textures, fills and buttons a frame draws.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public PoseStack pose() {
        return pose;
    }

    public int drawString(Font font, @Nullable String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        // The pose stack is not applied: raw x and y are recorded, unlike the real class.
        drawn.add(new Drawn(Drawn.Kind.TEXT, text, null, x, y, font.width(text), font.lineHeight, color));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        drawn.add(new Drawn(Drawn.Kind.FILL, null, null, Math.min(minX, maxX), Math.min(minY, maxY),
                Math.abs(maxX - minX), Math.abs(maxY - minY), color));
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, float uOffset, float vOffset, int width, int height,
                     int textureWidth, int textureHeight) {
        // UV offsets and texture size are ignored; only the target rectangle is kept.
        drawn.add(new Drawn(Drawn.Kind.TEXTURE, null, atlasLocation, x, y, width, height, -1));
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        String s = text.getString();
        drawn.add(new Drawn(Drawn.Kind.TOOLTIP, s, null, mouseX, mouseY, font.width(s), font.lineHeight, -1));
    }

    /**
     * Nothing is clipped, unlike the real scissor.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public List<Drawn> getDrawn() {
        return drawn;
    }

    public record Drawn(Kind kind, @Nullable String text, @Nullable ResourceLocation texture, int x, int y, int width, int height, int color) {
        public enum Kind { TEXT, TEXTURE, FILL, TOOLTIP, BUTTON }
    }
}
