// Stand-in for NeoForge's FluidType (host).
package net.neoforged.neoforge.fluids;

public class FluidType {
}
