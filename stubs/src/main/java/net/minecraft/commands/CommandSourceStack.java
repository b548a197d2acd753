// Stand-in for Minecraft's CommandSourceStack (host): who runs a command, where, with which permission; records the feedback it sends.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final Logger LOGGER = LogManager.getLogger("CommandSourceStack");
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    @Nullable
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final List<Feedback> feedback = new ArrayList<>();

    public record Feedback(Component message, boolean failure) {
    }

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, @Nullable Entity entity,
                              int permissionLevel, String textName, Component displayName) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public List<Feedback> getFeedback() {
        return feedback;
    }

    public void sendSuccess(Supplier<Component> messageSupplier, boolean allowLogging) {
        Component message = messageSupplier.get();
        deliver(message, false);
        // Admins and the log are always told here; Minecraft first checks the sendCommandFeedback
        // and logAdminCommands game rules and whether the source informs admins.
        if (allowLogging) {
            Component admin = Component.literal("[" + textName + ": " + message.getString() + "]")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player != entity && player.hasPermissions(2)) player.sendSystemMessage(admin);
            }
            LOGGER.info("[{}: {}]", textName, message.getString());
        }
    }

    /**
     * Always delivered here; Minecraft skips failures when the source is silent or does not accept
     * them.
     */
    public void sendFailure(Component message) {
        deliver(Component.empty().append(message).withStyle(ChatFormatting.RED), true);
    }

    private void deliver(Component message, boolean failure) {
        feedback.add(new Feedback(message, failure));
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        } else if (entity == null) {
            LOGGER.info(message.getString());
        }
    }
}
