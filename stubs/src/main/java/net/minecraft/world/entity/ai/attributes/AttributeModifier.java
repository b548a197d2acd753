// Stand-in for Minecraft's AttributeModifier (host).
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
}
