// Stand-in for Minecraft's PlayerList (host): the connected players, their advancements and the operators.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void placeNewPlayer(ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) playersByUUID.remove(player.getUUID());
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        return playersByUUID.get(uuid);
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements result = advancements.get(player.getUUID());
        if (result == null) {
            result = new PlayerAdvancements(player);
            advancements.put(player.getUUID(), result);
        } else {
            result.setPlayer(player);
        }
        return result;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }
}
