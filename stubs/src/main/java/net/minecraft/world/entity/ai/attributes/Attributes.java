// Stand-in for Minecraft's Attributes (host).
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
