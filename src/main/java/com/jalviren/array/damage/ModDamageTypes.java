/*
 * Declares keys for custom damage types in the "brokenarray" namespace of the damage-type
 * registry, plus factory methods that turn a key into a DamageSource for a given server level.
 * Each factory hands its key to build, which resolves it through the level's registry access and
 * passes the attacker as both the direct and the causing entity. anskyVoid also has an
 * attacker-less form that goes through buildNoAttacker. Both lookups throw if the registry or key
 * is absent, so the matching damage-type data must be loaded before any factory runs. The keys
 * themselves need no level and can be referenced at any time.
 */
package com.jalviren.array.damage;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public class ModDamageTypes {

    /**
     * Each key only names a registry entry; the damage type's actual properties come from data
     * registered under the same path.
     */
    public static final ResourceKey<DamageType> ATLAS_KILL   = key("atlas_kill");
    public static final ResourceKey<DamageType> CONVEX_KILL  = key("convex_kill");

    public static final ResourceKey<DamageType> TENEBRIS_KILL = key("tenebris_kill");

    public static DamageSource tenebrisKill(ServerLevel level, Entity attacker) {
        return build(level, TENEBRIS_KILL, attacker);
    }

    public static final ResourceKey<DamageType> MORTIS_EXECUTE = key("mortis_execute");

    public static DamageSource mortisExecute(ServerLevel level, Entity attacker) {
        return build(level, MORTIS_EXECUTE, attacker);
    }
    public static final ResourceKey<DamageType> ANSKY_VOID   = key("ansky_void");
    public static final ResourceKey<DamageType> STELLAN_KILL = key("stellan_kill");
    /**
     * The path string, not the constant name, is what must match the registered data entry.
     */
    public static final ResourceKey<DamageType> ZEROB_KILL    = key("0b0_kill");
    public static final ResourceKey<DamageType> VEXORATH_KILL = key("vexorath_kill");
    public static final ResourceKey<DamageType> STATIC_KILL   = key("static_kill");
    public static final ResourceKey<DamageType> BROADCAST_KILL = key("broadcast_kill");
    public static final ResourceKey<DamageType> PACK_KILL = key("pack_kill");

    /**
     * Every key goes into the damage-type registry under the fixed "brokenarray" namespace, so
     * only the path varies between constants.
     */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("brokenarray", path));
    }

    public static DamageSource atlasKill(ServerLevel level, Entity attacker) {
        return build(level, ATLAS_KILL, attacker);
    }

    public static DamageSource convexKill(ServerLevel level, Entity attacker) {
        return build(level, CONVEX_KILL, attacker);
    }

    // さらに追加するdamage typeをここに定義
    public static final ResourceKey<DamageType> GALGALIM_KILL = key("galgalim_kill");

    public static DamageSource galgalimKill(ServerLevel level, Entity attacker) {
        return build(level, GALGALIM_KILL, attacker);
    }

    /**
     * Has no attacker, so the resulting source carries neither a direct nor a causing entity for
     * kill credit.
     */
    public static DamageSource anskyVoid(ServerLevel level) {
        return buildNoAttacker(level, ANSKY_VOID);
    }

    /**
     * Same damage type as the single-argument form, but it credits the given attacker.
     */
    public static DamageSource anskyVoid(ServerLevel level, Entity attacker) {
        return build(level, ANSKY_VOID, attacker);
    }

    public static DamageSource stellanKill(ServerLevel level, Entity attacker) {
        return build(level, STELLAN_KILL, attacker);
    }

    public static DamageSource zeroBKill(ServerLevel level, Entity attacker) {
        return build(level, ZEROB_KILL, attacker);
    }

    public static DamageSource vexorathKill(ServerLevel level, Entity attacker) {
        return build(level, VEXORATH_KILL, attacker);
    }

    public static DamageSource staticKill(ServerLevel level, Entity attacker) {
        return build(level, STATIC_KILL, attacker);
    }

    public static DamageSource broadcast(ServerLevel level, Entity attacker) {
        return build(level, BROADCAST_KILL, attacker);
    }

    public static DamageSource pack(ServerLevel level, Entity attacker) {
        return build(level, PACK_KILL, attacker);
    }

    public static final ResourceKey<DamageType> INVALID_KILL_KEY = key("invalid_kill");
    public static final ResourceKey<DamageType> INVALID_VOID_KEY = key("invalid_void");

    public static DamageSource invalidKill(ServerLevel level, Entity attacker) {
        return build(level, INVALID_KILL_KEY, attacker);
    }

    public static DamageSource invalidVoid(ServerLevel level, Entity attacker) {
        return build(level, INVALID_VOID_KEY, attacker);
    }


    // attacker を直接の原因と攻撃者の両方として扱う
    private static DamageSource build(ServerLevel level, ResourceKey<DamageType> key, Entity attacker) {
        return new DamageSource(
                level.registryAccess()
                        .registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(key),
                attacker, attacker
        );
    }

    /**
     * Builds a source from the type holder alone, so the damage has no entity attached.
     */
    private static DamageSource buildNoAttacker(ServerLevel level, ResourceKey<DamageType> key) {
        return new DamageSource(
                level.registryAccess()
                        .registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(key)
        );
    }
}
