// Stand-in for Minecraft's DamageTypeTags (host).
package net.minecraft.tags;

public class DamageTypeTags {
}
