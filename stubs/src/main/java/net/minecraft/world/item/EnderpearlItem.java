// Stand-in for Minecraft's EnderpearlItem (host).
package net.minecraft.world.item;

public class EnderpearlItem extends Item {
    public EnderpearlItem(Item.Properties properties) {
        super(properties);
    }
}
