// Stand-in for Minecraft's DamageType (host).
package net.minecraft.world.damagesource;

public class DamageType {
}
