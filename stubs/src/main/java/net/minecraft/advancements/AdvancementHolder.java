// Stand-in for Minecraft's AdvancementHolder (host).
package net.minecraft.advancements;

public class AdvancementHolder {
}
