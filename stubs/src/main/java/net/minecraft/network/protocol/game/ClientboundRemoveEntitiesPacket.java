// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (host): holds the ids of entities to remove on the client.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final List<Integer> entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        List<Integer> ids = new ArrayList<>(entityIds.length);
        for (int id : entityIds) ids.add(id);
        this.entityIds = Collections.unmodifiableList(ids);
    }

}
