// Stand-in for NeoForge's KeyConflictContext (host): where a key mapping is active.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    IN_GAME
}
