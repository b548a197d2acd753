// Stand-in for Minecraft's ServerPlayer (host): a player on the server with its connection, game mode, advancements and respawn point.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;
import javax.annotation.Nullable;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    private final PlayerAdvancements advancements;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    @Nullable
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.advancements = server.getPlayerList().getPlayerAdvancements(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        displayClientMessage(message, overlay);
    }

    /** As the game does, a passenger gets off before it goes. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        ServerLevel from = serverLevel();
        if (level != from) {
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            setLevel(level);
            absMoveTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        } else {
            // Same-level moves set the position directly here, unlike the game, where they go
            // through the player's connection, which sends the move to the client.
            absMoveTo(x, y, z, yRot, xRot);
        }
        setYHeadRot(yRot);
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relativeMovements, float yRot, float xRot) {
        teleportTo(level,
                relativeMovements.contains(RelativeMovement.X) ? getX() + x : x,
                relativeMovements.contains(RelativeMovement.Y) ? getY() + y : y,
                relativeMovements.contains(RelativeMovement.Z) ? getZ() + z : z,
                relativeMovements.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot,
                relativeMovements.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot);
        return true;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    @Nullable
    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    public boolean isRespawnForced() {
        return respawnForced;
    }

    /**
     * The sendMessage argument is ignored in this stub, unlike the game, which can tell the player
     * that their spawn point was set.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos position, float angle, boolean forced, boolean sendMessage) {
        if (position == null) {
            respawnDimension = Level.OVERWORLD;
            respawnPosition = null;
            respawnAngle = 0.0F;
            respawnForced = false;
        } else {
            respawnDimension = dimension;
            respawnPosition = position;
            respawnAngle = angle;
            respawnForced = forced;
        }
    }

    /** Adds the player's dimension, game mode and advancements to their own save. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        tag.put("Advancements", advancements.save());
    }

    /** Reads them back: the player goes into the saved dimension and game mode, and gets their advancements' criteria again. */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ServerLevel saved = tag.contains("Dimension") ? server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension")))) : null;
        if (saved != null) setLevel(saved);
        if (tag.contains("playerGameType")) setGameMode(GameType.byId(tag.getInt("playerGameType")));
        advancements.load(tag.getCompound("Advancements"), server.getAdvancements());
    }

    public void disconnect() {
        disconnected = true;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /**
     * Unlike the game, which sends the client a packet to open the screen and wraps the container
     * id to stay between 1 and 100, this stub builds the client screen directly through
     * MenuScreens and keeps counting the id up without wrapping.
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        int id = ++containerCounter;
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        this.containerMenu = menu;
        MenuScreens.create(menu.getType(), Minecraft.getInstance(), id, provider.getDisplayName());
        return OptionalInt.of(id);
    }
}
