// Stand-in for NeoForge's IConfigScreenFactory (host).
package net.neoforged.neoforge.client.gui;

public interface IConfigScreenFactory {
}
