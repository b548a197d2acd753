// Stand-in for Minecraft's AttributeInstance (host).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
