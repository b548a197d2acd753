// Stand-in for Minecraft's Cat (host): a tamable cat.
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;

import net.minecraft.world.level.Level;

public class Cat extends net.minecraft.world.entity.TamableAnimal {
    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    @Nullable
    @Override
    public Cat getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        // Copies no variant or owner to the kitten, unlike Minecraft.
        return (Cat) getType().create(level);
    }
}
