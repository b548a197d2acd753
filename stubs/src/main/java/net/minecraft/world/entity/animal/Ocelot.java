// Stand-in for Minecraft's Ocelot (host): a plain ocelot.
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;

import net.minecraft.world.level.Level;

/**
 * Inherits isFood as false, whereas Minecraft's ocelot takes cod and salmon.
 */
public class Ocelot extends Animal {
    public Ocelot(EntityType<? extends Ocelot> type, Level level) {
        super(type, level);
    }

    @Nullable
    @Override
    public Ocelot getBreedOffspring(ServerLevel level, AgeableMob otherParent) {
        return (Ocelot) getType().create(level);
    }
}
