// Stand-in for Minecraft's MobEffects (host).
package net.minecraft.world.effect;

public class MobEffects {
}
