/*
 * Reacts to server chat messages. A player in the brokenarray:unknown dimension has their raw text
 * handed to the nearest listening ExecVoidUnknownEntity. Everywhere else the lowercased, trimmed
 * message is checked in a fixed order: slur words, then anti-Hazel phrases, then rude words, then
 * exact keywords. The first match stops the scan and stores one PendingAction under the player's
 * UUID in the shared PENDING_ACTIONS map. The public helpers broadcast a <Null> line or place an
 * Atlas or Vexorath near the player.
 */
package com.jalviren.array.events;

import com.jalviren.array.entity.AtlasEntity;
import com.jalviren.array.entity.ExecVoidUnknownEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.VexorathEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

public class ModChatListener {

    /**
     * Compared with the full dimension key of the player's level, so only an exact
     * namespace-and-path match counts.
     */
    private static final ResourceLocation UNKNOWN_DIM_LOC = ResourceLocation.fromNamespaceAndPath("brokenarray", "unknown");

    private static boolean isInUnknownDimension(ServerPlayer player) {
        return player.level().dimension().location().equals(UNKNOWN_DIM_LOC);
    }

    /**
     * Both bounds are inclusive: scheduleReply draws a delay from 120 to 140 ticks.
     */
    private static final int REPLY_DELAY_MIN = 120;
    private static final int REPLY_DELAY_MAX = 140;
    /**
     * A fixed wait for an Atlas aggro, with no random spread.
     */
    private static final int AGGRO_DELAY_TICKS = 200;
    private static final int VEXORATH_AGGRO_DELAY_TICKS = 300; // 15 seconds before Vexorath retaliates
    /**
     * Radius of the circle on which spawnAtlasAggro places Atlas, in blocks from the player.
     */
    private static final double AGGRO_SPAWN_DIST = 20.0;
    /**
     * Vexorath uses a wider 35-block circle, and only at spots that pass the footing checks.
     */
    private static final double VEXORATH_SPAWN_DIST = 35.0;

    // ── Keyword replies from <Null> ────────────────────────────────────────────
    private static final Map<String, String> KEYWORD_REPLIES = new HashMap<>();

    static {
        // Keys are matched against the whole message, not as substrings, so "atlas" triggers a
        // reply but "hi atlas" does not. A null value still schedules a reply, and sendNullMessage
        // then sends only the bare "<Null>" tag.
        KEYWORD_REPLIES.put("convex", "The curious crescent");
        KEYWORD_REPLIES.put("hazel", "...");
        KEYWORD_REPLIES.put("jacob", "Heartbroken");
        KEYWORD_REPLIES.put("atlas", "Stars below");
        KEYWORD_REPLIES.put("pack", "Abandoned");
        KEYWORD_REPLIES.put("ansky", "Hidden memories");
        KEYWORD_REPLIES.put("broadcast", "net.minecraft.protocol.game");
        KEYWORD_REPLIES.put("vexorath", null);
        KEYWORD_REPLIES.put("frequency", "Deafening screams");
        KEYWORD_REPLIES.put("array", "How it started");
        KEYWORD_REPLIES.put("axiom", "The unsolved algebra");
        KEYWORD_REPLIES.put("kernel", "Network");
        // Several spellings give the same reply; because matching is exact, each spelling has to
        // be listed.
        KEYWORD_REPLIES.put("0b0", "0");
        KEYWORD_REPLIES.put("000", "0");
        KEYWORD_REPLIES.put("zerobzero", "0");
        KEYWORD_REPLIES.put("zerob0", "0");
        KEYWORD_REPLIES.put("0bzero", "0");
        KEYWORD_REPLIES.put("static", "Deafening");
        KEYWORD_REPLIES.put("ossus", "Structure");
        KEYWORD_REPLIES.put("exec_void", null);
        // The spaced form can match because trim only strips the ends of the message, not inner
        // spaces.
        KEYWORD_REPLIES.put("exec void", null);
        KEYWORD_REPLIES.put("execvoid", null);
        KEYWORD_REPLIES.put("exec", null);
        KEYWORD_REPLIES.put("stellan", "Deity");
        KEYWORD_REPLIES.put("xerathos", "How do you know that name?");
    }

    // ── Rude words → Atlas aggro ───────────────────────────────────────────────
    private static final String[] AGGRO_WORDS = {
            "kill yourself",
            "pussy",
            "retard",
            "hazel is a bitch",
            "hazel is a whore",
            "hazel is a slut",
    };

    // ── Anti-Hazel phrases → Atlas aggro ──────────────────────────────────────
    private static final String[] HAZEL_AGGRO_PHRASES = {
            // direct hostility
            "fuck hazel", "hazel sucks", "hazel is ugly", "hazel is stupid",
            "hazel is dumb", "hazel is trash", "hazel is garbage", "hazel is worthless",
            "hazel is useless", "hazel is annoying", "hazel is pathetic", "hazel is disgusting",
            "hazel is horrible", "hazel is terrible", "hazel is awful", "hazel is the worst",
            "hazel is weak", "hazel is lame", "hazel is cringe", "hazel is mid",
            "hazel is dead", "hazel should die", "hazel deserves to die",
            // wishing things on her
            "kill hazel", "murder hazel", "i hope hazel dies", "hazel needs to die",
            "hazel can die", "hazel will die", "death to hazel",
            // general disrespect
            "i hate hazel", "hate hazel", "hazel is hated",
            "nobody likes hazel", "no one likes hazel", "everyone hates hazel",
            "screw hazel", "damn hazel", "shit hazel", "hazel is shit",
            "hazel is ass", "hazel is crap", "hazel is a joke",
            // slurs / nasty labels
            "hazel is a loser", "hazel is a fool", "hazel is an idiot",
            "hazel is a moron", "hazel is a clown", "hazel is a freak",
            "hazel is a creep", "hazel is a rat", "hazel is a pig", "hazel is a dog",
            "hazel is fake", "hazel is toxic", "retard hazel", "idiot hazel",
            "stupid hazel", "dumb hazel", "ugly hazel",
            // dismissives
            "hazel doesn't matter", "hazel is nothing", "hazel is nobody",
            "hazel is irrelevant", "hazel is forgotten", "forget hazel",
            "who cares about hazel", "hazel is a waste",
    };

    // Slur triggers Vexorath retaliation ONLY — does NOT schedule an Atlas aggro
    private static final String[] VEXORATH_AGGRO_WORDS = {
            "nigga", "nigger"
    };

    // ── Tracking ──────────────────────────────────────────────────────────────
    public enum ActionType { REPLY, ATLAS_AGGRO, VEXORATH_AGGRO }

    /**
     * One scheduled chat reaction. delayTicks is fixed at construction, while ticksWaited starts
     * at 0 and is public and mutable so it can be counted up. reply is null for both aggro kinds.
     */
    public static class PendingAction {
        public final int delayTicks;
        public final String reply;
        public final ActionType type;
        public int ticksWaited = 0;
        /**
         * Only the one-argument constructor sets this to true; the other two leave it false,
         * including for VEXORATH_AGGRO.
         */
        public boolean spawnAggro;

        public PendingAction(int delay, String reply) {
            this.delayTicks = delay; this.reply = reply;
            this.type = ActionType.REPLY;
        }

        /**
         * Used for VEXORATH_AGGRO; spawnAggro keeps its default false.
         */
        public PendingAction(int delay, ActionType type) {
            this.delayTicks = delay; this.reply = null;
            this.type = type;
        }

        // Convenience constructor for Atlas aggro
        public PendingAction(int delay) {
            // Same result as the two-argument form with ATLAS_AGGRO, but it also sets spawnAggro.
            this.delayTicks = delay; this.reply = null;
            this.type = ActionType.ATLAS_AGGRO;
            this.spawnAggro = true;
        }
    }

    /**
     * Holds at most one action per player, because every schedule method uses put. A newer trigger
     * overwrites one still waiting; for example, an exact keyword sent after a rude word replaces
     * the Atlas aggro with a reply. It is a plain HashMap with no locking.
     */
    public static final Map<UUID, PendingAction> PENDING_ACTIONS = new HashMap<>();

    /**
     * Sends to every online player, not only the one who spoke. Does nothing when the player has
     * no server.
     */
    public static void sendNullMessage(ServerPlayer player, String reply) {
        if (player.getServer() == null) return;
        // A null reply gives just "<Null>", which is how the null-valued keywords appear.
        Component message = reply == null
                ? Component.literal("<Null>")
                : Component.literal("<Null> " + reply);
        for (ServerPlayer sp : player.getServer().getPlayerList().getPlayers()) {
            sp.sendSystemMessage(message);
        }
    }

    /**
     * Returns quietly if the level is not a ServerLevel or the entity cannot be created.
     */
    public static void spawnAtlasAggro(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        // Picks a random point on a 20-block circle. Y is the WORLD_SURFACE top, with no check for
        // footing or fluid. The coordinates are floored, so the sampled column is the one the
        // entity is placed in, on negative coordinates too.
        double angle = sl.getRandom().nextDouble() * Math.PI * 2;
        // Example: an angle of 0 puts Atlas at player X + 20 with the same Z; an angle of π/2 puts
        // it at the same X with Z + 20.
        double spawnX = player.getX() + Math.cos(angle) * AGGRO_SPAWN_DIST;
        double spawnZ = player.getZ() + Math.sin(angle) * AGGRO_SPAWN_DIST;
        int surfaceY = sl.getHeight(Heightmap.Types.WORLD_SURFACE, (int) Math.floor(spawnX), (int) Math.floor(spawnZ));
        AtlasEntity atlas = ModEntities.ATLAS.get().create(sl);
        if (atlas == null) return;
        // The entity keeps the unfloored X and Z but the integer surface Y, so it stands on top of
        // that column facing a random yaw.
        atlas.moveTo(spawnX, surfaceY, spawnZ, sl.getRandom().nextFloat() * 360F, 0F);
        // Keeps Atlas from despawning by distance before it reaches the player.
        atlas.setPersistenceRequired();
        atlas.setFirstSpawn(false);
        sl.addFreshEntity(atlas);
        // The target is assigned only after addFreshEntity has placed Atlas in the level.
        atlas.setTarget(player);
        System.out.println("[BrokenArray] Atlas aggro spawned for " + player.getName().getString() + " at (" + (int) spawnX + ", " + surfaceY + ", " + (int) spawnZ + ")");
    }

    /**
     * Unlike Atlas, Vexorath is placed only on a checked spot. If no spot is found it is not
     * spawned, and the attempt is only logged.
     */
    public static void spawnVexorathAggro(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel sl)) return;

        // Find a valid surface position VEXORATH_SPAWN_DIST blocks away
        BlockPos spawnPos = null;
        // Up to 20 random angles are tried, and the first that passes is used.
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = sl.getRandom().nextDouble() * Math.PI * 2;
            double tryX = player.getX() + Math.cos(angle) * VEXORATH_SPAWN_DIST;
            double tryZ = player.getZ() + Math.sin(angle) * VEXORATH_SPAWN_DIST;
            int y = sl.getHeight(
                    Heightmap.Types.WORLD_SURFACE,
                    (int) tryX, (int) tryZ);
            // Rejects a surface height of 0 or less, or 319 or more, before any block is read.
            if (y <= 0 || y >= 319) continue;
            BlockPos pos = new BlockPos((int) tryX, y, (int) tryZ);
            // WORLD_SURFACE gives the first position above the top non-air block. The spot must be
            // air, with a solid block below it and no fluid in it.
            if (sl.getBlockState(pos).isAir()
                    && sl.getBlockState(pos.below()).isSolid()
                    && sl.getFluidState(pos).isEmpty()) {
                spawnPos = pos;
                break;
            }
        }
        if (spawnPos == null) {
            System.out.println("[BrokenArray] Vexorath aggro — no valid position found near " + player.getName().getString());
            return;
        }

        VexorathEntity vex = ModEntities.VEXORATH.get().create(sl);
        if (vex == null) return;

        // Adding 0.5 to X and Z centres Vexorath on the checked block.
        vex.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5,
                sl.getRandom().nextFloat() * 360F, 0F);
        vex.setPersistenceRequired();
        vex.setSkipArriveSound(true); // silent retaliation — goes straight to chase
        sl.addFreshEntity(vex);
        // The chase starts only after addFreshEntity, with the speaking player as the target.
        vex.forceStartChase(player);
        System.out.println("[BrokenArray] Vexorath aggro spawned for " + player.getName().getString()
                + " at " + spawnPos + " — silent retaliation, immediately chasing.");
    }

    /**
     * Checks run in a fixed order, and the first hit schedules one action and returns. For
     * example, "kill hazel atlas" schedules only an Atlas aggro, because the phrase check comes
     * before the exact keyword check.
     */
    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // In the unknown dimension the unchanged raw text goes to routeToExecVoidUnknown, and
            // none of the keyword or aggro checks run.
            if (isInUnknownDimension(player)) { routeToExecVoidUnknown(player, event.getRawText()); return; }
            // Lowercasing makes every match case-insensitive. Trimming matters for the exact
            // keyword comparison below.
            String message = event.getRawText().toLowerCase().trim();

            for (String trigger : VEXORATH_AGGRO_WORDS) {
                if (message.contains(trigger)) {
                    // Slur words schedule only the Vexorath action and return before either Atlas
                    // list is checked.
                    scheduleVexorathAggro(player);
                    return;
                }
            }

            // Anti-Hazel phrases → Atlas aggro
            for (String phrase : HAZEL_AGGRO_PHRASES) {
                if (message.contains(phrase)) {
                    System.out.println("[BrokenArray] Anti-Hazel phrase detected: \""
                            + phrase + "\" from " + player.getName().getString());
                    scheduleAggro(player);
                    return;
                }
            }

            for (String rude : AGGRO_WORDS) {
                // A substring match, so these words also fire inside longer messages.
                if (message.contains(rude)) { scheduleAggro(player); return; }
            }

            for (Map.Entry<String, String> entry : KEYWORD_REPLIES.entrySet()) {
                // Exact equality: only a message that is nothing but the keyword gets a reply.
                if (message.equals(entry.getKey())) { scheduleReply(player, entry.getValue()); return; }
            }
        }
    }

    /**
     * Passes on the raw text, not lowercased, so the receiving entity sees exactly what the player
     * typed.
     */
    private static void routeToExecVoidUnknown(ServerPlayer player, String rawMessage) {
        if (!(player.level() instanceof ServerLevel sl)) return;

        // Find ALL listening ExecVoidUnknown entities within 128 blocks
        List<ExecVoidUnknownEntity> entities =
                sl.getEntitiesOfClass(ExecVoidUnknownEntity.class,
                        player.getBoundingBox().inflate(128),
                        e -> e.isListening());

        if (entities.isEmpty()) return; // no listening entity nearby — message ignored silently

        // Route to the closest one
        ExecVoidUnknownEntity closest = null;
        // Starting at MAX_VALUE lets the first candidate always win. Comparing squared distances
        // gives the same order without a square root.
        double closestDist = Double.MAX_VALUE;
        for (ExecVoidUnknownEntity e : entities) {
            double d = e.distanceToSqr(player);
            if (d < closestDist) { closestDist = d; closest = e; }
        }
        // Only one entity receives the message, even if several are listening.
        if (closest != null) closest.receivePlayerQuestion(player, rawMessage);
    }

    private static void scheduleReply(ServerPlayer player, String reply) {
        // nextInt(21) yields 0 to 20, giving a delay of 120 to 140 ticks inclusive.
        int delay = REPLY_DELAY_MIN + player.level().getRandom().nextInt(REPLY_DELAY_MAX - REPLY_DELAY_MIN + 1);
        PENDING_ACTIONS.put(player.getUUID(), new PendingAction(delay, reply));
        System.out.println("[BrokenArray] <Null> will reply to " + player.getName().getString() + " in " + delay + " ticks.");
    }

    private static void scheduleAggro(ServerPlayer player) {
        // The one-argument constructor makes this ATLAS_AGGRO with spawnAggro true.
        PENDING_ACTIONS.put(player.getUUID(), new PendingAction(AGGRO_DELAY_TICKS));
        System.out.println("[BrokenArray] Atlas aggro scheduled for " + player.getName().getString() + " in " + AGGRO_DELAY_TICKS + " ticks.");
    }

    private static void scheduleVexorathAggro(ServerPlayer player) {
        // A VEXORATH_AGGRO action with a 300-tick wait; spawnAggro stays false.
        PENDING_ACTIONS.put(player.getUUID(), new PendingAction(VEXORATH_AGGRO_DELAY_TICKS, ActionType.VEXORATH_AGGRO));
        System.out.println("[BrokenArray] Vexorath aggro scheduled for " + player.getName().getString() + " in " + VEXORATH_AGGRO_DELAY_TICKS + " ticks.");
    }
}
