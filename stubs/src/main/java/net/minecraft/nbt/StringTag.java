// Stand-in for Minecraft's StringTag (host).
package net.minecraft.nbt;

public class StringTag implements Tag {
}
