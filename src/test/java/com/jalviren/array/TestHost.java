package com.jalviren.array;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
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

    public static synchronized List<String> run(String... lines) {
        get();
        OUT.reset();
        for (String line : lines) launcher.run(line);
        return Arrays.asList(OUT.toString(StandardCharsets.UTF_8).split("\\R"));
    }
}
