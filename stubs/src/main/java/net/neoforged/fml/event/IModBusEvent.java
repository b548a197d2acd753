// Stand-in for FML's IModBusEvent (host).
package net.neoforged.fml.event;

public interface IModBusEvent {
}
