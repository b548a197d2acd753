// Stand-in for FML's Mod (host).
package net.neoforged.fml.common;

public @interface Mod {
}
