// Stand-in for Minecraft's ServerChunkCache (host): the level's generator, chunk tickets recorded, packets passed to the level's players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ServerLevel level;
    private final List<Ticket<?>> tickets = new ArrayList<>();
    @Nullable
    private ChunkGenerator generator;
    private RandomState randomState = new RandomState(0L);

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value) {
    }

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        Ticket<T> ticket = new Ticket<>(type, pos, radius, value);
        if (!tickets.contains(ticket)) tickets.add(ticket);
    }

    public List<Ticket<?>> getTickets() {
        return tickets;
    }

    /**
     * The entity is ignored and every connected player in the level gets the packet; the game
     * sends only to the entity's trackers and itself.
     */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            if (player.connection != null) player.connection.send(packet);
        }
    }
}
