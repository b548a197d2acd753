// Stand-in for Minecraft's EntitySelector (host): a player name, UUID or @s/@p/@r resolved against the command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * No permission check is made here; Minecraft refuses @ selectors from sources below
     * permission level 2.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> result = new ArrayList<>();
        switch (text) {
            case "@s" -> {
                if (source.getEntity() instanceof ServerPlayer player) result.add(player);
            }
            case "@p" -> {
                Vec3 pos = source.getPosition();
                ServerPlayer nearest = null;
                double best = Double.MAX_VALUE;
                for (ServerPlayer player : source.getLevel().players()) {
                    double dx = player.getX() - pos.x, dy = player.getY() - pos.y, dz = player.getZ() - pos.z;
                    double d = dx * dx + dy * dy + dz * dz;
                    if (d < best) {
                        best = d;
                        nearest = player;
                    }
                }
                if (nearest != null) result.add(nearest);
            }
            case "@r" -> {
                List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
                if (!all.isEmpty()) result.add(all.get(ThreadLocalRandom.current().nextInt(all.size())));
            }
            default -> {
                UUID uuid = parseUuid(text);
                for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                    if (uuid != null ? uuid.equals(player.getUUID())
                            : player.getGameProfile().getName().equalsIgnoreCase(text)) {
                        result.add(player);
                    }
                }
            }
        }
        return result;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        // One message covers both no match and several matches; Minecraft reports too many players
        // with a separate error.
        if (players.size() != 1) throw new CommandSyntaxException("No player was found");
        return players.get(0);
    }

    private static UUID parseUuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
