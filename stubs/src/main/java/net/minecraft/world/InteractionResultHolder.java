// Stand-in for Minecraft's InteractionResultHolder (host).
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
