// Stand-in for Minecraft's EntityDataAccessor (host).
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
