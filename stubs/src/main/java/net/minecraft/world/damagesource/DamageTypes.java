// Stand-in for Minecraft's DamageTypes (host): keys of the vanilla damage types.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Registry keys of vanilla damage types in the default namespace; FELL_OUT_OF_WORLD's path is
 * out_of_world, not its constant's name.
 */
public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = create("in_fire");
    ResourceKey<DamageType> LIGHTNING_BOLT = create("lightning_bolt");
    ResourceKey<DamageType> ON_FIRE = create("on_fire");
    ResourceKey<DamageType> LAVA = create("lava");
    ResourceKey<DamageType> HOT_FLOOR = create("hot_floor");
    ResourceKey<DamageType> IN_WALL = create("in_wall");
    ResourceKey<DamageType> CRAMMING = create("cramming");
    ResourceKey<DamageType> DROWN = create("drown");
    ResourceKey<DamageType> STARVE = create("starve");
    ResourceKey<DamageType> CACTUS = create("cactus");
    ResourceKey<DamageType> FALL = create("fall");
    ResourceKey<DamageType> FLY_INTO_WALL = create("fly_into_wall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world");
    ResourceKey<DamageType> GENERIC = create("generic");
    ResourceKey<DamageType> MAGIC = create("magic");
    ResourceKey<DamageType> WITHER = create("wither");
    ResourceKey<DamageType> DRAGON_BREATH = create("dragon_breath");
    ResourceKey<DamageType> DRY_OUT = create("dry_out");
    ResourceKey<DamageType> FREEZE = create("freeze");
    ResourceKey<DamageType> FALLING_BLOCK = create("falling_block");
    ResourceKey<DamageType> FALLING_ANVIL = create("falling_anvil");
    ResourceKey<DamageType> MOB_ATTACK = create("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");
    ResourceKey<DamageType> THORNS = create("thorns");
    ResourceKey<DamageType> EXPLOSION = create("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = create("player_explosion");
    ResourceKey<DamageType> MOB_PROJECTILE = create("mob_projectile");
    ResourceKey<DamageType> ARROW = create("arrow");
    ResourceKey<DamageType> FIREBALL = create("fireball");
    ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = create("unattributed_fireball");
    ResourceKey<DamageType> WITHER_SKULL = create("wither_skull");
    ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic");
    ResourceKey<DamageType> GENERIC_KILL = create("generic_kill");

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
