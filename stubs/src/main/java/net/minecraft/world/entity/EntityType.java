// Stand-in for Minecraft's EntityType (host): a factory with its category and size.
package net.minecraft.world.entity;

import java.util.Optional;
import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Bogged;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * No type here sets clientTrackingRange or updateInterval, so each keeps the builder's 5 and
     * 3; Minecraft gives many types their own values, such as an update interval of 20 for arrows
     * and items. Only the player sets an eye height here, so the others take 0.85 of their height,
     * while Minecraft sets an explicit eye height for many of these types.
     */
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Bogged> BOGGED = vanilla("bogged", Builder.of(Bogged::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<Chicken> CHICKEN = vanilla("chicken", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<Cow> COW = vanilla("cow", Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Drowned> DROWNED = vanilla("drowned", Builder.of(Drowned::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Evoker> EVOKER = vanilla("evoker", Builder.of(Evoker::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<EvokerFangs> EVOKER_FANGS = vanilla("evoker_fangs", Builder.<EvokerFangs>of(EvokerFangs::new, MobCategory.MISC).sized(0.5F, 0.8F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = vanilla("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<LargeFireball> FIREBALL = vanilla("fireball", Builder.<LargeFireball>of(LargeFireball::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final EntityType<Husk> HUSK = vanilla("husk", Builder.of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<ItemEntity> ITEM = vanilla("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Pig> PIG = vanilla("pig", Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Pillager> PILLAGER = vanilla("pillager", Builder.of(Pillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Player> PLAYER = vanilla("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<Sheep> SHEEP = vanilla("sheep", Builder.of(Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<Skeleton> SKELETON = vanilla("skeleton", Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<SmallFireball> SMALL_FIREBALL = vanilla("small_fireball", Builder.<SmallFireball>of(SmallFireball::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<SpectralArrow> SPECTRAL_ARROW = vanilla("spectral_arrow", Builder.<SpectralArrow>of(SpectralArrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Spider> SPIDER = vanilla("spider", Builder.of(Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F));
    public static final EntityType<Stray> STRAY = vanilla("stray", Builder.of(Stray::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = vanilla("wither_skeleton", Builder.of(WitherSkeleton::new, MobCategory.MONSTER).sized(0.7F, 2.4F).fireImmune());
    public static final EntityType<WitherSkull> WITHER_SKULL = vanilla("wither_skull", Builder.<WitherSkull>of(WitherSkull::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String name;

    private static <T extends Entity> EntityType<T> vanilla(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                      int clientTrackingRange, int updateInterval, String name) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.name = name;
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    @Nullable
    public T create(Level level) { return factory.create(this, level); }

    /** The entity a level saved: made by the factory of the type its id names, then read by its own load. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // ResourceLocation.parse throws on an id that is not a valid location, so a malformed id
        // raises an exception here; Minecraft's lookup uses tryParse and yields an empty result
        // instead.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id")));
        Entity entity = type == null ? null : type.create(level);
        if (entity != null) entity.load(tag);
        return Optional.ofNullable(entity);
    }

    public MobCategory getCategory() { return category; }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public boolean fireImmune() { return fireImmune; }

    public int clientTrackingRange() { return clientTrackingRange; }

    public int updateInterval() { return updateInterval; }

    public String getDescriptionId() {
        ResourceLocation key = getKey(this);
        return key == null ? "entity.minecraft." + name : "entity." + key.getNamespace() + "." + key.getPath();
    }

    public Component getDescription() {
        ResourceLocation key = getKey(this);
        // Gives a literal of the registry path; Minecraft returns a translatable component keyed
        // by getDescriptionId.
        return Component.literal(key == null ? name : key.getPath());
    }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = this.dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String name) {
            return new EntityType<>(factory, category, dimensions, fireImmune, clientTrackingRange, updateInterval, name);
        }
    }
}
