// Stand-in for Minecraft's Chicken (host): a plain chicken.
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;

import net.minecraft.world.level.Level;

/**
 * Inherits isFood as false, whereas Minecraft's chicken takes seeds and lays eggs.
 */
public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
    }

    @Nullable
    @Override
    public Chicken getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        return (Chicken) getType().create(level);
    }
}
