// Stand-in for NeoForge's ConfigurationScreen (host).
package net.neoforged.neoforge.client.gui;

public class ConfigurationScreen extends net.minecraft.client.gui.screens.Screen {
}
