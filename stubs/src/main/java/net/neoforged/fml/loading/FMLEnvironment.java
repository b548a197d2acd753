// Stand-in for FML's FMLEnvironment (host).
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
