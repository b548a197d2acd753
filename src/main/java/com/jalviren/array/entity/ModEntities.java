/*
 * Declares every custom entity type of the mod in a single deferred entity-type register and hooks
 * two mod-bus handlers onto those types. Each static holder keeps a supplier that builds its
 * EntityType only when NeoForge fires registry registration, so calling get() on a holder is valid
 * only after that point. onAttributeCreate later resolves the holders and attaches a default
 * attribute set to every type except the five MISC ones. onRegisterSpawnPlacements attaches a
 * spawn rule to ATLAS_SIT alone. Both handlers read the same static holders, so adding an entity
 * means adding a holder here and, for a living type, a matching put in the attribute handler.
 */
package com.jalviren.array.entity;

import com.jalviren.array.entity.vessel.VesselCowEntity;
import com.jalviren.array.entity.vessel.VesselCreeperEntity;
import com.jalviren.array.entity.vessel.VesselEntity;
import com.jalviren.array.entity.vessel.VesselHorseEntity;
import com.jalviren.array.entity.vessel.VesselPigEntity;
import com.jalviren.array.entity.vessel.VesselSheepEntity;
import com.jalviren.array.entity.vessel.VesselSkeletonEntity;
import com.jalviren.array.entity.vessel.VesselVillagerEntity;
import com.jalviren.array.entity.vessel.VesselZombieEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "brokenarray", bus = EventBusSubscriber.Bus.MOD)
public class ModEntities {

    /**
     * Every id registered through this register gets the brokenarray namespace, so "convex"
     * becomes brokenarray:convex. The suppliers passed to register are stored and only run once
     * the register is attached to the mod bus and entity-type registration fires.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "brokenarray");

    /**
     * sized takes hitbox width (x and z) and height in blocks. clientTrackingRange is in chunks,
     * so 64 means up to 1024 blocks, but the server also caps it at its view distance.
     * updateInterval 3 sends movement to clients every third tick. The string passed to build is
     * kept identical to the registry id, as it is for every entry here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ConvexEntity>> CONVEX =
    ENTITY_TYPES.register("convex", () ->
        EntityType.Builder.of(ConvexEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.2f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("convex"));

    /**
     * Uses the same class, hitbox, tracking and attributes as CONVEX. Only the registry id
     * differs, so code that needs to tell the two apart has to compare entity types rather than
     * classes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ConvexEntity>> CONVEX_MINESHAFT_STALK =
        ENTITY_TYPES.register("convex_mineshaft_stalk", () ->
        EntityType.Builder.of(ConvexEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.2f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("convex_mineshaft_stalk"));

    /**
     * Tracking range 128 chunks doubles the convex value, but the server view-distance cap still
     * applies, so at a view distance of 10 both come out at 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AtlasEntity>> ATLAS =
    ENTITY_TYPES.register("atlas", () ->
        EntityType.Builder.of(AtlasEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.2f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("atlas"));

    /**
     * A 0.8 by 7.0 hitbox, built from the plain constructor with no withInitialPose call, unlike
     * the four pose variants that follow. All five share AtlasStalkerEntity's attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AtlasStalkerEntity>> ATLAS_STALKER =
    ENTITY_TYPES.register("atlas_stalker", () ->
        EntityType.Builder.of(AtlasStalkerEntity::new, MobCategory.MONSTER)
            .sized(0.8f, 7.0f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("atlas_stalker"));

    /**
     * A method reference cannot chain withInitialPose, so each pose variant uses a lambda. Its
     * typed parameters pin the builder to AtlasStalkerEntity, and whatever withInitialPose returns
     * becomes the spawned entity. Pose 2 gets a shorter 0.6 by 4.0 box, which matches the
     * four-block air column the End spawn rule below checks for.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AtlasStalkerEntity>> ATLAS_SIT =
    ENTITY_TYPES.register("atlas_sit", () ->
        EntityType.Builder.of((EntityType<AtlasStalkerEntity> t, Level l) -> new AtlasStalkerEntity(t, l).withInitialPose(2),
            MobCategory.MONSTER)
            .sized(0.6f, 4.0f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("atlas_sit"));

    // ATLAS_STAND — Atlas stalker, standing initial pose (pose 1)
    public static final DeferredHolder<EntityType<?>, EntityType<AtlasStalkerEntity>> ATLAS_STAND =
    ENTITY_TYPES.register("atlas_stand", () ->
        EntityType.Builder.of((EntityType<AtlasStalkerEntity> t, Level l) -> new AtlasStalkerEntity(t, l).withInitialPose(1),
            MobCategory.MONSTER)
            .sized(0.8f, 7.0f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("atlas_stand"));

    // ATLAS_LOOM — Atlas stalker, loom pose (pose 4)
    public static final DeferredHolder<EntityType<?>, EntityType<AtlasStalkerEntity>> ATLAS_LOOM =
    ENTITY_TYPES.register("atlas_loom", () ->
        EntityType.Builder.of((EntityType<AtlasStalkerEntity> t, Level l) -> new AtlasStalkerEntity(t, l).withInitialPose(4),
            MobCategory.MONSTER)
            .sized(0.8f, 7.0f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("atlas_loom"));

    // ATLAS_STALK — Atlas stalker, stalking pose (pose 3)
    public static final DeferredHolder<EntityType<?>, EntityType<AtlasStalkerEntity>> ATLAS_STALK =
    ENTITY_TYPES.register("atlas_stalk", () ->
        EntityType.Builder.of((EntityType<AtlasStalkerEntity> t, Level l) -> new AtlasStalkerEntity(t, l).withInitialPose(3),
            MobCategory.MONSTER)
            .sized(0.8f, 7.0f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("atlas_stalk"));

    /**
     * The animal-shaped Atlas types live in the passive subpackage and are referenced by fully
     * qualified names because that package is not imported. CREATURE places them under the passive
     * mob cap rather than the monster cap.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.jalviren.array.entity.passive.AtlasCowEntity>> ATLAS_COW =
    ENTITY_TYPES.register("atlas_cow", () ->
        EntityType.Builder.of(com.jalviren.array.entity.passive.AtlasCowEntity::new, MobCategory.CREATURE)
            .sized(0.9f, 1.4f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("atlas_cow"));

    /**
     * Hitbox 1.4 by 1.6, wider than tall, the only CREATURE entry here whose width exceeds 1.0.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.jalviren.array.entity.passive.AtlasHorseEntity>> ATLAS_HORSE =
    ENTITY_TYPES.register("atlas_horse", () ->
        EntityType.Builder.of(com.jalviren.array.entity.passive.AtlasHorseEntity::new, MobCategory.CREATURE)
            .sized(1.4f, 1.6f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("atlas_horse"));

    public static final DeferredHolder<EntityType<?>, EntityType<com.jalviren.array.entity.passive.AtlasSheepEntity>> ATLAS_SHEEP =
    ENTITY_TYPES.register("atlas_sheep", () ->
        EntityType.Builder.of(com.jalviren.array.entity.passive.AtlasSheepEntity::new, MobCategory.CREATURE)
            .sized(0.9f, 1.3f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("atlas_sheep"));

    public static final DeferredHolder<EntityType<?>, EntityType<com.jalviren.array.entity.passive.AtlasPigEntity>> ATLAS_PIG =
    ENTITY_TYPES.register("atlas_pig", () ->
        EntityType.Builder.of(com.jalviren.array.entity.passive.AtlasPigEntity::new, MobCategory.CREATURE)
            .sized(0.9f, 0.9f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("atlas_pig"));

    public static final DeferredHolder<EntityType<?>, EntityType<com.jalviren.array.entity.passive.AtlasVillagerEntity>> ATLAS_VILLAGER =
    ENTITY_TYPES.register("atlas_villager", () ->
        EntityType.Builder.of(com.jalviren.array.entity.passive.AtlasVillagerEntity::new, MobCategory.CREATURE)
            .sized(0.6f, 1.95f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("atlas_villager"));

    /**
     * The zombie, skeleton and creeper variants come from the hostile subpackage and use MONSTER,
     * so they count toward the hostile mob cap.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.jalviren.array.entity.hostile.AtlasZombieEntity>> ATLAS_ZOMBIE =
    ENTITY_TYPES.register("atlas_zombie", () ->
        EntityType.Builder.of(com.jalviren.array.entity.hostile.AtlasZombieEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.95f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("atlas_zombie"));

    public static final DeferredHolder<EntityType<?>, EntityType<com.jalviren.array.entity.hostile.AtlasSkeletonEntity>> ATLAS_SKELETON =
    ENTITY_TYPES.register("atlas_skeleton", () ->
        EntityType.Builder.of(com.jalviren.array.entity.hostile.AtlasSkeletonEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.99f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("atlas_skeleton"));

    public static final DeferredHolder<EntityType<?>, EntityType<com.jalviren.array.entity.hostile.AtlasCreeperEntity>> ATLAS_CREEPER =
    ENTITY_TYPES.register("atlas_creeper", () ->
        EntityType.Builder.of(com.jalviren.array.entity.hostile.AtlasCreeperEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.7f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("atlas_creeper"));

    /**
     * The class sits in the passive subpackage, but the category chosen here is MONSTER, so
     * mob-cap counting follows this category and not the package.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.jalviren.array.entity.passive.AtlasFakePlayerEntity>> ATLAS_FAKE_PLAYER =
    ENTITY_TYPES.register("atlas_fake_player", () ->
        EntityType.Builder.of(com.jalviren.array.entity.passive.AtlasFakePlayerEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("atlas_fake_player"));

    /**
     * A 3 by 9 hitbox with a 256-chunk tracking range, the second largest in this register.
     * updateInterval 1 sends movement every tick, three times as often as the default used by most
     * entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AnskyEntity>> ANSKY =
    ENTITY_TYPES.register("ansky", () ->
        EntityType.Builder.of(AnskyEntity::new, MobCategory.MONSTER)
            .sized(3f, 9f)
            .clientTrackingRange(256)
            .updateInterval(1)
            .build("ansky"));

    /**
     * A tall, narrow 1.2 by 7.0 box with a 128-chunk tracking range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BroadcastEntity>> BROADCAST =
    ENTITY_TYPES.register("broadcast", () ->
        EntityType.Builder.of(BroadcastEntity::new, MobCategory.MONSTER)
            .sized(1.2f, 7.0f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("broadcast"));

    /**
     * PACK and PACK_CLONE are built from the same class with identical size and tracking. Only the
     * attribute set registered for them differs: PACK_CLONE gets createCloneAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PackEntity>> PACK =
    ENTITY_TYPES.register("pack", () ->
        EntityType.Builder.of(PackEntity::new, MobCategory.MONSTER)
            .sized(1.2f, 1.1f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("pack"));

    public static final DeferredHolder<EntityType<?>, EntityType<PackEntity>> PACK_CLONE =
    ENTITY_TYPES.register("pack_clone", () ->
        EntityType.Builder.of(PackEntity::new, MobCategory.MONSTER)
            .sized(1.2f, 1.1f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("pack_clone"));

    /**
     * A 1 by 4 hitbox at the common 64-chunk range and 3-tick interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrequencyEntity>> FREQUENCY =
    ENTITY_TYPES.register("frequency", () ->
        EntityType.Builder.of(FrequencyEntity::new, MobCategory.MONSTER)
            .sized(1f, 4f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("frequency"));

    /**
     * HAZEL is a CREATURE, while HAZEL_JUMPSCARE and HAZEL_MINING, with the same 0.6 by 1.8 box,
     * are MONSTER and count under the hostile cap.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HazelEntity>> HAZEL =
    ENTITY_TYPES.register("hazel", () ->
        EntityType.Builder.of(HazelEntity::new, MobCategory.CREATURE)
            .sized(0.6f, 1.8f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("hazel"));

    /**
     * A tracking range of 10 chunks means clients within 160 blocks are sent this entity. No
     * updateInterval is set, so the builder default applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HazelJumpscareEntity>> HAZEL_JUMPSCARE =
    ENTITY_TYPES.register("hazel_jumpscare", () ->
        EntityType.Builder.of(HazelJumpscareEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .clientTrackingRange(10)
            .build("hazel_jumpscare"));

    /**
     * A narrow 0.6-wide column 16 blocks tall, tracked out to 256 chunks within the view-distance
     * cap.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VexorathEntity>> VEXORATH =
    ENTITY_TYPES.register("vexorath", () ->
        EntityType.Builder.of(VexorathEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 16f)
            .clientTrackingRange(256)
            .updateInterval(3)
            .build("vexorath"));

    /**
     * A small 0.4 by 1.0 box, among the smallest mob hitboxes here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrenEntity>> THREN =
    ENTITY_TYPES.register("thren", () ->
        EntityType.Builder.of(ThrenEntity::new, MobCategory.MONSTER)
            .sized(0.4f, 1.0f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("thren"));

    /**
     * A 1.5 by 6.0 box with an 80-chunk tracking range, a value used only here and by LIL_INTEGRY.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MortisEntity>> MORTIS =
    ENTITY_TYPES.register("mortis", () ->
        EntityType.Builder.of(MortisEntity::new, MobCategory.MONSTER)
            .sized(1.5f, 6.0f)
            .clientTrackingRange(80)
            .updateInterval(3)
            .build("mortis"));

    /**
     * A CREATURE that, like the large bosses, sends movement every tick through updateInterval 1.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LilIntegryEntity>> LIL_INTEGRY =
    ENTITY_TYPES.register("lil_integry", () ->
        EntityType.Builder.of(LilIntegryEntity::new, MobCategory.CREATURE)
            .sized(0.6f, 1.0f)
            .clientTrackingRange(80)
            .updateInterval(1)
            .build("lil_integry"));

    /**
     * The largest entry: a 6 by 45 hitbox tracked out to 512 chunks and updated every tick.
     * fireImmune stops fire and lava from damaging it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ObsoleteEntity>> OBSOLETE =
    ENTITY_TYPES.register("obsolete", () ->
        EntityType.Builder.of(ObsoleteEntity::new, MobCategory.MONSTER)
            .sized(6.0f, 45.0f)
            .clientTrackingRange(512)
            .updateInterval(1)
            .fireImmune()
            .build("obsolete"));

    /**
     * MISC keeps this type out of every mob cap. It is one of the five types that get no entry in
     * onAttributeCreate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ObsoleteTendrilEntity>> OBSOLETE_TENDRIL =
    ENTITY_TYPES.register("obsolete_tendril", () ->
        EntityType.Builder.of(ObsoleteTendrilEntity::new, MobCategory.MISC)
            .sized(2.0f, 6.0f)
            .clientTrackingRange(128)
            .updateInterval(1)
            .build("obsolete_tendril"));

    /**
     * Same 0.6 by 1.8 box as a player-sized mob, at 128 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ObsoletePlayerEntity>> OBSOLETE_PLAYER =
    ENTITY_TYPES.register("obsolete_player", () ->
        EntityType.Builder.of(ObsoletePlayerEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("obsolete_player"));

    public static final DeferredHolder<EntityType<?>, EntityType<StaticEntity>> STATIC =
    ENTITY_TYPES.register("static", () ->
        EntityType.Builder.of(StaticEntity::new, MobCategory.MONSTER)
            .sized(1.8f, 6.0f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("static"));

    /**
     * This entry and the five invalid ones below set only a hitbox, so tracking range and update
     * interval fall back to the builder defaults.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NearbyEntity>> NEARBY =
    ENTITY_TYPES.register("nearby", () ->
        EntityType.Builder.of(NearbyEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .build("nearby"));

    public static final DeferredHolder<EntityType<?>, EntityType<InvalidWatchingEntity>> INVALID_WATCHING =
    ENTITY_TYPES.register("invalid_watching", () ->
        EntityType.Builder.of(InvalidWatchingEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .build("invalid_watching"));

    public static final DeferredHolder<EntityType<?>, EntityType<InvalidBaseEntity>> INVALID_BASE =
    ENTITY_TYPES.register("invalid_base", () ->
        EntityType.Builder.of(InvalidBaseEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .build("invalid_base"));

    /**
     * The holder is named INVALIDD, the id is "invalidd" and the class is InvalidChaseEntity.
     * Saved entities are looked up by the id string, so changing it would stop existing entities
     * from loading under this type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InvalidChaseEntity>> INVALIDD =
    ENTITY_TYPES.register("invalidd", () ->
        EntityType.Builder.of(InvalidChaseEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .build("invalidd"));

    public static final DeferredHolder<EntityType<?>, EntityType<InvalidScareEntity>> INVALID_SCARE =
    ENTITY_TYPES.register("invalid_scare", () ->
        EntityType.Builder.of(InvalidScareEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .build("invalid_scare"));

    public static final DeferredHolder<EntityType<?>, EntityType<InvalidHereIAmEntity>> INVALID_HEREIAM =
    ENTITY_TYPES.register("invalid_hereiam", () ->
        EntityType.Builder.of(InvalidHereIAmEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .build("invalid_hereiam"));

    /**
     * A CREATURE with a 1 by 5 box, so it counts under the passive cap despite its size.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IrisEntity>> IRIS =
    ENTITY_TYPES.register("iris", () ->
        EntityType.Builder.of(IrisEntity::new, MobCategory.CREATURE)
            .sized(1f, 5f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("iris"));

    public static final DeferredHolder<EntityType<?>, EntityType<TransmitEntity>> TRANSMIT =
    ENTITY_TYPES.register("transmit", () ->
        EntityType.Builder.of(TransmitEntity::new, MobCategory.MONSTER)
            .sized(0.7f, 5.0f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("transmit"));

    /**
     * The id "0b0" is a valid resource path because digits and lowercase letters are allowed
     * there. The Java holder name spells it out because an identifier cannot start with a digit.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ZeroBZeroEntity>> ZERO_B_ZERO =
    ENTITY_TYPES.register("0b0", () ->
        EntityType.Builder.of(ZeroBZeroEntity::new, MobCategory.MONSTER)
            .sized(1.2f, 6.5f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("0b0"));

    /**
     * A 1.0 by 3.5 box. AXIOM_EX below uses the same height but twice the width.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AxiomEntity>> AXIOM =
    ENTITY_TYPES.register("axiom", () ->
        EntityType.Builder.of(AxiomEntity::new, MobCategory.MONSTER)
            .sized(1.0f, 3.5f)
            .clientTrackingRange(64)
            .updateInterval(3)
            .build("axiom"));

    /**
     * EXEC_VOID and EXEC_VOID_UNKNOWN share dimensions and tracking range but are separate classes
     * with separate attribute sets. Neither sets an update interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ExecVoidEntity>> EXEC_VOID =
    ENTITY_TYPES.register("exec_void", () ->
        EntityType.Builder.of(ExecVoidEntity::new, MobCategory.MONSTER)
            .sized(1.2f, 3.5f)
            .clientTrackingRange(128)
            .build("exec_void"));

    public static final DeferredHolder<EntityType<?>, EntityType<ExecVoidUnknownEntity>> EXEC_VOID_UNKNOWN =
    ENTITY_TYPES.register("exec_void_unknown", () ->
        EntityType.Builder.of(ExecVoidUnknownEntity::new, MobCategory.MONSTER)
            .sized(1.2f, 3.5f)
            .clientTrackingRange(128)
            .build("exec_void_unknown"));

    /**
     * KERNEL and FRIENDLY_KERNEL share a 3.5 by 4.0 hitbox. KERNEL is MONSTER and FRIENDLY_KERNEL
     * is CREATURE, so they fall under different mob caps.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KernelEntity>> KERNEL =
    ENTITY_TYPES.register("kernel", () ->
        EntityType.Builder.of(KernelEntity::new, MobCategory.MONSTER)
            .sized(3.5f, 4.0f)
            .build("kernel"));

    /**
     * The explicit type witness on of fixes the builder's generic type to the projectile class.
     * The range of 8 chunks means clients only see the web within 128 blocks, and updateInterval 1
     * keeps its flight smooth.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KernelWebProjectile>> KERNEL_WEB =
    ENTITY_TYPES.register("kernel_web", () ->
        EntityType.Builder.<KernelWebProjectile>of(KernelWebProjectile::new, MobCategory.MISC)
            .sized(0.3f, 0.3f)
            .clientTrackingRange(8)
            .updateInterval(1)
            .build("kernel_web"));

    /**
     * The same 0.3 cube and per-tick updates as the web, but tracked out to 64 chunks so the
     * bullet stays visible farther away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KernelBlasterBullet>> KERNEL_BLASTER_BULLET =
    ENTITY_TYPES.register("kernel_blaster_bullet", () ->
        EntityType.Builder.<KernelBlasterBullet>of(KernelBlasterBullet::new, MobCategory.MISC)
            .sized(0.3f, 0.3f)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build("kernel_blaster_bullet"));

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyKernelEntity>> FRIENDLY_KERNEL =
    ENTITY_TYPES.register("friendly_kernel", () ->
        EntityType.Builder.of(FriendlyKernelEntity::new, MobCategory.CREATURE)
            .sized(3.5f, 4.0f)
            .build("friendly_kernel"));

    /**
     * Sets only size. Tracking and update interval use builder defaults.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StellanEntity>> STELLAN =
    ENTITY_TYPES.register("stellan", () ->
        EntityType.Builder.of(StellanEntity::new, MobCategory.MONSTER)
            .sized(0.5f, 1.5f)
            .build("stellan"));

    /**
     * A 1.0 by 20.0 column, the second tallest hitbox here after OBSOLETE.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GalgalimEntity>> GALGALIM =
    ENTITY_TYPES.register("galgalim", () ->
        EntityType.Builder.of(GalgalimEntity::new, MobCategory.MONSTER)
            .sized(1.0f, 20.0f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("galgalim"));

    /**
     * Uppercase F literals mean the same float values as the lowercase ones used elsewhere.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TenebrisEntity>> TENEBRIS =
    ENTITY_TYPES.register("tenebris", () ->
        EntityType.Builder.of(TenebrisEntity::new, MobCategory.MONSTER)
            .sized(3.0F, 3.0F)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("tenebris"));

    /**
     * Player-sized, with per-tick movement updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowEntity>> SHADOW =
    ENTITY_TYPES.register("shadow", () ->
        EntityType.Builder.of(ShadowEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build("shadow"));

    public static final DeferredHolder<EntityType<?>, EntityType<HazelMiningEntity>> HAZEL_MINING =
    ENTITY_TYPES.register("hazel_mining", () ->
        EntityType.Builder.of(HazelMiningEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.8f)
            .clientTrackingRange(64)
            .build("hazel_mining"));

    /**
     * OSSUS and REINFORCED_OSSUS share dimensions and tracking but are different classes and take
     * attributes from their own factories.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OssusEntity>> OSSUS =
    ENTITY_TYPES.register("ossus", () ->
        EntityType.Builder.of(OssusEntity::new, MobCategory.MONSTER)
            .sized(2.0f, 8.0f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("ossus"));

    public static final DeferredHolder<EntityType<?>, EntityType<ReinforcedOssusEntity>> REINFORCED_OSSUS =
    ENTITY_TYPES.register("reinforced_ossus", () ->
        EntityType.Builder.of(ReinforcedOssusEntity::new, MobCategory.MONSTER)
            .sized(2.0f, 8.0f)
            .clientTrackingRange(128)
            .updateInterval(3)
            .build("reinforced_ossus"));

    /**
     * TRUE_CONVEX and TRUE_ATLAS set no update interval, unlike CONVEX and ATLAS.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrueConvexEntity>> TRUE_CONVEX =
    ENTITY_TYPES.register("true_convex", () ->
        EntityType.Builder.of(TrueConvexEntity::new, MobCategory.MONSTER)
            .sized(3.0f, 8.0f)
            .clientTrackingRange(64)
            .build("true_convex"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrueAtlasEntity>> TRUE_ATLAS =
    ENTITY_TYPES.register("true_atlas", () ->
        EntityType.Builder.of(TrueAtlasEntity::new, MobCategory.MONSTER)
            .sized(1.2f, 4.5f)
            .clientTrackingRange(64)
            .build("true_atlas"));

    /**
     * All eight vessel types are MONSTER, including the cow, pig, sheep, villager and horse
     * shapes. Each hitbox equals its Atlas counterpart: for example, cow is 0.9 by 1.4 in both.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VesselZombieEntity>> VESSEL_ZOMBIE =
    ENTITY_TYPES.register("vessel_zombie", () ->
        EntityType.Builder.of(VesselZombieEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.95f)
            .clientTrackingRange(64)
            .build("vessel_zombie"));

    public static final DeferredHolder<EntityType<?>, EntityType<VesselSkeletonEntity>> VESSEL_SKELETON =
    ENTITY_TYPES.register("vessel_skeleton", () ->
        EntityType.Builder.of(VesselSkeletonEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.99f)
            .clientTrackingRange(64)
            .build("vessel_skeleton"));

    public static final DeferredHolder<EntityType<?>, EntityType<VesselCowEntity>> VESSEL_COW =
    ENTITY_TYPES.register("vessel_cow", () ->
        EntityType.Builder.of(VesselCowEntity::new, MobCategory.MONSTER)
            .sized(0.9f, 1.4f)
            .clientTrackingRange(64)
            .build("vessel_cow"));

    public static final DeferredHolder<EntityType<?>, EntityType<VesselPigEntity>> VESSEL_PIG =
    ENTITY_TYPES.register("vessel_pig", () ->
        EntityType.Builder.of(VesselPigEntity::new, MobCategory.MONSTER)
            .sized(0.9f, 0.9f)
            .clientTrackingRange(64)
            .build("vessel_pig"));

    public static final DeferredHolder<EntityType<?>, EntityType<VesselSheepEntity>> VESSEL_SHEEP =
    ENTITY_TYPES.register("vessel_sheep", () ->
        EntityType.Builder.of(VesselSheepEntity::new, MobCategory.MONSTER)
            .sized(0.9f, 1.3f)
            .clientTrackingRange(64)
            .build("vessel_sheep"));

    public static final DeferredHolder<EntityType<?>, EntityType<VesselVillagerEntity>> VESSEL_VILLAGER =
    ENTITY_TYPES.register("vessel_villager", () ->
        EntityType.Builder.of(VesselVillagerEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.95f)
            .clientTrackingRange(64)
            .build("vessel_villager"));

    public static final DeferredHolder<EntityType<?>, EntityType<VesselCreeperEntity>> VESSEL_CREEPER =
    ENTITY_TYPES.register("vessel_creeper", () ->
        EntityType.Builder.of(VesselCreeperEntity::new, MobCategory.MONSTER)
            .sized(0.6f, 1.7f)
            .clientTrackingRange(64)
            .build("vessel_creeper"));

    /**
     * Last vessel type. Like the other seven, it gets the shared VesselEntity attribute set, not
     * one of its own.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VesselHorseEntity>> VESSEL_HORSE =
    ENTITY_TYPES.register("vessel_horse", () ->
        EntityType.Builder.of(VesselHorseEntity::new, MobCategory.MONSTER)
            .sized(1.4f, 1.6f)
            .clientTrackingRange(64)
            .build("vessel_horse"));

    /**
     * fireImmune is called before clientTrackingRange. Builder calls only set fields, so their
     * order does not change the result.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AxiomEXEntity>> AXIOM_EX =
    ENTITY_TYPES.register("axiom_ex", () ->
        EntityType.Builder.of(AxiomEXEntity::new, MobCategory.MONSTER)
            .sized(2.0f, 3.5f)
            .fireImmune()
            .clientTrackingRange(64)
            .build("axiom_ex"));

    /**
     * A MISC projectile updated every tick. It gets no attributes, like the other MISC types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AxiomRocketEntity>> AXIOM_ROCKET =
    ENTITY_TYPES.register("axiom_rocket", () ->
        EntityType.Builder.of(AxiomRocketEntity::new, MobCategory.MISC)
            .sized(0.5f, 0.5f)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build("axiom_rocket"));

    /**
     * The smallest hitbox in the register, a 0.25 cube.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AxiomBulletEntity>> AXIOM_BULLET =
    ENTITY_TYPES.register("axiom_bullet", () ->
        EntityType.Builder.of(AxiomBulletEntity::new, MobCategory.MISC)
            .sized(0.25f, 0.25f)
            .clientTrackingRange(64)
            .updateInterval(1)
            .build("axiom_bullet"));

    /**
     * Fire-immune, as are OBSOLETE and AXIOM_EX, the only other fire-immune types here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<XerathosEntity>> XERATHOS =
    ENTITY_TYPES.register("xerathos", () ->
        EntityType.Builder.of(XerathosEntity::new, MobCategory.MONSTER)
            .sized(1.5f, 5.0f)
            .fireImmune()
            .clientTrackingRange(64)
            .build("xerathos"));

    /**
     * Only ATLAS_SIT receives a placement rule. REPLACE makes this predicate the whole rule for
     * that type instead of combining it with any other predicate. ON_GROUND and the no-leaves
     * motion-blocking heightmap decide how a spawn height is found before the predicate runs.
     */
    @SubscribeEvent
    public static void onRegisterSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // ATLAS_SIT may only spawn in the End, on a solid floor with open air above.
        event.register(ATLAS_SIT.get(), SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (entityType, level, spawnType, pos, random) -> {
                // The accessor passed in is not always a ServerLevel. The region used while chunks
                // generate, for instance, is not one, so spawns attempted there are refused.
                if (!(level instanceof ServerLevel sl)) return false;
                // ResourceKey instances are interned, so comparing by identity with Level.END is
                // reliable. In the Overworld or the Nether this returns false before any block is
                // read.
                if (sl.dimension() != Level.END) return false;
                // Check that the spot has at least 4 blocks of air above a solid floor
                if (!level.getBlockState(pos.below()).isSolid()) return false;
                // A floor that is solid but carries a non-air block at the spawn position, such as
                // snow or a plant, is refused here.
                if (!level.getBlockState(pos).isAir()) return false;
                // The loop starts at dy 0, which is pos itself, so it checks four blocks. For pos
                // at y 60, the floor at y 59 must be solid and y 60 through 63 must all be air,
                // which fits the four-block-tall hitbox.
                for (int dy = 0; dy < 4; dy++) {
                    // Any non-air block in the column, liquids included, ends the check with
                    // false.
                    if (!level.getBlockState(pos.above(dy)).isAir()) return false;
                }
                // Reached only when the dimension, the floor and all four air blocks pass.
                return true;
            },
            RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * Every living entity type needs a default attribute set registered here, or it fails when
     * spawned. Only the five MISC types (tendril, web, blaster bullet, rocket, axiom bullet) are
     * left out.
     */
    @SubscribeEvent
    public static void onAttributeCreate(EntityAttributeCreationEvent event) {
        // Each build call produces a separate supplier, so types that share a factory still get
        // their own instance.
        event.put(CONVEX.get(), ConvexEntity.createAttributes().build());
        // Gets the same attributes as CONVEX, matching the shared class and size above.
        event.put(CONVEX_MINESHAFT_STALK.get(), ConvexEntity.createAttributes().build());
        event.put(ATLAS.get(), AtlasEntity.createAttributes().build());
        event.put(ATLAS_STALKER.get(), AtlasStalkerEntity.createAttributes().build());
        // The four pose variants all take their values from AtlasStalkerEntity.createAttributes,
        // so the initial pose changes nothing about health or other stats.
        event.put(ATLAS_SIT.get(), AtlasStalkerEntity.createAttributes().build());
        event.put(ATLAS_STAND.get(), AtlasStalkerEntity.createAttributes().build());
        event.put(ATLAS_LOOM.get(), AtlasStalkerEntity.createAttributes().build());
        event.put(ATLAS_STALK.get(), AtlasStalkerEntity.createAttributes().build());
        event.put(ATLAS_COW.get(), com.jalviren.array.entity.passive.AtlasCowEntity.createAttributes().build());
        event.put(ATLAS_HORSE.get(), com.jalviren.array.entity.passive.AtlasHorseEntity.createAttributes().build());
        event.put(ATLAS_PIG.get(), com.jalviren.array.entity.passive.AtlasPigEntity.createAttributes().build());
        event.put(ATLAS_SHEEP.get(), com.jalviren.array.entity.passive.AtlasSheepEntity.createAttributes().build());
        event.put(ATLAS_VILLAGER.get(), com.jalviren.array.entity.passive.AtlasVillagerEntity.createAttributes().build());
        event.put(ATLAS_ZOMBIE.get(), com.jalviren.array.entity.hostile.AtlasZombieEntity.createAttributes().build());
        event.put(ATLAS_SKELETON.get(), com.jalviren.array.entity.hostile.AtlasSkeletonEntity.createAttributes().build());
        event.put(ATLAS_CREEPER.get(), com.jalviren.array.entity.hostile.AtlasCreeperEntity.createAttributes().build());
        event.put(ATLAS_FAKE_PLAYER.get(), com.jalviren.array.entity.passive.AtlasFakePlayerEntity.createAttributes().build());
        event.put(ANSKY.get(), AnskyEntity.createAttributes().build());
        event.put(BROADCAST.get(), BroadcastEntity.createAttributes().build());
        event.put(PACK.get(), PackEntity.createAttributes().build());
        // The only entry that uses a second factory on the same class. Clone instances get
        // createCloneAttributes while PACK uses createAttributes.
        event.put(PACK_CLONE.get(), PackEntity.createCloneAttributes().build());
        event.put(FREQUENCY.get(), FrequencyEntity.createAttributes().build());
        event.put(HAZEL.get(), HazelEntity.createAttributes().build());
        // The jumpscare type, despite its 10-chunk tracking range, needs attributes like any other
        // living type.
        event.put(HAZEL_JUMPSCARE.get(), HazelJumpscareEntity.createAttributes().build());
        event.put(VEXORATH.get(), VexorathEntity.createAttributes().build());
        event.put(STATIC.get(), StaticEntity.createAttributes().build());
        event.put(ZERO_B_ZERO.get(), ZeroBZeroEntity.createAttributes().build());
        event.put(AXIOM.get(), AxiomEntity.createAttributes().build());
        event.put(EXEC_VOID.get(), ExecVoidEntity.createAttributes().build());
        event.put(EXEC_VOID_UNKNOWN.get(), ExecVoidUnknownEntity.createAttributes().build());
        event.put(KERNEL.get(), KernelEntity.createAttributes().build());
        event.put(FRIENDLY_KERNEL.get(), FriendlyKernelEntity.createAttributes().build());
        event.put(STELLAN.get(), StellanEntity.createAttributes().build());
        event.put(GALGALIM.get(), GalgalimEntity.createAttributes().build());
        event.put(TENEBRIS.get(), TenebrisEntity.createAttributes().build());
        event.put(THREN.get(), ThrenEntity.createAttributes().build());
        event.put(MORTIS.get(), MortisEntity.createAttributes().build());
        event.put(LIL_INTEGRY.get(), LilIntegryEntity.createAttributes().build());
        // The fire-immune giant takes its attributes from its own factory. OBSOLETE_TENDRIL,
        // registered beside it, is absent because it is MISC.
        event.put(OBSOLETE.get(), ObsoleteEntity.createAttributes().build());
        event.put(OBSOLETE_PLAYER.get(), ObsoletePlayerEntity.createAttributes().build());
        event.put(IRIS.get(), IrisEntity.createAttributes().build());
        event.put(TRANSMIT.get(), TransmitEntity.createAttributes().build());
        event.put(SHADOW.get(), ShadowEntity.createAttributes().build());
        event.put(NEARBY.get(), NearbyEntity.createAttributes().build());
        event.put(HAZEL_MINING.get(), HazelMiningEntity.createAttributes().build());
        event.put(INVALID_WATCHING.get(), InvalidWatchingEntity.createAttributes().build());
        event.put(INVALID_BASE.get(), InvalidBaseEntity.createAttributes().build());
        // The INVALIDD holder pairs with InvalidChaseEntity's factory, the same class named in its
        // registration.
        event.put(INVALIDD.get(), InvalidChaseEntity.createAttributes().build());
        event.put(INVALID_SCARE.get(), InvalidScareEntity.createAttributes().build());
        event.put(INVALID_HEREIAM.get(), InvalidHereIAmEntity.createAttributes().build());
        event.put(OSSUS.get(), OssusEntity.createAttributes().build());
        event.put(REINFORCED_OSSUS.get(), ReinforcedOssusEntity.createAttributes().build());
        event.put(TRUE_CONVEX.get(), TrueConvexEntity.createAttributes().build());
        event.put(TRUE_ATLAS.get(), TrueAtlasEntity.createAttributes().build());
        // From here on, the eight vessel types all call VesselEntity.createAttributes, not a
        // factory on their own subclass. A subclass with different stats would need its own
        // factory named here.
        event.put(VESSEL_ZOMBIE.get(), VesselEntity.createAttributes().build());
        event.put(VESSEL_SKELETON.get(), VesselEntity.createAttributes().build());
        event.put(VESSEL_COW.get(), VesselEntity.createAttributes().build());
        event.put(VESSEL_PIG.get(), VesselEntity.createAttributes().build());
        event.put(VESSEL_SHEEP.get(), VesselEntity.createAttributes().build());
        event.put(VESSEL_VILLAGER.get(), VesselEntity.createAttributes().build());
        event.put(VESSEL_CREEPER.get(), VesselEntity.createAttributes().build());
        event.put(VESSEL_HORSE.get(), VesselEntity.createAttributes().build());
        event.put(AXIOM_EX.get(), AxiomEXEntity.createAttributes().build());
        // XERATHOS is the last registered type, and the last put covers it. The AXIOM_ROCKET and
        // AXIOM_BULLET projectiles before it correctly have none.
        event.put(XERATHOS.get(), XerathosEntity.createAttributes().build());
    }
}
