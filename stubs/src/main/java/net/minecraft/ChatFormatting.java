// Stand-in for Minecraft's ChatFormatting (host).
package net.minecraft;

public enum ChatFormatting {
}
