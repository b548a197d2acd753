// Stand-in for Minecraft's SynchedEntityData (host).
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
