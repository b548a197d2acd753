// Stand-in for Minecraft's SpectralArrow (host): an arrow that makes what it hits glow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SpectralArrow extends AbstractArrow {
    private int duration = 200;

    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        // Glowing is added without a source entity, unlike Minecraft, which passes the arrow's
        // effect source.
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, duration, 0));
    }
}
