// Stand-in for Minecraft's PlayerList (host): the connected players, their advancements and the operators.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Unlike the game, this stub neither loads the player's save nor sends login packets or a join
     * message.
     */
    public void placeNewPlayer(ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
    }

    /**
     * Unlike the game, the player's data is not saved before removal here.
     */
    public void remove(ServerPlayer player) {
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) playersByUUID.remove(player.getUUID());
    }

    /** Writes the player's own save to playerdata/&lt;uuid&gt;.dat, as the game does when a player leaves. */
    public void save(ServerPlayer player) {
        try {
            Path folder = Files.createDirectories(server.getWorldPath(LevelResource.ROOT).resolve("playerdata"));
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), folder.resolve(player.getUUID() + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads that file into the player through their own load; false for a player new to this world. */
    public boolean load(ServerPlayer player) throws IOException {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("playerdata").resolve(player.getUUID() + ".dat");
        if (!Files.exists(file)) return false;
        player.load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        return true;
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
