// Stand-in for NeoForge's LivingDamageEvent (host): posted before and after damage is applied to a living entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * This stub has no damage amounts, while NeoForge exposes them and lets Pre listeners change the
 * damage.
 */
public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }

    public static class Pre extends LivingDamageEvent {
        public Pre(LivingEntity entity, DamageSource source) {
            super(entity, source);
        }
    }

    public static class Post extends LivingDamageEvent {
        public Post(LivingEntity entity, DamageSource source) {
            super(entity, source);
        }
    }
}
