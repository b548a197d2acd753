// Stand-in for Minecraft's CommandSourceStack (host).
package net.minecraft.commands;

public class CommandSourceStack implements SharedSuggestionProvider {
}
