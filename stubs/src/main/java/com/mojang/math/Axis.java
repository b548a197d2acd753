// Stand-in for Minecraft's Axis (host).
package com.mojang.math;

public interface Axis {
}
