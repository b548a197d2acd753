// Stand-in for Minecraft's DamageType (host): a message id and the hunger it costs.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
