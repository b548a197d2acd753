// Stand-in for Minecraft's PlayerAdvancements (host).
package net.minecraft.server;

public class PlayerAdvancements {
}
