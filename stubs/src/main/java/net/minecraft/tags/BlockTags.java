// Stand-in for Minecraft's BlockTags (host).
package net.minecraft.tags;

public class BlockTags {
}
