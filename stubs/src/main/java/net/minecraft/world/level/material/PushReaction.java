// Stand-in for Minecraft's PushReaction (host): how a block reacts to pistons.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY;
}
