// Stand-in for Minecraft's SavedData (host).
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
