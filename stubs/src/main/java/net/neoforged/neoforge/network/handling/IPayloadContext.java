// Stand-in for NeoForge's IPayloadContext (host).
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
