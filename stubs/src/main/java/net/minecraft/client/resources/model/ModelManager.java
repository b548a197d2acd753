// Stand-in for Minecraft's ModelManager (host): passed to armor layers; holds no baked models.
package net.minecraft.client.resources.model;

public class ModelManager {
}
