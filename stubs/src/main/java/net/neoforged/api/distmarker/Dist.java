// Stand-in for NeoForge's Dist (host).
package net.neoforged.api.distmarker;

public enum Dist {
}
