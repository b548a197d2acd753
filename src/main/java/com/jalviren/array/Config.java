/*
 * Declares the mod's common config. One shared builder is chained through each field's comment and
 * define call, and the finished spec is built from it last. Other code reads settings through the
 * public static value fields, while the package-private SPEC is registered by the main mod class.
 * Each define sets the key written to the config file and its default, and the spawn-rate
 * multiplier also gets an allowed range.
 */
package com.jalviren.array;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    /**
     * Mutable builder shared by every define call below; it is only used while this class
     * initializes.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLE_CUSTOM_MENU = BUILDER
            .comment("Enable custom menu art and layout",
                     "When false, uses the normal Minecraft title screen.",
                     "Default: true")
            .define("enableCustomMenu", true);

    /**
     * Default 1.0, bounds 0.1 to 10.0; for example, 2.5 is accepted, but 0 falls outside the range
     * and is not kept as written.
     */
    public static final ModConfigSpec.DoubleValue SPAWN_RATE_MULTIPLIER = BUILDER
            .comment("Spawnrate for void entities")
            .defineInRange("spawnRateMultiplier", 1.0, 0.1, 10.0);

    public static final ModConfigSpec.BooleanValue DISABLE_ALL_SPAWNING = BUILDER
            .comment("Toggles void entities from spawning",
                     "/summon still works.",
                     "Default: false")
            .define("disableAllSpawning", false);

    public static final ModConfigSpec.BooleanValue ENABLE_KICKING = BUILDER
            .comment("Toggles kicking",
                     "Default: true")
            .define("enableKicking", true);

    public static final ModConfigSpec.BooleanValue ENABLE_BANNING = BUILDER
            .comment("Toggles banning",
                     "Default: true")
            .define("enableBanning", true);

    public static final ModConfigSpec.BooleanValue ENABLE_BLOCK_BREAKING = BUILDER
            .comment("Toggles entity block breaking",
                     "When false, entities will not break any blocks.",
                     "Default: true")
            .define("enableBlockBreaking", true);

    public static final ModConfigSpec.BooleanValue ENABLE_SCREEN_FLASHES = BUILDER
            .comment("Toggles screen flash effects",
                     "When false, all screen flash effects are disabled.",
                     "Recommended to disable for photosensitive players.",
                     "Default: true")
            .define("enableScreenFlashes", true);

    public static final ModConfigSpec.BooleanValue ENABLE_HARDMODE = BUILDER
            .comment("Enables HARDMODE",
                     "Makes the chases x2 longer, smarter entities, more health, more spawnrate and events",
                     "[NOT RECOMMENDED FOR FIRST GAMEPLAY]",
                     "Default: false")
            .define("enableHardmode", false);

    public static final ModConfigSpec.BooleanValue ENABLE_SCREEN_SHAKING = BUILDER
            .comment("Enables window resizing/shaking effects.",
                     "Only active during HARDMODE.",
                     "Default: true")
            .define("enableScreenShaking", true);

    /**
     * Unlike the other entries, its description does not state the default, which is false.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_TENEBRIS_EASTER_EGG = BUILDER
            .comment("OP Rooted King",
                     "Funny tall boi")
            .define("enableTenebrisEasterEgg", false);

    /**
     * Must stay below every define: static fields initialize top to bottom, so a value declared
     * after this line would not be part of the built spec.
     */
    static final ModConfigSpec SPEC = BUILDER.build();
}
