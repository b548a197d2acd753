// Stand-in for Minecraft's AdvancementProgress (host).
package net.minecraft.advancements;

public class AdvancementProgress {
}
