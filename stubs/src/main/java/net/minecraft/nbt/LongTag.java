// Stand-in for Minecraft's LongTag (host).
package net.minecraft.nbt;

public class LongTag implements Tag {
}
