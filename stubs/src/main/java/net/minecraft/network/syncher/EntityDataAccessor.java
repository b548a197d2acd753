// Stand-in for Minecraft's EntityDataAccessor (host): an id within its class chain and a serializer.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() { return id; }
}
