// Stand-in for NeoForge's PacketDistributor (host).
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
