// Stand-in for NeoForge's DeferredRegister (host).
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
}
