// Stand-in for Minecraft's Commands (host).
package net.minecraft.commands;

public class Commands {
}
