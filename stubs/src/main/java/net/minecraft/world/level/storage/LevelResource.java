// Stand-in for Minecraft's LevelResource (host).
package net.minecraft.world.level.storage;

public class LevelResource {
}
