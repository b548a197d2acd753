// Stand-in for Minecraft's EntityArgument (host): parses a single-player target (name, UUID, @s, @p, @r).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    /**
     * Bracketed selector arguments are not parsed here, and a name may have up to 36 characters;
     * Minecraft accepts bracketed filters and allows names of at most 16 characters unless the
     * text is a UUID.
     */
    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw new CommandSyntaxException("Missing selector type", reader.getString(), reader.getCursor());
            char type = reader.read();
            switch (type) {
                case 's', 'p', 'r' -> {
                    return new EntitySelector("@" + type);
                }
                case 'a' -> throw new CommandSyntaxException(
                        "Only one player is allowed, but the provided selector allows more than one", reader.getString(), start);
                case 'e' -> throw new CommandSyntaxException(
                        "Only players may be affected by this command, but the provided selector includes entities", reader.getString(), start);
                default -> throw new CommandSyntaxException("Unknown selector type '@" + type + "'", reader.getString(), start);
            }
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        if (name.isEmpty() || name.length() > 36) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return new EntitySelector(name);
    }
}
