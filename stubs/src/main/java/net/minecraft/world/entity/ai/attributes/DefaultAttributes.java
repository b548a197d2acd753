// Stand-in for Minecraft's DefaultAttributes (host): the attribute suppliers per entity type (vanilla ones here, the mod's from EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();
    private static volatile boolean vanillaLoaded;

    private static void loadVanilla() {
        if (vanillaLoaded) return;
        synchronized (SUPPLIERS) {
            if (vanillaLoaded) return;
            // Only these ten vanilla types get suppliers here, so any other type gives null;
            // Minecraft's table covers every vanilla living type.
            SUPPLIERS.putIfAbsent(EntityType.ZOMBIE, Zombie.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.HUSK, Zombie.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.DROWNED, Zombie.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.SKELETON, AbstractSkeleton.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.STRAY, AbstractSkeleton.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.BOGGED, AbstractSkeleton.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.WITHER_SKELETON, AbstractSkeleton.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.COW, Cow.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.PIG, Pig.createAttributes().build());
            SUPPLIERS.putIfAbsent(EntityType.SHEEP, Sheep.createAttributes().build());
            vanillaLoaded = true;
        }
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        loadVanilla();
        return SUPPLIERS.get(type);
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
