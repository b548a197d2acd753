// Stand-in for NeoForge's RegisterGuiLayersEvent (host): collects GUI layers in drawing order.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, LayeredDraw.Layer> layers;

    public RegisterGuiLayersEvent(Map<ResourceLocation, LayeredDraw.Layer> layers) {
        this.layers = layers;
    }

    /**
     * Order is only that of the map passed in, while NeoForge appends this layer on top of an
     * ordered list.
     */
    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.put(id, layer);
    }
}
