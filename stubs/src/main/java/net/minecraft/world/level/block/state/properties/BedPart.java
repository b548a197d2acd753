// Stand-in for Minecraft's BedPart (host).
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
}
