// Stand-in for NeoForge's IKeyConflictContext (host): where a key mapping is active.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
}
