// Stand-in for Minecraft's DoorBlock (host).
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
}
