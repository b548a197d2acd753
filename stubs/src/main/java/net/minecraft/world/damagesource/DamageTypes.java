// Stand-in for Minecraft's DamageTypes (host).
package net.minecraft.world.damagesource;

public class DamageTypes {
}
