// Stand-in for NeoForge's PayloadRegistrar (host).
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
