// Stand-in for Minecraft's EntityRendererProvider (host): builds a renderer from the renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final ModelManager modelManager = new ModelManager();
        private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

        public Context() {
        }

        /**
         * Ignores the layer and returns a new empty part; Minecraft bakes that layer's definition.
         */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return new ModelPart();
        }

        public ModelManager getModelManager() {
            return modelManager;
        }

        public ItemInHandRenderer getItemInHandRenderer() {
            return itemInHandRenderer;
        }
    }
}
