// Stand-in for Minecraft's RenderType (host): a named render type with its texture; nothing is drawn.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a name and a texture and sets up no shader or blend state, unlike Minecraft's render
 * types.
 */
public class RenderType {
    private final String name;
    @Nullable
    private final ResourceLocation texture;

    protected RenderType(String name, @Nullable ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation location) {
        return new RenderType("entity_cutout_no_cull", location);
    }

    public static RenderType entityTranslucent(ResourceLocation location) {
        return new RenderType("entity_translucent", location);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation location) {
        return new RenderType("entity_translucent_emissive", location);
    }

    @Nullable
    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + (texture == null ? "" : "[" + texture + "]");
    }
}
