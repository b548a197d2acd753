// Stand-in for FML's FMLEnvironment (host): the host is a client with an integrated server.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
