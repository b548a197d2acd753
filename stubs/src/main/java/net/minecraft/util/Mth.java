// Stand-in for Minecraft's Mth (host).
package net.minecraft.util;

public class Mth {
}
