// Stand-in for NeoForge's FluidType (host): a kind of fluid.
package net.neoforged.neoforge.fluids;

public class FluidType {
}
