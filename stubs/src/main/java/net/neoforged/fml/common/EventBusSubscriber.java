// Stand-in for FML's EventBusSubscriber (host).
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
}
