// Stand-in for Minecraft's ClientboundHurtAnimationPacket (host): holds the id of the entity shown hurt.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.LivingEntity;

public class ClientboundHurtAnimationPacket implements Packet<ClientGamePacketListener> {
    private final int id;

    public ClientboundHurtAnimationPacket(LivingEntity entity) {
        this.id = entity.getId();
    }

    public int id() {
        return id;
    }
}
