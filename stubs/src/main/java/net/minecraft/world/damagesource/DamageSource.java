// Stand-in for Minecraft's DamageSource (host).
package net.minecraft.world.damagesource;

public class DamageSource {
}
