// Stand-in for Minecraft's Connection (host): an in-process link that only records whether and why it was closed.
package net.minecraft.network;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

public class Connection {
    private boolean connected = true;
    @Nullable
    private Component disconnectedReason;

    public void disconnect(Component reason) {
        if (connected) {
            connected = false;
            disconnectedReason = reason;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    @Nullable
    public Component getDisconnectedReason() {
        return disconnectedReason;
    }
}
