// Stand-in for Minecraft's DamageSource (host): a damage type with its causing and direct entities.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Describes one hit by its damage type, the entity that caused it, the one that dealt it and an
 * optional position, which falls back to the direct entity's position; tag checks also use a fixed
 * table.
 */
public class DamageSource {
    private static Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> vanillaTags;

    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 damageSourcePosition) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = damageSourcePosition;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 damageSourcePosition) {
        this(type, null, null, damageSourcePosition);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    @Nullable public Entity getDirectEntity() { return directEntity; }

    @Nullable public Entity getEntity() { return causingEntity; }

    @Nullable public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    public String getMsgId() { return type().msgId(); }

    public DamageType type() { return type.value(); }

    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.isCreative(); }

    @Nullable private ResourceKey<DamageType> key() { return type.unwrapKey().orElse(null); }

    public boolean is(ResourceKey<DamageType> key) { return key.equals(key()); }

    /**
     * Unlike the game, which asks only the holder's bound tags, this also accepts the fixed
     * vanilla table below, so tags answer without loaded tag data; a keyless holder or an unlisted
     * tag gives false.
     */
    public boolean is(TagKey<DamageType> tag) {
        if (type.is(tag)) return true;
        ResourceKey<DamageType> key = key();
        Set<ResourceKey<DamageType>> members = vanillaTags().get(tag);
        return key != null && members != null && members.contains(key);
    }

    private static synchronized Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> vanillaTags() {
        if (vanillaTags == null) {
            Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> m = new HashMap<>();
            m.put(DamageTypeTags.BYPASSES_INVULNERABILITY, Set.of(DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL));
            m.put(DamageTypeTags.BYPASSES_ARMOR, Set.copyOf(List.of(DamageTypes.ON_FIRE, DamageTypes.IN_WALL, DamageTypes.CRAMMING,
                    DamageTypes.DROWN, DamageTypes.FLY_INTO_WALL, DamageTypes.GENERIC, DamageTypes.WITHER, DamageTypes.DRAGON_BREATH,
                    DamageTypes.STARVE, DamageTypes.FALL, DamageTypes.FREEZE, DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC, DamageTypes.FELL_OUT_OF_WORLD,
                    DamageTypes.GENERIC_KILL)));
            m.put(DamageTypeTags.BYPASSES_EFFECTS, Set.of(DamageTypes.STARVE));
            m.put(DamageTypeTags.BYPASSES_RESISTANCE, Set.of(DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL));
            m.put(DamageTypeTags.IS_DROWNING, Set.of(DamageTypes.DROWN));
            m.put(DamageTypeTags.IS_EXPLOSION, Set.of(DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION));
            m.put(DamageTypeTags.IS_FALL, Set.of(DamageTypes.FALL));
            m.put(DamageTypeTags.IS_FIRE, Set.of(DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.HOT_FLOOR,
                    DamageTypes.FIREBALL, DamageTypes.UNATTRIBUTED_FIREBALL));
            m.put(DamageTypeTags.IS_FREEZING, Set.of(DamageTypes.FREEZE));
            vanillaTags = m;
        }
        return vanillaTags;
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
