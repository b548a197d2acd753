// Stand-in for Minecraft's AbstractClientPlayer (host): a player entity living in a client level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, new BlockPos(0, 0, 0), 0.0F, gameProfile);
        this.clientLevel = clientLevel;
    }
}
