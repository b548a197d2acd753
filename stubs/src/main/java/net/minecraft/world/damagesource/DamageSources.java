// Stand-in for Minecraft's DamageSources (host): builds the vanilla damage sources of a level.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.WitherSkull;

/**
 * Builds a level's damage sources, looking each damage type up in the registry once and caching
 * its holder by key for later calls.
 */
public class DamageSources {
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> holders = new HashMap<>();

    public DamageSources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return holders.computeIfAbsent(key, k -> {
            try {
                return registryAccess.registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(k);
            } catch (RuntimeException e) {
                String path = k.location().getPath();
                return new Holder.Reference<>(k, new DamageType(path.equals("generic_kill") ? "genericKill" : path, 0.1F));
            }
        });
    }

    private DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }

    private DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(key), entity); }

    private DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }

    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }

    public DamageSource inWall() { return source(DamageTypes.IN_WALL); }

    public DamageSource magic() { return source(DamageTypes.MAGIC); }

    public DamageSource wither() { return source(DamageTypes.WITHER); }

    public DamageSource dragonBreath() { return source(DamageTypes.DRAGON_BREATH); }

    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource thorns(Entity entity) { return source(DamageTypes.THORNS, entity); }

    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity thrower) { return source(DamageTypes.MOB_PROJECTILE, projectile, thrower); }

    public DamageSource arrow(AbstractArrow arrow, @Nullable Entity shooter) { return source(DamageTypes.ARROW, arrow, shooter); }

    public DamageSource fireball(Fireball fireball, @Nullable Entity thrower) {
        return thrower == null ? source(DamageTypes.UNATTRIBUTED_FIREBALL, fireball) : source(DamageTypes.FIREBALL, fireball, thrower);
    }

    public DamageSource witherSkull(WitherSkull skull, Entity shooter) { return source(DamageTypes.WITHER_SKULL, skull, shooter); }

    public DamageSource indirectMagic(Entity cause, @Nullable Entity entity) { return source(DamageTypes.INDIRECT_MAGIC, cause, entity); }

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
