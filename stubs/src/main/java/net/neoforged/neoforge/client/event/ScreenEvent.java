// Stand-in for NeoForge's ScreenEvent (host).
package net.neoforged.neoforge.client.event;

public abstract class ScreenEvent extends net.neoforged.bus.api.Event {
}
