// Stand-in for FML's ModList (host): the ids of the loaded mods, the game's own and those of the mod jars in the game folder's mods/.
package net.neoforged.fml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ModList {
    private static final Set<String> GAME = Set.of("minecraft", "neoforge", "geckolib", "brokenarray");
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]*)\"");
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new HashSet<>(GAME);

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Loads the mods of the folder as FML does at start: each jar holding META-INF/neoforge.mods.toml, under the modId of each [[mods]] entry. */
    public void load(Path mods) throws IOException {
        loaded.retainAll(GAME);
        if (!Files.isDirectory(mods)) return;
        try (Stream<Path> files = Files.list(mods)) {
            for (Path jar : files.filter(f -> f.toString().endsWith(".jar")).toList()) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry toml = zip.getEntry("META-INF/neoforge.mods.toml");
                    if (toml == null) continue;
                    boolean inMods = false;
                    for (String line : new String(zip.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                        if (line.strip().startsWith("[")) inMods = line.strip().equals("[[mods]]");
                        Matcher m = MOD_ID.matcher(line);
                        if (inMods && m.find()) loaded.add(m.group(1));
                    }
                }
            }
        }
    }
}
