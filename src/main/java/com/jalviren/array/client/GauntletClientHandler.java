/*
 * Turns mouse clicks into gauntlet action packets for the server while the local player holds an
 * AxiomsGauntletItem in the main hand and no screen is open. The item's current mode picks the
 * packet. A left press fires a punch or rocket shot. A right press fires a finger shot or starts a
 * fist or rocket charge. A sneaking right press asks for a mode switch. The static rightHeld flag
 * links a charge-start press to its later release, and each click that sends a packet is cancelled
 * so vanilla does not also act on it.
 */
package com.jalviren.array.client;

import com.jalviren.array.item.AxiomsGauntletItem;
import com.jalviren.array.network.GauntletActionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "brokenarray", value = Dist.CLIENT)
public class GauntletClientHandler {

    /**
     * Set only when a right press starts a fist or rocket charge; read and cleared on the next
     * right release.
     */
    private static boolean rightHeld = false;

    @SubscribeEvent
    public static void onMouseClick(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Clicks made in a menu, or with no player, are left to vanilla.
        if (mc.player == null || mc.screen != null) return;

        ItemStack held = mc.player.getMainHandItem();
        if (!(held.getItem() instanceof AxiomsGauntletItem)) return;

        int mode   = AxiomsGauntletItem.getMode(held);
        int button = event.getButton();
        int action = event.getAction();

        // Left button press
        if (button == 0 && action == 1) {
            // In finger mode a left press sends nothing and is left uncancelled for vanilla.
            switch (mode) {
                case AxiomsGauntletItem.MODE_FIST -> { PacketDistributor.sendToServer(new GauntletActionPacket(GauntletActionPacket.FIST_PUNCH)); event.setCanceled(true); }
                case AxiomsGauntletItem.MODE_ROCKET -> { PacketDistributor.sendToServer(new GauntletActionPacket(GauntletActionPacket.ROCKET_SHOOT)); event.setCanceled(true); }
            }
        }

        // Right button press; sneaking sends action 0 regardless of mode
        if (button == 1 && action == 1) {
            // Checked before the mode switch and returns early, so a sneaking right press never
            // starts a shot or charge.
            if (mc.player.isShiftKeyDown()) {
                PacketDistributor.sendToServer(new GauntletActionPacket(GauntletActionPacket.SWITCH_MODE));
                event.setCanceled(true);
                return;
            }
            switch (mode) {
                case AxiomsGauntletItem.MODE_FINGER -> { PacketDistributor.sendToServer(new GauntletActionPacket(GauntletActionPacket.FINGER_SHOOT)); event.setCanceled(true); }
                case AxiomsGauntletItem.MODE_FIST -> { PacketDistributor.sendToServer(new GauntletActionPacket(GauntletActionPacket.FIST_CHARGE_START)); rightHeld = true; event.setCanceled(true); }
                case AxiomsGauntletItem.MODE_ROCKET -> { PacketDistributor.sendToServer(new GauntletActionPacket(GauntletActionPacket.ROCKET_CHARGE_START)); rightHeld = true; event.setCanceled(true); }
            }
        }

        // Right button release after a held action
        if (button == 1 && action == 0 && rightHeld) {
            // Cleared before the mode check, so a release in a mode with no case still ends the
            // hold.
            rightHeld = false;
            switch (mode) {
                case AxiomsGauntletItem.MODE_FIST -> { PacketDistributor.sendToServer(new GauntletActionPacket(GauntletActionPacket.FIST_CHARGE_RELEASE)); event.setCanceled(true); }
                case AxiomsGauntletItem.MODE_ROCKET -> { PacketDistributor.sendToServer(new GauntletActionPacket(GauntletActionPacket.ROCKET_CHARGE_RELEASE)); event.setCanceled(true); }
            }
        }
    }
}
