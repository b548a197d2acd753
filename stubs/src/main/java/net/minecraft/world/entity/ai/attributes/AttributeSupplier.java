// Stand-in for Minecraft's AttributeSupplier (host).
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
}
