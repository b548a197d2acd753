/*
 * Checks, on a booted host from TestHost.get(), that mod registration finished. One test uses
 * reflection to confirm that every static DeferredHolder field in the listed registry classes is
 * bound. It also scans the compiled classes for record payload types and matches them against the
 * network registrations, and checks that the brokenarray command exists. The other test confirms
 * that the seven mod dimensions load as levels and that each damage-type key resolves in the
 * registry.
 */
package com.jalviren.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalviren.array.block.ModBlocks;
import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.item.ModCreativeTab;
import com.jalviren.array.item.ModItems;
import com.jalviren.array.item.armor.ModArmorMaterials;
import com.jalviren.array.lorebook.LoreBookMod;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.particle.ModParticles;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.AlgorithmChunkGeneratorType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.Test;
import standin.Launcher;

class BootTest {

    @Test
    void bootBindsEveryHolderRegistersEveryPayloadAndTheCommand() throws Exception {
        // TestHost.get() supplies the booted host; the assertions only make sense after
        // registration has run.
        Launcher host = TestHost.get();
        int holders = 0;
        for (Class<?> c : List.of(ModEntities.class, ModItems.class, ModBlocks.class, ModSounds.class, ModParticles.class,
                ModArmorMaterials.class, LoreBookMod.class, AlgorithmChunkGeneratorType.class, ModCreativeTab.class)) {
            for (Field f : c.getDeclaredFields()) {
                // Compares against DeferredHolder exactly, so fields declared with a subclass type
                // are not checked or counted.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == DeferredHolder.class) {
                    f.setAccessible(true);
                    // The failure message names the class and field, for example
                    // ModItems.SOME_ITEM, so an unbound entry can be found directly.
                    assertTrue(((DeferredHolder<?, ?>) f.get(null)).isBound(), c.getSimpleName() + "." + f.getName());
                    holders++;
                }
            }
        }
        // A lower bound on the count, so a scan that matches almost nothing fails instead of
        // passing with no checks.
        assertTrue(holders > 300, "holders found: " + holders);

        List<String> payloads = new ArrayList<>();
        // Finds the compiled classes root from ModNetwork's code source, then descends into the
        // mod's package tree.
        Path network = Path.of(ModNetwork.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("com/jalviren/array");
        try (Stream<Path> files = Files.walk(network)) {
            for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                // Three getParent calls climb back above com/jalviren/array to the classes root,
                // so a file such as com/jalviren/array/network/X.class becomes the class name
                // com.jalviren.array.network.X.
                String name = network.getParent().getParent().getParent().relativize(p).toString().replace('/', '.').replace(".class", "");
                Class<?> c = Class.forName(name);
                // Only records that implement CustomPacketPayload count; each must expose a public
                // static TYPE field, or getField throws and the test fails.
                if (CustomPacketPayload.class.isAssignableFrom(c) && c.isRecord()) {
                    payloads.add(((CustomPacketPayload.Type<?>) c.getField("TYPE").get(null)).id().toString());
                }
            }
        }
        // Equal sizes plus containment below mean that every payload record found is registered
        // and nothing else is.
        assertEquals(payloads.size(), NetworkRegistry.getRegistrations().size());
        assertTrue(NetworkRegistry.getRegistrations().keySet().containsAll(payloads), payloads.toString());

        // The root command node must have a brokenarray child, which shows the mod's command was
        // registered.
        assertNotNull(host.server.getCommands().getDispatcher().getRoot().getChild("brokenarray"));
    }

    @Test
    void everyModDimensionIsALevelAndEveryDamageTypeResolves() throws Exception {
        Launcher host = TestHost.get();
        // The seven brokenarray dimension ids each have to map to a loaded ServerLevel; the
        // failure message names the missing one.
        for (String dim : List.of("the_array", "algorithm", "unknown", "fortification", "obsolete", "the_void", "the_finale")) {
            assertNotNull(host.server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("brokenarray", dim))), dim);
        }
        var damageTypes = host.registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
        // Every static ResourceKey field in ModDamageTypes is looked up by location, so a key with
        // no matching data entry fails by name.
        for (Field f : ModDamageTypes.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == ResourceKey.class) {
                @SuppressWarnings("unchecked")
                ResourceKey<DamageType> key = (ResourceKey<DamageType>) f.get(null);
                assertNotNull(damageTypes.get(key.location()), key.toString());
            }
        }
        // The vanilla Nether and End must also be loaded alongside the mod's dimensions.
        assertTrue(host.server.getLevel(Level.NETHER) != null && host.server.getLevel(Level.END) != null);
    }
}
