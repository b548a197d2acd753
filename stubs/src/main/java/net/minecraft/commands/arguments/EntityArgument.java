// Stand-in for Minecraft's EntityArgument (host).
package net.minecraft.commands.arguments;

public class EntityArgument implements com.mojang.brigadier.arguments.ArgumentType<Object> {
}
