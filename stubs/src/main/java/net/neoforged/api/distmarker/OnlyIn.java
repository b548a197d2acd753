// Stand-in for NeoForge's OnlyIn (host).
package net.neoforged.api.distmarker;

public @interface OnlyIn {
}
