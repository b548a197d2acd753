// Stand-in for Minecraft's ExperienceOrb (host).
package net.minecraft.world.entity;

public class ExperienceOrb extends Entity {
}
