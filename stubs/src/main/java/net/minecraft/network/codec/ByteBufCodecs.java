// Stand-in for Minecraft's ByteBufCodecs (host).
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
