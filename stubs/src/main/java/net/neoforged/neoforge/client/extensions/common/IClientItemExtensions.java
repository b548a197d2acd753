// Stand-in for NeoForge's IClientItemExtensions (host).
package net.neoforged.neoforge.client.extensions.common;

public interface IClientItemExtensions {
}
