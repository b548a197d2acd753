// Stand-in for Minecraft's Button (host): a widget that runs its action when clicked and is drawn as a button with its label.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final Runnable onPress;

    public Button(int x, int y, int width, int height, Component message, Runnable onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.getDrawn().add(new GuiGraphics.Drawn(GuiGraphics.Drawn.Kind.BUTTON, getMessage().getString(), null, getX(), getY(), width, height, -1));
    }
}
