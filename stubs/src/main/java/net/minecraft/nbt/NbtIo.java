// Stand-in for Minecraft's NbtIo (host).
package net.minecraft.nbt;

public class NbtIo {
}
