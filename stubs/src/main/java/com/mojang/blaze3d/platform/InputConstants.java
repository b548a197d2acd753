// Stand-in for Minecraft's InputConstants (host).
package com.mojang.blaze3d.platform;

public class InputConstants {
}
