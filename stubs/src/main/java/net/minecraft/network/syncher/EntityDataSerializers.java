// Stand-in for Minecraft's EntityDataSerializers (host).
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
