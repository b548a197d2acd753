// Stand-in for Minecraft's ItemTags (host).
package net.minecraft.tags;

public class ItemTags {
}
