// Stand-in for Minecraft's DeltaTracker (host).
package net.minecraft.client;

public interface DeltaTracker {
}
