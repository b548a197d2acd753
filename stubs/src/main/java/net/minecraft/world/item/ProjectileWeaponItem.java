// Stand-in for Minecraft's ProjectileWeaponItem (host).
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
}
