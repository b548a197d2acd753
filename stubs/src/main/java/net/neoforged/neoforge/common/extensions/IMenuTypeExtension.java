// Stand-in for NeoForge's IMenuTypeExtension (host).
package net.neoforged.neoforge.common.extensions;

public interface IMenuTypeExtension<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
}
