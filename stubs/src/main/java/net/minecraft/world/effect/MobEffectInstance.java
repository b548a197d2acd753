// Stand-in for Minecraft's MobEffectInstance (host).
package net.minecraft.world.effect;

public class MobEffectInstance {
}
