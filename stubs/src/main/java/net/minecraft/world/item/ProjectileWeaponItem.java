// Stand-in for Minecraft's ProjectileWeaponItem (host): bows and crossbows.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }
}
