// Stand-in for Minecraft's ServerBossEvent (host): a boss bar with the players who see it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    /**
     * Sends the add packet to any newly added player even while the bar is hidden; the game sends
     * it only if the bar is visible.
     */
    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && player.connection != null) player.connection.send(new ClientboundBossEventPacket(getName(), true));
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && player.connection != null) player.connection.send(new ClientboundBossEventPacket(getName(), false));
    }

    public void removeAllPlayers() {
        new ArrayList<>(players).forEach(this::removePlayer);
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players);
    }
}
