// Stand-in for Minecraft's NbtAccounter (host).
package net.minecraft.nbt;

public class NbtAccounter {
}
