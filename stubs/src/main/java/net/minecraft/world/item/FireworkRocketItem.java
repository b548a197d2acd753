// Stand-in for Minecraft's FireworkRocketItem (host).
package net.minecraft.world.item;

public class FireworkRocketItem extends Item {
    public FireworkRocketItem(Item.Properties properties) {
        super(properties);
    }
}
