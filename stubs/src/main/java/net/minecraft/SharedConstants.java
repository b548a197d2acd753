// Stand-in for Minecraft's SharedConstants (host).
package net.minecraft;

public class SharedConstants {
}
