// Stand-in for Minecraft's LightningBolt (host).
package net.minecraft.world.entity;

public class LightningBolt extends Entity {
}
