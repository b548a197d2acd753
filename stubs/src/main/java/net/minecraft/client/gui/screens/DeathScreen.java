// Stand-in for Minecraft's DeathScreen (host): the "You Died!" screen with its cause of death and its Respawn button.
package net.minecraft.client.gui.screens;

import javax.annotation.Nullable;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    @Nullable
    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(@Nullable Component causeOfDeath, boolean hardcore) {
        super(Component.literal(hardcore ? "Game Over!" : "You Died!"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    @Override
    protected void init() {
        addWidget(new Button(width / 2 - 100, height / 4 + 72, 200, 20, Component.literal("Respawn"), () -> minecraft.respawn.run()));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
