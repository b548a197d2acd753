// Stand-in for Minecraft's LightningBolt (host): a two-tick strike that hurts what stands close unless visual only.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override
    public void tick() {
        super.tick();
        // Lights no blocks, unlike Minecraft's bolt, which sets fire around where it strikes.
        if (life == 2 && !visualOnly && !level().isClientSide()) {
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(3.0, 3.0, 3.0), Entity::isAlive)) {
                e.hurt(damageSources().lightningBolt(), 5.0F);
                e.igniteForSeconds(8.0F);
            }
        }
        if (--life < 0) discard();
    }
}
