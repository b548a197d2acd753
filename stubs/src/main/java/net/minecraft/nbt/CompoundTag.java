// Stand-in for Minecraft's CompoundTag (host).
package net.minecraft.nbt;

public class CompoundTag implements Tag {
}
