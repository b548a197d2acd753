package com.jalviren.array;

import com.jalviren.array.events.ModEvents;
import com.jalviren.array.events.RandomEventTicker;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.ModConfigSpec;
import standin.Launcher;

/**
 * One booted stand-in host per test JVM, since the game's registries fill only once. Lines run
 * as from the launcher's console; each run returns the lines the player perceived meanwhile.
 */
public final class TestHost {
    private static Launcher launcher;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    private TestHost() {}

    public static synchronized Launcher get() {
        if (launcher == null) {
            try {
                launcher = new Launcher(Files.createTempDirectory("brokenarray-host"),
                        new PrintStream(OUT, true, StandardCharsets.UTF_8));
                launcher.boot();
                launcher.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return launcher;
    }

    /**
     * The booted host with the config at its defaults, a newly respawned player (so no effect or
     * attribute change is left over) connected at the overworld spawn in the morning with an
     * empty inventory, and no other entity in any level. The random scare ticker and the spawn
     * director's checks start their counts again, so no random event (5 minutes away at the least)
     * falls inside a test, nor a natural spawn in the overworld (a minute away at the least) inside
     * a short one.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Launcher fresh() {
        get();
        try {
            Field tick = RandomEventTicker.class.getDeclaredField("eventTick");
            tick.setAccessible(true);
            tick.setInt(null, 0);
            for (Field counter : ModEvents.class.getDeclaredFields()) {
                if (!counter.getName().endsWith("TickCounter")) continue;
                counter.setAccessible(true);
                counter.setInt(null, 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (ModConfigSpec.ConfigValue<?> value : Config.SPEC.getValues()) {
            ((ModConfigSpec.ConfigValue<Object>) value).set(value.getDefault());
        }
        if (launcher.player.hasDisconnected()) launcher.run("!login");
        launcher.mc.respawn.run(); // the server's respawn, dead or not, without the death screen's button
        RandomEventTicker.clearFakeHealthAndGetReal(launcher.player);
        for (ServerLevel level : launcher.server.getAllLevels()) {
            List<Entity> entities = new ArrayList<>();
            level.getEntities().getAll().forEach(entities::add);
            entities.stream().filter(e -> !(e instanceof Player)).forEach(Entity::discard);
        }
        for (int i = 0; i < launcher.player.getInventory().getContainerSize(); i++) {
            launcher.player.getInventory().setItem(i, ItemStack.EMPTY);
        }
        launcher.player.getInventory().selected = 0;
        launcher.player.removeAllEffects();
        launcher.player.setHealth(launcher.player.getMaxHealth());
        run("!tp minecraft:overworld 0.5 64 0.5", "!time 1000", "!gamemode survival", "!op on", "!move 0 0", "!tick 1");
        return launcher;
    }

    /** fresh() with the mod's natural spawns off, so none cuts into the job under test. */
    public static Launcher quiet() {
        Launcher host = fresh();
        Config.DISABLE_ALL_SPAWNING.set(true);
        return host;
    }

    /**
     * Stops the server, which saves the world, and starts a new one in the same JVM (the
     * registries stay filled), which reads the world back; the lines printed meanwhile.
     */
    public static synchronized List<String> restart() {
        return restart(false);
    }

    /** restart(), on a new world when asked: the saved one is deleted between the stop and the start. */
    public static synchronized List<String> restart(boolean newWorld) {
        get();
        OUT.reset();
        launcher.stop();
        try {
            if (newWorld) {
                try (var files = Files.walk(launcher.server.getWorldPath(LevelResource.ROOT))) {
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
            launcher.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Arrays.asList(OUT.toString(StandardCharsets.UTF_8).split("\\R"));
    }

    /** Ticks one at a time until a printed line matches, at most max ticks; every line printed meanwhile. */
    public static List<String> tickUntil(int max, Predicate<String> line) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < max && out.stream().noneMatch(line); i++) out.addAll(run("!tick 1"));
        return out;
    }

    public static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    public static synchronized List<String> run(String... lines) {
        get();
        OUT.reset();
        for (String line : lines) launcher.run(line);
        return Arrays.asList(OUT.toString(StandardCharsets.UTF_8).split("\\R"));
    }
}
