// Stand-in for Minecraft's Criterion (host): a criterion's trigger id and its conditions.
package net.minecraft.advancements;

public record Criterion<T>(String trigger, T triggerInstance) {
}
