// Stand-in for Minecraft's SpawnPlacementTypes (host).
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    /**
     * These are empty markers in this stub, while each of Minecraft's versions checks the spawn
     * position.
     */
    SpawnPlacementType NO_RESTRICTIONS = new SpawnPlacementType() { };
    SpawnPlacementType IN_WATER = new SpawnPlacementType() { };
    SpawnPlacementType IN_LAVA = new SpawnPlacementType() { };
    SpawnPlacementType ON_GROUND = new SpawnPlacementType() { };
}
