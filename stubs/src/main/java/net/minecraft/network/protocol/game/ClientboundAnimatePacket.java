// Stand-in for Minecraft's ClientboundAnimatePacket (host): holds an entity id and an animation action.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAnimatePacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final int action;

    public ClientboundAnimatePacket(Entity entity, int action) {
        this.id = entity.getId();
        this.action = action;
    }

    public int getId() {
        return id;
    }

    public int getAction() {
        return action;
    }
}
