// Stand-in for NeoForge's RenderHandEvent (host): posted before a hand is drawn in first person; cancelling hides it.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
    private final InteractionHand hand;
    private final PoseStack poseStack;

    public RenderHandEvent(InteractionHand hand, PoseStack poseStack) {
        this.hand = hand;
        this.poseStack = poseStack;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }
}
