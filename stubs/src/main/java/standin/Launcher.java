// Stand-in for the game's launcher (host): boots the mod as NeoForge would, runs an integrated server with one player, plays console lines and prints what the player perceives.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.serialization.MapCodec;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.Criterion;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    private static final double NEAR = 64.0;
    /** The movement input `!move` holds: forward, strafe, jump (1 or 0). */
    private final float[] movement = new float[3];
    private int jumpRidingTicks;
    /** How far entities are seen (`[entity+]`, `[entity-]`, `[death]`, `!state`): the eight chunks a server shows a player around them. */
    private static final double VIEW = 128.0;

    private final Path gameDir;
    private final PrintStream out;
    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    public final Map<String, ModContainer> containers = new LinkedHashMap<>();
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public final Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    private final Map<ResourceLocation, DimensionSpecialEffects> dimensionEffects = new HashMap<>();
    private final Map<ResourceKey<Level>, DimensionType> dimensionTypes = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, ChunkGenerator> generators = new LinkedHashMap<>();
    public final Minecraft mc = Minecraft.getInstance();
    public RegistryAccess registryAccess;
    public MinecraftServer server;
    public ServerPlayer player;
    private GameProfile profile;
    private final List<String> frame = new ArrayList<>();
    private String sky = "";
    private String held = "";
    private String anim = "";
    private String window = "";
    private final java.util.Set<EntityType<?>> rendered = new java.util.HashSet<>();
    private final java.util.Set<ResourceLocation> granted = new java.util.HashSet<>();
    private int seenMessages;
    private int seenScreens;
    private int seenPackets;
    /** Where the mouse is over a screen, in GUI coordinates. */
    private int mouseX;
    private int mouseY;
    /** The server stopped and the world saved, at the end of input or when the process was asked to end. */
    private boolean stopped;

    public Launcher(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
        mc.joinWorld = () -> run("!login");
        mc.respawn = this::respawn;
    }

    public static void main(String[] args) throws Exception {
        // The process's own standard output and error, not a console stream that the program running this one (Maven's
        // exec:java) may take back from another thread while the stop prints.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        Launcher launcher = new Launcher(Path.of(System.getProperty("standin.gameDir", ".")), System.out);
        launcher.boot();
        launcher.start();
        // Once started, the process asked to end stops the server as the end of input does, once the line being played is
        // done. Whichever comes first saves the world, to its end; the other waits for it and does nothing more. A start
        // that fails, or a process ended during the start, saves nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stopOnce));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            synchronized (launcher) {
                if (launcher.stopped) break;
                launcher.run(line.strip());
            }
        }
        launcher.stopOnce();
    }

    private synchronized void stopOnce() {
        if (stopped) return;
        stopped = true;
        stop();
    }

    // ---- boot: construct the mod, fill the registries, run the setup events ----

    public void boot() throws Exception {
        for (Class<?> c : List.of(SoundEvents.class, ParticleTypes.class, Blocks.class, Items.class, EntityType.class, MobEffects.class, Attributes.class)) {
            MethodHandles.lookup().ensureInitialized(c);
        }
        List<Class<?>> classes = modClasses();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null || !List.of(mod.dist()).contains(Dist.CLIENT)) continue;
            ModContainer container = containers.computeIfAbsent(mod.value(), id -> new ModContainer(id, modBus));
            Constructor<?> ctor = c.getDeclaredConstructors()[0];
            Object[] args = new Object[ctor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> p = ctor.getParameterTypes()[i];
                // Any parameter other than the bus or the container gets Dist.CLIENT here; FML
                // fills only the types it knows (bus, container, dist) and fails the mod on any
                // other.
                args[i] = p == IEventBus.class ? modBus : p == ModContainer.class ? container : Dist.CLIENT;
            }
            ctor.setAccessible(true);
            ctor.newInstance(args);
            log("constructed @Mod " + c.getName());
        }
        for (Class<?> c : classes) {
            // The annotation's dist list is not read, so a subscriber meant only for the dedicated
            // server is registered too; FML skips a subscriber whose dist list leaves out the
            // running side.
            if (c.isAnnotationPresent(EventBusSubscriber.class)) registerSubscriber(c);
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry.key(), registry));
        for (ModContainer container : containers.values()) {
            for (ModConfig config : container.getConfigs()) {
                // Every config, server ones included, loads from the game folder's config
                // directory at boot; NeoForge reads server configs from the world's serverconfig
                // folder when a server starts.
                Path file = gameDir.resolve("config").resolve(config.getFileName());
                if (Files.exists(file)) config.getSpec().load(file);
                else config.getSpec().save(file);
            }
        }
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        modBus.post(new RegisterSpawnPlacementsEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent(new ArrayList<>()));
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine.getRegistrations()));
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(providers));
        providers.forEach((type, provider) -> renderers.put(type, provider.create(new EntityRendererProvider.Context())));
        modBus.post(new RegisterGuiLayersEvent(guiLayers));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterDimensionSpecialEffectsEvent(dimensionEffects));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EntityJoinLevelEvent.class, e -> seen(e.getEntity(), "entity+"));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EntityLeaveLevelEvent.class, e -> seen(e.getEntity(), "entity-"));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class, e -> {
            seen(e.getEntity(), "death", e.getEntity().getName().getString() + " (" + e.getSource().getMsgId() + ")");
            if (e.getEntity() == player) mc.setScreen(new DeathScreen(null, false));
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerEvent.PlayerChangedDimensionEvent.class,
                e -> say("dimension", e.getFrom().location() + " -> " + e.getTo().location()));
        log("booted " + containers.keySet() + ": " + renderers.size() + " entity renderers, " + guiLayers.size() + " GUI layers, "
                + NetworkRegistry.getRegistrations().size() + " payloads");
    }

    /** The classes of every root that holds a mod file (META-INF/neoforge.mods.toml), as FML scans mod files. */
    private static List<Class<?>> modClasses() throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = Launcher.class.getClassLoader();
        for (URL url : java.util.Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            for (Path file : walk(url, "")) {
                String name = file.toString().replace('\\', '/');
                if (!name.endsWith(".class") || name.contains("module-info")) continue;
                String cls = name.substring(name.startsWith("/") ? 1 : 0, name.length() - 6).replace('/', '.');
                // Only classes whose name starts with com. are kept; FML scans every class of the
                // mod file for its annotations.
                if (cls.startsWith("com.")) classes.add(Class.forName(cls, false, loader));
            }
        }
        classes.sort(Comparator.comparing(Class::getName));
        return classes;
    }

    /** Files under the root of the classpath entry holding the mods file, relative to that root. */
    private static List<Path> walk(URL modsToml, String under) throws IOException {
        URI uri = URI.create(modsToml.toString().replace("META-INF/neoforge.mods.toml", under));
        Path root;
        if (uri.getScheme().equals("jar")) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(uri, Map.of());
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            }
            root = fs.getPath("/" + under);
        } else {
            root = Path.of(uri);
        }
        if (!Files.exists(root)) return List.of();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).map(root::relativize).toList();
        }
    }

    /** Registers a subscriber once, each handler on the bus its event belongs to, whatever the annotation says. */
    private void registerSubscriber(Class<?> c) {
        List<Method> mod = new ArrayList<>();
        List<Method> game = new ArrayList<>();
        for (Method m : c.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers())) continue;
            (IModBusEvent.class.isAssignableFrom(m.getParameterTypes()[0]) ? mod : game).add(m);
        }
        if (mod.isEmpty() && !game.isEmpty()) NeoForge.EVENT_BUS.register(c);
        else if (game.isEmpty() && !mod.isEmpty()) modBus.register(c);
        else {
            mod.forEach(modBus::register);
            game.forEach(NeoForge.EVENT_BUS::register);
        }
    }

    // ---- start: datapack registries, levels, the server and one player ----

    public void start() throws Exception {
        net.neoforged.fml.ModList.get().load(gameDir.resolve("mods"));
        loadData();
        server = new MinecraftServer(gameDir, "world");
        for (Map.Entry<ResourceKey<Level>, DimensionType> e : dimensionTypes.entrySet()) {
            ServerLevel level = new ServerLevel(server, e.getKey(), e.getValue(), registryAccess);
            level.setChunkGenerator(generators.get(e.getKey()), new RandomState(0L));
            server.addLevel(level);
        }
        NetworkRegistry.setRegistryAccess(registryAccess);
        NetworkRegistry.setLocalServerPlayer(() -> player);
        NetworkRegistry.setClientPlayer(() -> mc.player);
        NetworkRegistry.setClientListener(p -> say("payload", p.type().id().toString()));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        server.loadEverything();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        log("server started with " + server.levelKeys().size() + " levels");
        mc.setScreen(new TitleScreen());
        reportScreens();
        frame();
        login();
    }

    private void loadData() throws Exception {
        List<Registry<?>> registries = new ArrayList<>();
        // Of the datapack registries only damage types, dimension types and one enchantment are
        // built, from the mods' data and the built-in overworld type; the game also loads every
        // entry of its own data pack.
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        DimensionType overworld = new DimensionType(OptionalLong.empty(), true, false, -64, 384, ResourceLocation.withDefaultNamespace("overworld"));
        types.register(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld")), overworld);
        dimensionTypes.put(Level.OVERWORLD, overworld);
        dimensionTypes.put(Level.NETHER, new DimensionType(OptionalLong.of(18000L), false, true, 0, 256, ResourceLocation.withDefaultNamespace("the_nether")));
        dimensionTypes.put(Level.END, new DimensionType(OptionalLong.of(6000L), false, false, 0, 256, ResourceLocation.withDefaultNamespace("the_end")));
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        // The overworld here is a flat stack of stone, two dirt and grass with its bottom layer at
        // y 60, where the game generates noise terrain.
        generators.put(Level.OVERWORLD, new FlatLevelSource(List.of(Blocks.STONE.defaultBlockState(), dirt, dirt, grass), 60));
        for (Map.Entry<ResourceLocation, JsonObject> e : json("damage_type").entrySet()) {
            JsonObject o = e.getValue();
            damageTypes.register(ResourceKey.create(Registries.DAMAGE_TYPE, e.getKey()),
                    new DamageType(o.get("message_id").getAsString(), o.get("exhaustion").getAsFloat()));
        }
        for (Map.Entry<ResourceLocation, JsonObject> e : json("dimension_type").entrySet()) {
            JsonObject o = e.getValue();
            OptionalLong fixed = o.has("fixed_time") ? OptionalLong.of(o.get("fixed_time").getAsLong()) : OptionalLong.empty();
            types.register(ResourceKey.create(Registries.DIMENSION_TYPE, e.getKey()), new DimensionType(fixed,
                    o.get("has_skylight").getAsBoolean(), o.get("has_ceiling").getAsBoolean(), o.get("min_y").getAsInt(), o.get("height").getAsInt(),
                    ResourceLocation.parse(o.get("effects").getAsString())));
        }
        for (Map.Entry<ResourceLocation, JsonObject> e : json("dimension").entrySet()) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, e.getKey());
            DimensionType type = types.get(ResourceLocation.parse(e.getValue().get("type").getAsString()));
            dimensionTypes.put(key, type);
            generators.put(key, generator(e.getValue().getAsJsonObject("generator"), type));
        }
        // The one enchantment of the game's data pack that the mod names.
        MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        enchantments.register(Enchantments.SHARPNESS, new Enchantment());
        registries.add(damageTypes);
        registries.add(types);
        registries.add(enchantments);
        registryAccess = new RegistryAccess.ImmutableRegistryAccess(registries);
    }

    @SuppressWarnings("unchecked")
    private ChunkGenerator generator(JsonObject o, DimensionType type) {
        ResourceLocation id = ResourceLocation.parse(o.get("type").getAsString());
        if (id.equals(ResourceLocation.withDefaultNamespace("flat"))) {
            List<BlockState> layers = new ArrayList<>();
            for (JsonElement layer : o.getAsJsonObject("settings").getAsJsonArray("layers")) {
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(layer.getAsJsonObject().get("block").getAsString()));
                for (int i = 0; i < layer.getAsJsonObject().get("height").getAsInt(); i++) layers.add(block.defaultBlockState());
            }
            return new FlatLevelSource(layers, type.minY());
        }
        MapCodec<? extends ChunkGenerator> codec = (MapCodec<? extends ChunkGenerator>) BuiltInRegistries.CHUNK_GENERATOR.get(id);
        return codec.decode((Map<String, Object>) plain(o)).getOrThrow();
    }

    /** Every data/&lt;namespace&gt;/&lt;folder&gt;/*.json of the mod roots, by id. */
    private static Map<ResourceLocation, JsonObject> json(String folder) throws IOException {
        Map<ResourceLocation, JsonObject> out = new LinkedHashMap<>();
        for (URL url : java.util.Collections.list(Launcher.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            for (Path file : walk(url, "data")) {
                String name = file.toString().replace('\\', '/');
                int slash = name.indexOf('/');
                if (slash < 0 || !name.startsWith(folder + "/", slash + 1) || !name.endsWith(".json")) continue;
                String path = name.substring(slash + folder.length() + 2, name.length() - 5);
                String text = new String(Launcher.class.getClassLoader().getResourceAsStream("data/" + name).readAllBytes(), StandardCharsets.UTF_8);
                out.put(ResourceLocation.fromNamespaceAndPath(name.substring(0, slash), path), JsonParser.parseString(text).getAsJsonObject());
            }
        }
        return out;
    }

    private static Object plain(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(en -> map.put(en.getKey(), plain(en.getValue())));
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> list.add(plain(x)));
            return list;
        }
        return e.isJsonNull() ? null : e.getAsJsonPrimitive().isNumber() ? e.getAsNumber() : e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : e.getAsString();
    }

    private void loadAdvancements() throws IOException {
        for (Map.Entry<ResourceLocation, JsonObject> e : json("advancement").entrySet()) {
            Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
            e.getValue().getAsJsonObject("criteria").entrySet().forEach(c ->
                    criteria.put(c.getKey(), new Criterion<>(c.getValue().getAsJsonObject().get("trigger").getAsString(), null)));
            List<List<String>> requirements = new ArrayList<>();
            if (e.getValue().has("requirements")) {
                for (JsonElement any : e.getValue().getAsJsonArray("requirements")) {
                    List<String> names = new ArrayList<>();
                    any.getAsJsonArray().forEach(n -> names.add(n.getAsString()));
                    requirements.add(names);
                }
            } else {
                criteria.keySet().forEach(n -> requirements.add(List.of(n)));
            }
            java.util.Optional<ResourceLocation> parent = e.getValue().has("parent")
                    ? java.util.Optional.of(ResourceLocation.parse(e.getValue().get("parent").getAsString())) : java.util.Optional.empty();
            server.getAdvancements().add(new AdvancementHolder(e.getKey(), new Advancement(parent, criteria, new AdvancementRequirements(requirements))));
        }
    }

    /** Logs the player in, as an operator: new to the world at the overworld spawn, else as saved when they left; the client side follows. */
    public void login() throws IOException {
        // Advancements load at the first login here; the game loads them with the server's data
        // packs.
        if (server.getAdvancements().getAllAdvancements().isEmpty()) loadAdvancements();
        if (profile == null) profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        ServerPlayer old = player == null || player.server != server ? null : player;
        ServerLevel overworld = old == null ? server.overworld() : old.serverLevel();
        player = new ServerPlayer(server, overworld, profile);
        server.getPlayerList().op(profile);
        if (old == null && !server.getPlayerList().load(player)) {
            player.setGameMode(GameType.SURVIVAL);
            BlockPos spawn = player.blockPosition();
            player.moveTo(spawn.getX() + 0.5, overworld.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ()), spawn.getZ() + 0.5, 0, 0);
        } else if (old != null) {
            player.load(old.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
            player.getInventory().replaceWith(old.getInventory());
            player.setGameMode(old.gameMode.getGameModeForPlayer());
            player.setRespawnPosition(old.getRespawnDimension(), old.getRespawnPosition(), old.getRespawnAngle(), old.isRespawnForced(), false);
        }
        server.getPlayerList().placeNewPlayer(player);
        seenMessages = 0;
        seenPackets = 0;
        mc.setConnection(new ClientPacketListener(new Connection()));
        mc.setScreen(null);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        mc.level = null;
        syncClient();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        say("login", profile.getName() + " in " + player.level().dimension().location() + " at " + pos(player));
        report();
    }

    public void stop() {
        if (player != null && !player.hasDisconnected()) logout();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveEverything();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        log("server stopped");
    }

    private void logout() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().save(player);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        player.disconnect();
        server.getPlayerList().remove(player);
        mc.setConnection(null);
        mc.player = null;
        mc.level = null;
    }

    // ---- one game tick: server, levels, players, client, one GUI frame ----

    public void tick() {
        if (!mc.getConnection().getConnection().isConnected()) player.connection.disconnect(mc.getConnection().getConnection().getDisconnectedReason());
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer(() -> true);
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick(() -> true);
            for (ServerPlayer p : level.players()) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
                p.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
            }
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        if (player.hasDisconnected()) {
            say("kick", player.connection.getDisconnectReason() == null ? "" : player.connection.getDisconnectReason().getString());
            report();
            logout();
            mc.setScreen(new TitleScreen());
            reportScreens();
            return;
        }
        clientTick();
        frame();
        report();
    }

    private void clientTick() {
        syncClient();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        mc.runAllTasks();
        // As the game's client tick: a dead player with no screen open gets the death screen again.
        if (mc.screen == null && mc.player.isDeadOrDying()) mc.setScreen(null);
        if (mc.screen != null) mc.screen.tick();
        mc.player.input.shiftKeyDown = player.isShiftKeyDown() || mc.options.keyShift.isDown();
        mc.player.input.forwardImpulse = movement[0];
        mc.player.input.leftImpulse = movement[1];
        mc.player.input.jumping = movement[2] > 0;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(mc.player));
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(mc.player, mc.player.input));
        // The input the mod leaves reaches the server player, as the game's input packet carries it (a ridden vehicle steers by it).
        player.zza = mc.player.input.forwardImpulse;
        player.xxa = mc.player.input.leftImpulse;
        player.setJumping(mc.player.input.jumping);
        // As the game's client: a jump held on a mount that takes one is sent, once let go, as a riding jump of up to 100.
        if (player.getVehicle() instanceof PlayerRideableJumping mount && mount.canJump()) {
            if (mc.player.input.jumping) jumpRidingTicks++;
            else if (jumpRidingTicks > 0) {
                // Power grows by 10 per held tick and stays at 100 from 10 ticks on; the game's
                // client lets it fall back towards 80 when held longer, so 11 ticks give 90 and 12
                // give 86.
                int power = Math.min(jumpRidingTicks * 10, 100);
                mount.onPlayerJump(power);
                mount.handleStartJump(power);
                jumpRidingTicks = 0;
            }
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(mc.player));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        mc.getSoundManager().tick(false);
        mc.particleEngine.tick();
        KeyMapping.releaseAll();
        player.setYRot(mc.player.getYRot());
        player.setXRot(mc.player.getXRot());
        player.setYHeadRot(mc.player.getYHeadRot());
        player.setDeltaMovement(mc.player.getDeltaMovement());
    }

    /** Keeps the client's level and player in step with the server player, as the game's packets would. */
    private void syncClient() {
        ServerLevel level = player.serverLevel();
        if (mc.level == null || mc.level.dimension() != level.dimension()) {
            ClientLevel clientLevel = new ClientLevel(level.dimension(), level.dimensionType(), registryAccess);
            clientLevel.setEntitySource(level);
            clientLevel.setEffects(dimensionEffects.get(level.dimensionType().effectsLocation()));
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(clientLevel));
            mc.level = clientLevel;
            mc.player = new LocalPlayer(clientLevel, profile);
        }
        LocalPlayer local = mc.player;
        local.setPos(player.getX(), player.getY(), player.getZ());
        local.setYRot(player.getYRot());
        local.setXRot(player.getXRot());
        local.setYHeadRot(player.getYHeadRot());
        local.setDeltaMovement(player.getDeltaMovement());
        local.input.shiftKeyDown = player.isShiftKeyDown();
        local.setHealth(player.getHealth());
        local.getInventory().replaceWith(player.getInventory());
        local.getCooldowns().replaceWith(player.getCooldowns());
        mc.level.setDayTime(level.getDayTime());
        mc.level.setGameTime(level.getGameTime());
        mc.level.tick(() -> true);
    }

    private void frame() {
        GuiGraphics graphics = new GuiGraphics(mc);
        window();
        // With no world (at the title screen) only the screen is drawn.
        if (mc.player != null) {
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(mc.player.getYRot(), mc.player.getXRot()));
            sky();
            if (!NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack())).isCanceled()) heldItem();
            renderEntities();
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, DeltaTracker.ONE));
            guiLayers.values().forEach(layer -> layer.render(graphics, DeltaTracker.ONE));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ONE));
        }
        if (mc.screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(mc.screen)).isCanceled()) {
            mc.screen.render(graphics, mouseX, mouseY, 1.0F);
        }
        List<String> drawn = new ArrayList<>();
        for (GuiGraphics.Drawn d : graphics.getDrawn()) {
            if (d.kind() == GuiGraphics.Drawn.Kind.TEXT || d.kind() == GuiGraphics.Drawn.Kind.TOOLTIP) drawn.add("text " + d.text());
            else if (d.kind() == GuiGraphics.Drawn.Kind.TEXTURE) drawn.add("texture " + d.texture());
            else if (d.kind() == GuiGraphics.Drawn.Kind.BUTTON) drawn.add("button " + d.text() + " " + d.x() + " " + d.y() + " " + d.width() + " " + d.height());
            else if (d.width() >= mc.getWindow().getGuiScaledWidth() && d.height() >= mc.getWindow().getGuiScaledHeight()) drawn.add(String.format("fill %08x", d.color()));
        }
        if (!drawn.equals(frame)) drawn.stream().distinct().forEach(d -> say("gui", d));
        frame.clear();
        frame.addAll(drawn);
    }

    /**
     * The fog colour, thick fog and sky of the level's effects, where the renderer asks them; the stand-in has no lighting, so
     * brightness is full. Prints them, with the fog colour the player sees to a tenth, when they change.
     */
    private void sky() {
        DimensionSpecialEffects effects = mc.level.effects();
        Vec3 fog = effects == null ? new Vec3(0.5, 0.6, 1.0) : effects.getBrightnessDependentFogColor(new Vec3(0.5, 0.6, 1.0), 1.0F);
        ViewportEvent.ComputeFogColor color = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor((float) fog.x, (float) fog.y, (float) fog.z));
        String now = effects == null ? "" : String.format(java.util.Locale.ROOT, "%s fog %.1f %.1f %.1f foggy %b sky %s clouds %s",
                mc.level.dimensionType().effectsLocation(), color.getRed(), color.getGreen(), color.getBlue(),
                effects.isFoggyAt(mc.player.getBlockX(), mc.player.getBlockZ()), effects.skyType(), effects.getCloudHeight());
        if (!now.isEmpty() && !now.equals(sky)) say("sky", now);
        sky = now;
    }

    /** The game window's position and size, as GLFW has them, printed when they change. */
    private void window() {
        long handle = mc.getWindow().getWindow();
        int[] x = new int[1], y = new int[1], w = new int[1], h = new int[1];
        org.lwjgl.glfw.GLFW.glfwPollEvents();
        org.lwjgl.glfw.GLFW.glfwGetWindowPos(handle, x, y);
        org.lwjgl.glfw.GLFW.glfwGetWindowSize(handle, w, h);
        String now = x[0] + " " + y[0] + " " + w[0] + " " + h[0];
        if (!now.equals(window)) say("window", now);
        window = now;
    }

    /** The held item as the item renderer draws it: its registered properties read (printed when they change), its client extensions' renderer called. */
    private void heldItem() {
        ItemStack stack = mc.player.getMainHandItem();
        StringBuilder read = new StringBuilder();
        ItemProperties.getProperties(stack.getItem()).forEach((name, property) -> read.append(' ').append(name).append(' ').append(property.call(stack, mc.level, mc.player, 0)));
        String now = read.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()) + read.toString();
        if (!now.isEmpty() && !now.equals(held)) say("item", now);
        held = now;
        BlockEntityWithoutLevelRenderer renderer = IClientItemExtensions.of(stack).getCustomRenderer();
        if (renderer != null) {
            renderer.renderByItem(stack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(),
                    type -> new BufferBuilder(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR), 0xF000F0, OverlayTexture.NO_OVERLAY);
        }
        // The animations its GeckoLib controllers play, printed when they change.
        StringBuilder playing = new StringBuilder();
        if (renderer != null && stack.getItem() instanceof software.bernie.geckolib.animatable.GeoAnimatable geo) {
            geo.getAnimatableInstanceCache().getManagerForId(0L).getAnimationControllers().values().stream().filter(c -> c.getCurrentAnimation() != null)
                    .forEach(c -> playing.append(' ').append(c.getCurrentAnimation().animation().name()));
        }
        String played = playing.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()) + playing.toString();
        if (!played.isEmpty() && !played.equals(anim)) say("anim", played);
        anim = played;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntities() {
        // Every entity within 64 blocks of the player's box is drawn each frame, whatever the
        // camera faces; the game culls by the view frustum and each entity's render distance.
        for (Entity e : player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(NEAR), x -> x != player)) {
            EntityRenderer renderer = renderers.get(e.getType());
            if (renderer != null) {
                renderer.render(e, e.getYRot(), 1.0F, new PoseStack(),
                        type -> new BufferBuilder(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR), 0xF000F0);
                if (rendered.add(e.getType())) say("render", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " " + renderer.getTextureLocation(e));
            }
        }
    }

    // ---- what the player perceives ----

    private void report() {
        List<Player.ReceivedMessage> messages = player.receivedMessages;
        for (; seenMessages < messages.size(); seenMessages++) {
            Player.ReceivedMessage m = messages.get(seenMessages);
            say(m.actionBar() ? "actionbar" : "chat", m.text().getString());
        }
        List<Packet<?>> packets = player.connection.getSentPackets();
        for (; seenPackets < packets.size(); seenPackets++) {
            Packet<?> p = packets.get(seenPackets);
            if (p instanceof ClientboundSoundPacket s) say("sound", s.getSound().value().getLocation().toString());
            else if (p instanceof ClientboundPlayerInfoUpdatePacket u) u.entries().forEach(en -> say("tablist", "+ " + (en.profile() == null ? en.profileId() : en.profile().getName())));
            else if (p instanceof ClientboundPlayerInfoRemovePacket r) r.profileIds().forEach(id -> say("tablist", "- " + id));
            else if (p instanceof ClientboundBossEventPacket b) say("bossbar", (b.add() ? "+ " : "- ") + b.name().getString());
        }
        reportScreens();
        for (ServerLevel level : server.getAllLevels()) {
            for (Level.PlayedSound s : level.sounds) {
                // Sounds reach the player within 64 blocks here, whatever their volume; the game
                // sends a sound within 16 blocks, or 16 times its volume when that is above 1.
                if (level == player.level() && player.distanceToSqr(s.x(), s.y(), s.z()) < NEAR * NEAR) say("sound", s.sound().getLocation().toString());
            }
            for (Level.SentParticles p : level.particles) {
                if (mc.level != null && mc.level.dimension().equals(level.dimension()) && player.distanceToSqr(p.x(), p.y(), p.z()) < 32 * 32) showParticles(p);
            }
            level.sounds.clear();
            level.particles.clear();
            level.explosions.clear();
        }
        for (SoundInstance s : mc.getSoundManager().getPlayedSounds()) say("sound", s.getLocation().toString());
        mc.getSoundManager().clearPlayedSounds();
        mc.particleEngine.getMade().stream().distinct().forEach(t -> say("particle", BuiltInRegistries.PARTICLE_TYPE.getKey(t).toString()));
        mc.particleEngine.getMade().clear();
        for (AdvancementHolder a : server.getAdvancements().getAllAdvancements()) {
            if (!player.getAdvancements().getOrStartProgress(a).isDone()) granted.remove(a.id());
            else if (granted.add(a.id())) say("advancement", a.id().toString());
        }
    }

    private void reportScreens() {
        List<net.minecraft.client.gui.screens.Screen> screens = mc.getOpenedScreens();
        for (; seenScreens < screens.size(); seenScreens++) {
            say("screen", screens.get(seenScreens).getClass().getSimpleName());
            if (!(screens.get(seenScreens) instanceof CreativeModeInventoryScreen)) continue;
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                say("creative", tab.getDisplayName().getString() + ": " + String.join(" ",
                        tab.getDisplayItems().stream().map(i -> BuiltInRegistries.ITEM.getKey(i.getItem()).toString()).toList()));
            }
        }
    }

    /** The particles a server sends reach the client as the game's particle packet would: one moving particle for count 0, else count spread ones. */
    private void showParticles(Level.SentParticles p) {
        if (p.count() == 0) {
            mc.level.addParticle(p.particle(), p.x(), p.y(), p.z(), p.xDist() * p.speed(), p.yDist() * p.speed(), p.zDist() * p.speed());
            return;
        }
        java.util.Random random = new java.util.Random();
        for (int i = 0; i < p.count(); i++) {
            mc.level.addParticle(p.particle(), p.x() + random.nextGaussian() * p.xDist(), p.y() + random.nextGaussian() * p.yDist(),
                    p.z() + random.nextGaussian() * p.zDist(), random.nextGaussian() * p.speed(), random.nextGaussian() * p.speed(), random.nextGaussian() * p.speed());
        }
    }

    private void seen(Entity e, String what) {
        seen(e, what, BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " at " + pos(e));
    }

    private void seen(Entity e, String what, String text) {
        if (player != null && e != player && e.level() == player.level() && e.distanceToSqr(player) < VIEW * VIEW) say(what, text);
        else if (e == player && what.equals("death")) say(what, text);
    }

    private void say(String what, String text) {
        out.println("[" + what + "] " + text);
    }

    private void log(String text) {
        out.println("[host] " + text);
    }

    private static String pos(Entity e) {
        return String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", e.getX(), e.getY(), e.getZ());
    }

    // ---- console lines ----

    public void run(String line) {
        try {
            if (player == null || player.hasDisconnected()) {
                if (line.equals("!login")) login();
                else if (mc.screen != null && line.matches("!(click|key) .*")) command(line.split("\\s+"));
                else log("not connected; !login reconnects");
                titleFrame();
                return;
            }
            String[] a = line.split("\\s+");
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(source(), line);
            } else if (line.startsWith("!")) {
                command(a);
            } else {
                if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(player, line)).isCanceled()) {
                    server.getPlayerList().broadcastSystemMessage(Component.literal("<" + profile.getName() + "> " + line), false);
                }
            }
            report();
            titleFrame();
        } catch (Exception e) {
            log("error: " + e);
        }
    }

    /** While disconnected at the title screen, a GUI frame after each console line. */
    private void titleFrame() {
        if (player.hasDisconnected() && mc.screen instanceof TitleScreen) frame();
    }

    private CommandSourceStack source() {
        return new CommandSourceStack(server, player.serverLevel(), player.position(), player, server.getProfilePermissions(profile), profile.getName(), player.getName());
    }

    private void command(String[] a) throws Exception {
        ServerLevel level = player.serverLevel();
        // A dead player's input goes to the death screen, not the world.
        if (player.isDeadOrDying() && a[0].matches("!(attack|use|useon|place|break)")) {
            log("the player is dead; " + a[0] + " does nothing");
            return;
        }
        switch (a[0]) {
            case "!tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n && !player.hasDisconnected(); i++) tick();
            }
            case "!summon" -> {
                EntityType<?> type = entry(BuiltInRegistries.ENTITY_TYPE, a[1]);
                if (type == null) return;
                Entity e = type.create(level);
                Vec3 at = a.length > 4 ? new Vec3(d(a[2]), d(a[3]), d(a[4])) : player.position();
                e.moveTo(at.x, at.y, at.z, 0, 0);
                if (e instanceof Mob mob && !NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, MobSpawnType.COMMAND)).isSpawnCancelled()) {
                    // This difficulty has no inhabited time and no moon brightness; the game's
                    // summon command takes the level's current difficulty at the spawn position.
                    mob.finalizeSpawn(level, new DifficultyInstance(level.getDifficulty(), level.getDayTime(), 0L, 0.0F), MobSpawnType.COMMAND, null);
                }
                level.addFreshEntity(e);
            }
            case "!give" -> {
                Item item = entry(BuiltInRegistries.ITEM, a[1]);
                if (item == null) return;
                ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
            case "!tp" -> {
                ServerLevel to = a.length > 4 ? server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(a[1]))) : level;
                int i = a.length > 4 ? 2 : 1;
                if (to == null) throw new IllegalArgumentException("no dimension " + a[1]);
                if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(player)).isCanceled()) return;
                player.teleportTo(to, d(a[i]), d(a[i + 1]), d(a[i + 2]), player.getYRot(), player.getXRot());
            }
            case "!time" -> level.setDayTime(Long.parseLong(a[1]));
            case "!look" -> {
                Vec3 to = new Vec3(d(a[1]), d(a[2]), d(a[3])).subtract(player.getEyePosition());
                player.setYRot((float) (Math.toDegrees(Math.atan2(to.z, to.x)) - 90.0));
                player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
                player.setYHeadRot(player.getYRot());
                syncClient();
            }
            case "!use" -> use();
            case "!useon" -> useOn(BlockPos.containing(d(a[1]), d(a[2]), d(a[3])));
            case "!attack" -> {
                Entity target = a.length > 1 ? level.getEntity(Integer.parseInt(a[1])) : lookedAt();
                if (target != null) {
                    player.attack(target);
                    player.swing(InteractionHand.MAIN_HAND);
                }
            }
            case "!place" -> {
                BlockPos pos = BlockPos.containing(d(a[2]), d(a[3]), d(a[4]));
                Block block = Blocks.vanillaById().get(ResourceLocation.parse(a[1]).toString());
                if (block == null && (block = entry(BuiltInRegistries.BLOCK, a[1])) == null) return;
                BlockState old = level.getBlockState(pos);
                level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, player)).isCanceled()) level.setBlock(pos, old, Block.UPDATE_ALL);
            }
            case "!break" -> {
                BlockPos pos = BlockPos.containing(d(a[1]), d(a[2]), d(a[3]));
                BlockState state = level.getBlockState(pos);
                // In survival a block of negative hardness (bedrock and the like) can't be broken.
                if (!player.isCreative() && state.getDestroySpeed(level, pos) < 0) return;
                if (!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos)).isCanceled()) {
                    state.getBlock().playerWillDestroy(level, pos, state, player);
                    level.removeBlock(pos, false);
                    // playerDestroy, which drops the block's loot, runs in creative too; the
                    // game's server skips it for a creative player.
                    state.getBlock().playerDestroy(level, player, pos, state, null, player.getMainHandItem());
                }
            }
            case "!key" -> key(a[1]);
            case "!select" -> player.getInventory().selected = Integer.parseInt(a[1]);
            case "!sneak" -> {
                player.setShiftKeyDown(a[1].equals("on"));
                player.setPose(player.isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
            }
            case "!click" -> {
                int i = a.length > 2 && a[2].matches("down|up") ? 3 : 2;
                if (a.length > i + 1) {
                    mouseX = Integer.parseInt(a[i]);
                    mouseY = Integer.parseInt(a[i + 1]);
                }
                click(a[1].equals("right") ? 1 : 0, i == 2 || a[2].equals("down"), i == 2 || a[2].equals("up"));
            }
            case "!respawn" -> {
                // The death screen's Respawn button, clicked at its middle as the player would.
                if (!(mc.screen instanceof DeathScreen death)) {
                    log("no death screen open; !respawn presses its Respawn button");
                    return;
                }
                net.minecraft.client.gui.components.AbstractWidget button = (net.minecraft.client.gui.components.AbstractWidget) death.children().get(0);
                mouseX = button.getX() + button.getWidth() / 2;
                mouseY = button.getY() + button.getHeight() / 2;
                click(0, true, true);
            }
            case "!state" -> state();
            case "!config" -> {
                ModContainer container = containers.get(a[1]);
                IConfigScreenFactory factory = container == null ? null : container.getExtensionPoint(IConfigScreenFactory.class);
                if (factory == null) log("no config screen for " + a[1]);
                else mc.setScreen(factory.createScreen(container, mc.screen));
            }
            case "!gamemode" -> player.setGameMode(GameType.valueOf(a[1].toUpperCase(java.util.Locale.ROOT)));
            case "!move" -> {
                movement[0] = Float.parseFloat(a[1]);
                movement[1] = Float.parseFloat(a[2]);
                movement[2] = a.length > 3 ? 1 : 0;
            }
            case "!op" -> {
                if (a[1].equals("on")) server.getPlayerList().op(profile);
                else if (a[1].equals("off")) server.getPlayerList().deop(profile);
                else log("!op takes on or off, not " + a[1]);
            }
            case "!effect" -> {
                MobEffect effect = entry(BuiltInRegistries.MOB_EFFECT, a[1]);
                if (effect == null) return;
                player.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect), Integer.parseInt(a[2]) * 20, a.length > 3 ? Integer.parseInt(a[3]) : 0));
            }
            default -> log("unknown line " + a[0]);
        }
    }

    /** The registry's entry for a name, a bare one meaning minecraft:, or null after saying there is none. */
    private <T> T entry(Registry<T> registry, String name) {
        ResourceLocation id = ResourceLocation.parse(name);
        if (registry.containsKey(id)) return registry.get(id);
        log("no " + registry.key().location().getPath() + " " + id);
        return null;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private void use() {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        // Only the mob's own interact is tried; the game's Player.interactOn then offers the held
        // item's interactLivingEntity before any item use.
        if (lookedAt() instanceof Mob mob && mob.interact(player, hand).consumesAction()) return;
        if (player.getCooldowns().isOnCooldown(player.getItemInHand(hand).getItem())) return;
        // The client's use runs with no RightClickItem event of its own and even when the server's
        // event is cancelled; the game's client posts that event for its player and skips the use
        // when it is cancelled.
        mc.player.getItemInHand(hand).getItem().use(mc.level, mc.player, hand);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand)).isCanceled()) return;
        ItemStack stack = player.getItemInHand(hand);
        InteractionResultHolder<ItemStack> result = stack.getItem().use(player.level(), player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
    }

    private void useOn(BlockPos pos) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ServerLevel level = player.serverLevel();
        // The hit is always the block's centre on its top face, no RightClickBlock event is
        // posted, and sneaking does not skip the block's own use; the game's server posts that
        // event and, for a sneaking player holding an item, goes straight to the item.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        BlockState state = level.getBlockState(pos);
        ItemStack stack = player.getItemInHand(hand);
        ItemInteractionResult r = state.useItemOn(stack, level, player, hand, hit);
        if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && !state.useWithoutItem(level, player, hit).consumesAction()) {
            stack.getItem().useOn(new UseOnContext(player, hand, hit));
        } else if (r == ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION) {
            stack.getItem().useOn(new UseOnContext(player, hand, hit));
        }
    }

    private Entity lookedAt() {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE)));
        Entity best = null;
        // Blocks between the eye and an entity do not hide it here; the game's pick limits the
        // entity search to the first block the look hits.
        for (Entity e : player.level().getEntitiesOfClass(Entity.class, new AABB(eye, end).inflate(1.0), x -> x != player && x.isAlive())) {
            if (e.getBoundingBox().clip(eye, end).isPresent() && (best == null || e.distanceToSqr(player) < best.distanceToSqr(player))) best = e;
        }
        return best;
    }

    private void key(String name) {
        KeyMapping mapping = KeyMapping.get(name);
        if (mapping == null && !name.matches("\\d+")) {
            log("no key " + name);
            return;
        }
        int code = mapping != null ? mapping.getKeyCode() : Integer.parseInt(name);
        if (mc.screen != null) mc.screen.keyPressed(code, 0, 0);
        else if (code == 256) mc.setScreen(new PauseScreen());
        else if (mapping != null) KeyMapping.press(name);
        else KeyMapping.all().values().stream().filter(m -> m.matches(code, 0)).forEach(m -> KeyMapping.press(m.getName()));
        if (mc.screen == null && mc.options.keyInventory.consumeClick()) {
            mc.setScreen(player.isCreative() ? new CreativeModeInventoryScreen() : new InventoryScreen());
        }
        while (mc.options.keyTogglePerspective.consumeClick()) mc.options.setCameraType(mc.options.getCameraType().cycle());
        NeoForge.EVENT_BUS.post(new InputEvent.Key(code, 1));
    }

    private void click(int button, boolean press, boolean release) {
        if (mc.screen != null) {
            if (press && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(mc.screen)).isCanceled()) mc.screen.mouseClicked(mouseX, mouseY, button);
            if (release && mc.screen != null) mc.screen.mouseReleased(mouseX, mouseY, button);
            return;
        }
        if (press && !NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 1)).isCanceled()) {
            if (button == 1) use();
            else {
                Entity target = lookedAt();
                if (target != null) player.attack(target);
                player.swing(InteractionHand.MAIN_HAND);
            }
        }
        if (release) NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 0));
    }

    /** Respawn as the game does it: a new player object at the overworld spawn, with the inventory copied only under keepInventory or when the old one is still alive. */
    private void respawn() {
        ServerPlayer old = player;
        boolean wasDeath = old.isDeadOrDying();
        ServerLevel overworld = server.overworld();
        server.getPlayerList().remove(old);
        player = new ServerPlayer(server, overworld, profile);
        player.setGameMode(old.gameMode.getGameModeForPlayer());
        if (!wasDeath || overworld.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            player.getInventory().replaceWith(old.getInventory());
        }
        if (old.getPersistentData().contains("PlayerPersisted")) {
            player.getPersistentData().put("PlayerPersisted", old.getPersistentData().getCompound("PlayerPersisted"));
        }
        server.getPlayerList().placeNewPlayer(player);
        seenMessages = 0;
        seenPackets = 0;
        // The client drops its dead player and has the new one before the payloads of the respawn handlers reach it, as the
        // respawn packet comes first.
        mc.level = null;
        mc.player = null;
        syncClient();
        if (mc.screen instanceof DeathScreen) mc.setScreen(null);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, wasDeath));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone());
        say("respawn", "in " + player.level().dimension().location() + " at " + pos(player));
    }

    private void state() {
        StringBuilder b = new StringBuilder(player.level().dimension().location() + " at " + pos(player) + " health " + player.getHealth()
                + " mode " + player.gameMode.getGameModeForPlayer().getName());
        for (MobEffectInstance e : player.getActiveEffects()) b.append(" effect ").append(e.getEffect().unwrapKey().map(k -> k.location().toString()).orElse("?"));
        say("state", b.toString());
        say("state", String.format(java.util.Locale.ROOT, "day %d camera %s yaw %.1f pitch %.1f input forward %.1f left %.1f jumping %b sneaking %b",
                player.level().getDayTime(), mc.options.getCameraType(), player.getYRot(), player.getXRot(), mc.player.input.forwardImpulse,
                mc.player.input.leftImpulse, mc.player.input.jumping, mc.player.input.shiftKeyDown));
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.isEmpty()) say("state", "slot " + i + ": " + s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem()));
        }
        for (Entity e : player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(VIEW), x -> x != player)) {
            say("state", "entity " + e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " at " + pos(e)
                    + (e instanceof LivingEntity living ? " health " + living.getHealth() : "") + String.format(java.util.Locale.ROOT, " yaw %.1f", e.getYRot()));
        }
    }
}
