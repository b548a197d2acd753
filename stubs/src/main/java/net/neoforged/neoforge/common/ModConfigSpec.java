// Stand-in for NeoForge's ModConfigSpec (host).
package net.neoforged.neoforge.common;

public class ModConfigSpec {
}
