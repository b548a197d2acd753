// Stand-in for Minecraft's CreeperRenderer (host).
package net.minecraft.client.renderer.entity;

public class CreeperRenderer extends MobRenderer<net.minecraft.world.entity.monster.Creeper, net.minecraft.client.model.EntityModel<net.minecraft.world.entity.monster.Creeper>> {
}
