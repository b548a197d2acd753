package com.jalviren.array.entity.vessel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;

/**
 * The creeper vessel is a vanilla creeper: it keeps the vanilla renderer, texture, swell and
 * explosion, and takes its attributes from VesselEntity.createAttributes() like the others.
 */
public class VesselCreeperEntity extends Creeper {

    public VesselCreeperEntity(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }
}
