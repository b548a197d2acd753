/*
 * A full-screen scare screen that closes itself. tick() counts up and calls onClose() once
 * SHOW_TICKS is reached, and render() paints opaque black first and then the smiley stretched over
 * the whole screen, so transparent parts of the image show black instead of the world.
 */
package com.jalviren.array.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The force-night scare: the smiley image fills the screen and the screen closes itself after
 * SHOW_TICKS, or earlier with Escape.
 */
@OnlyIn(Dist.CLIENT)
public class SmileyScreen extends Screen {

    private static final ResourceLocation SMILEY =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "textures/gui/smiley.png");

    private static final int SHOW_TICKS = 60;

    private int ticks = 0;

    public SmileyScreen() {
        super(Component.empty());
    }

    @Override
    public void tick() {
        // Because of the pre-increment, the screen closes on the 60th tick call, about three
        // seconds at 20 ticks per second.
        if (++ticks >= SHOW_TICKS) onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF000000);
        graphics.blit(SMILEY, 0, 0, 0f, 0f, this.width, this.height, this.width, this.height);
    }
}
