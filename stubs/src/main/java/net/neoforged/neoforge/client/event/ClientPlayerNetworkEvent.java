// Stand-in for NeoForge's ClientPlayerNetworkEvent (host): the client's player logs in or out, or is made again at a respawn.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }

    public static class Clone extends ClientPlayerNetworkEvent {
    }
}
