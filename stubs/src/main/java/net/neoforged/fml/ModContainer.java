// Stand-in for FML's ModContainer (host).
package net.neoforged.fml;

public abstract class ModContainer {
}
