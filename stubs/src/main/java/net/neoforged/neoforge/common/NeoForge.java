// Stand-in for NeoForge's NeoForge (host).
package net.neoforged.neoforge.common;

public class NeoForge {
}
