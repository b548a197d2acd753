// Stand-in for Minecraft's TicketType (host).
package net.minecraft.server.level;

public class TicketType<T> {
}
