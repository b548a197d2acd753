// Stand-in for Minecraft's MinecraftServer (host): its levels, players, tick count, task queue, folders and advancements.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import com.mojang.authlib.GameProfile;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<TickTask> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer(Path serverDirectory, String worldName) throws IOException {
        this.serverDirectory = serverDirectory;
        this.worldDirectory = Files.createDirectories(serverDirectory.resolve(worldName));
    }

    /** Saves the world as the game does when it stops: each level's saved data and entities, and the overworld's day time in level.dat. */
    public void saveEverything() {
        try {
            for (ServerLevel level : levels.values()) level.save();
            CompoundTag data = new CompoundTag();
            data.putLong("DayTime", overworld().getDayTime());
            CompoundTag root = new CompoundTag();
            root.put("Data", data);
            NbtIo.writeCompressed(root, worldDirectory.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads back what saveEverything wrote, if anything: the day time and each level's entities (saved data is read when first asked for). */
    public void loadEverything() throws IOException {
        Path levelData = worldDirectory.resolve("level.dat");
        if (Files.exists(levelData)) overworld().setDayTime(NbtIo.readCompressed(levelData, NbtAccounter.unlimitedHeap()).getCompound("Data").getLong("DayTime"));
        for (ServerLevel level : levels.values()) level.loadEntities();
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    /**
     * Any op gets level 4 here; the game reads the level stored in that op's ops-list entry
     * instead.
     */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    /**
     * Always queues the task for runAllTasks; the game's server runs it straight away when execute
     * is called on the server thread.
     */
    @Override
    public void execute(Runnable task) {
        tell(new TickTask(tickCount, task));
    }

    public void tell(TickTask task) {
        pendingTasks.add(task);
    }

    /** Each queued task runs once the tick that queued it is over, whatever tick it names, as the game's server runs them while it has time to spare. */
    public void runAllTasks() {
        for (int n = pendingTasks.size(); n > 0; n--) {
            TickTask task = pendingTasks.poll();
            if (task == null) break;
            task.run();
        }
    }

    /**
     * Only counts the tick, runs queued tasks and drops disconnected players, ignoring
     * hasTimeLeft; the game's tick also ticks every level, so here each ServerLevel must be ticked
     * separately.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        runAllTasks();
        for (var player : new ArrayList<>(playerList.getPlayers())) {
            if (player.hasDisconnected()) playerList.remove(player);
        }
    }
}
