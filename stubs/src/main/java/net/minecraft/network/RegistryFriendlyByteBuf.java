// Stand-in for Minecraft's RegistryFriendlyByteBuf (host).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
