// Stand-in for FML's ModList (host).
package net.neoforged.fml;

public class ModList {
}
