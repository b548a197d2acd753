// Stand-in for Minecraft's JukeboxSong (host).
package net.minecraft.world.item;

public class JukeboxSong {
}
