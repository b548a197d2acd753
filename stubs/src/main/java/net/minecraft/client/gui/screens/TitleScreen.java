// Stand-in for Minecraft's TitleScreen (host): the main menu screen with the game's buttons (NeoForge's Mods among them) and copyright text.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    private static final Component COPYRIGHT_TEXT = Component.literal("Copyright Mojang AB. Do not distribute!");

    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    /** Only Singleplayer does something here: it joins the world. */
    @Override
    protected void init() {
        int y = height / 4 + 48;
        // The real Singleplayer button opens the world selection screen rather than joining.
        addWidget(new Button(width / 2 - 100, y, 200, 20, Component.literal("Singleplayer"), () -> minecraft.joinWorld.run()));
        addWidget(new Button(width / 2 - 100, y + 24, 200, 20, Component.literal("Multiplayer"), () -> {}));
        addWidget(new Button(width / 2 + 2, y + 48, 98, 20, Component.literal("Minecraft Realms"), () -> {}));
        addWidget(new Button(width / 2 - 100, y + 48, 98, 20, Component.literal("Mods"), () -> {}));
        addWidget(new Button(width / 2 - 124, y + 84, 20, 20, Component.literal("Language..."), () -> {}));
        addWidget(new Button(width / 2 - 100, y + 84, 98, 20, Component.literal("Options..."), () -> {}));
        addWidget(new Button(width / 2 + 2, y + 84, 98, 20, Component.literal("Quit Game"), () -> {}));
        addWidget(new Button(width / 2 + 104, y + 84, 20, 20, Component.literal("Accessibility Settings..."), () -> {}));
        int copyright = font.width(COPYRIGHT_TEXT.getString());
        addWidget(new Button(width - copyright - 2, height - 10, copyright, 10, COPYRIGHT_TEXT, () -> {}));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
