// Stand-in for Minecraft's LocalPlayer (host): the client's own player with its movement input.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();

    public LocalPlayer(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, gameProfile);
    }

    @Override
    public boolean isShiftKeyDown() {
        return input.shiftKeyDown;
    }
}
