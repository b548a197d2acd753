// Stand-in for Minecraft's ClientboundHurtAnimationPacket (host): the entity shown hurt; no client reads it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.LivingEntity;

public class ClientboundHurtAnimationPacket implements Packet<ClientGamePacketListener> {
    public ClientboundHurtAnimationPacket(LivingEntity entity) {
    }
}
