// Stand-in for NeoForge's KeyConflictContext (host).
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
}
