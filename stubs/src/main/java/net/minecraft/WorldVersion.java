// Stand-in for Minecraft's WorldVersion (host): the game version's name and id.
package net.minecraft;

public interface WorldVersion {
    String getId();

    String getName();
}
