// Stand-in for Minecraft's SharedSuggestionProvider (host).
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
