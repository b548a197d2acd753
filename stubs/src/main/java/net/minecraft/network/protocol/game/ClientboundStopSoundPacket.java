// Stand-in for Minecraft's ClientboundStopSoundPacket (host): holds which sound and source to stop (null means all).
package net.minecraft.network.protocol.game;

import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Holds the two values only; Minecraft's also has a stream codec and handler.
 */
public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
    @Nullable
    private final ResourceLocation name;
    @Nullable
    private final SoundSource source;

    public ClientboundStopSoundPacket(@Nullable ResourceLocation name, @Nullable SoundSource source) {
        this.name = name;
        this.source = source;
    }

    @Nullable
    public ResourceLocation getName() {
        return name;
    }

    @Nullable
    public SoundSource getSource() {
        return source;
    }
}
