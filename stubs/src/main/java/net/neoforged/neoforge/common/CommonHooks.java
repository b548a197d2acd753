// Stand-in for NeoForge's CommonHooks (host).
package net.neoforged.neoforge.common;

public class CommonHooks {
}
