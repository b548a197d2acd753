package com.jalviren.array.client.renderers;

import net.minecraft.client.renderer.entity.CreeperRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Creeper;

/**
 * Renders an Atlas Fake Creeper using the vanilla CreeperRenderer with a custom texture.
 *
 * All we override is getTextureLocation() to point to our custom texture.
 */
public class AtlasCreeperRenderer extends CreeperRenderer {

    /**
     * Built once and shared by every call.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "brokenarray", "textures/entity/fake_creeper.png"
    );

    public AtlasCreeperRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Set after super() so this radius is the one used.
        this.shadowRadius = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(Creeper entity) {
        // Ignores the entity's state, so every creeper drawn here gets this texture.
        return TEXTURE;
    }
}
