// Stand-in for Minecraft's JukeboxBlock (host).
package net.minecraft.world.level.block;

public class JukeboxBlock extends Block {
}
