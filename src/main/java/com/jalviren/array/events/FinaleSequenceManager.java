/*
 * Runs a server-side boss rush in the finale dimension as a tick-driven state machine whose state
 * lives in static fields, so the whole server shares one run. startSequence arms it, onServerTick
 * adds one to timer each tick and hands control to the handler for the current phase, and each
 * handler moves to the next phase by resetting timer. The phases go through silence, intro
 * dialogue, spawning and fighting each boss, a mid-run dialogue after the third boss, and
 * completion. A wipe records the boss reached and tears the run down through resetSequence.
 * Completion is stored in FinaleCompletionData, which blocks later runs and the idle re-placing of
 * the trigger block.
 */
package com.jalviren.array.events;

import com.jalviren.array.block.ModBlocks;
import com.jalviren.array.data.FinaleCompletionData;
import com.jalviren.array.entity.AxiomEXEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.ReinforcedOssusEntity;
import com.jalviren.array.entity.TrueAtlasEntity;
import com.jalviren.array.entity.TrueConvexEntity;
import com.jalviren.array.entity.XerathosEntity;
import com.jalviren.array.sound.ModSounds;
import com.jalviren.array.world.FinaleDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "brokenarray")
public class FinaleSequenceManager {

    // ── Boss order ────────────────────────────────────────────────────────────
    private static final int BOSS_TRUE_CONVEX = 0;
    private static final int BOSS_TRUE_ATLAS = 1;
    private static final int BOSS_REINFORCED_OSSUS = 2;
    private static final int BOSS_AXIOM_EX = 3;
    private static final int BOSS_XERATHOS = 4;
    /**
     * One past the last boss index, so currentBossIndex reaching this value means every boss has
     * been beaten.
     */
    private static final int BOSS_COUNT = 5;

    // ── Phases ────────────────────────────────────────────────────────────────
    private static final int PHASE_INACTIVE = -1;
    /**
     * Phase numbers do not follow the order of play: SILENCE leads to DIALOGUE_INTRO or
     * SPAWN_DELAY, then SPAWN_DELAY, FIGHTING and BOSS_DEAD_DELAY repeat, with a MID_DIALOGUE and
     * MID_DELAY detour after the third boss, ending in COMPLETE_DELAY and DONE.
     */
    private static final int PHASE_SILENCE = 0;
    private static final int PHASE_DIALOGUE_INTRO = 1;
    private static final int PHASE_SPAWN_DELAY = 2;
    private static final int PHASE_FIGHTING = 3;
    private static final int PHASE_BOSS_DEAD_DELAY = 4;
    private static final int PHASE_MID_DIALOGUE = 5;
    private static final int PHASE_MID_DELAY = 6;
    private static final int PHASE_COMPLETE_DELAY = 7;
    /**
     * DONE counts as inactive just like INACTIVE, so startSequence accepts it, and only the
     * completion flag stops a new run.
     */
    private static final int PHASE_DONE = 8;

    // ── Timing (ticks) ────────────────────────────────────────────────────────
    private static final int SILENCE_TICKS = 100;
    /**
     * Gap between dialogue lines; with seven intro lines the last one goes out at tick 700 of the
     * intro phase.
     */
    private static final int DIALOGUE_INTERVAL = 100;
    private static final int POST_DIALOGUE_DELAY = 200;
    private static final int BOSS_DEATH_DELAY = 100;
    private static final int MID_DIALOGUE_DELAY = 200;
    private static final int COMPLETE_DELAY = 100;

    // ── Music durations (ticks), used to loop the tracks ──────────────────────
    private static final int BOSSRUSH1_LENGTH_TICKS = 3600;
    private static final int BOSSRUSH2_LENGTH_TICKS = 2840;

    // ── Trigger block ─────────────────────────────────────────────────────────
    private static final BlockPos TRIGGER_BLOCK_POS = new BlockPos(-17, -59, 39);
    /**
     * Half-size of the box around the trigger block: the block's unit box grows by 64 on each
     * side, so x runs from -81 to 48.
     */
    private static final double TRIGGER_RESTORE_RANGE = 64.0;
    /**
     * The idle restore check runs once every 100 server ticks rather than every tick.
     */
    private static final int TRIGGER_RESTORE_CHECK_INTERVAL = 100;

    // ── Dialogue ──────────────────────────────────────────────────────────────
    private static final String[] INTRO_DIALOGUE = {
            "So you made it this far...",
            "You're really dedicated for this aren't you?",
            "I've ruined the minds of these entities...",
            "But all you want is to save everyone.",
            "You're an idiot...",
            "So now... you are here.",
            "Prepare to face these entities's true powers..."
    };
    /**
     * Sent at ticks 100 and 200 of the mid dialogue phase, and the phase ends at tick 400.
     */
    private static final String[] MID_DIALOGUE_LINES = {
            "You've survived these entities...",
            "But do not get your hopes up."
    };
    /**
     * Sent at ticks 20 and 60 of the silence phase of a retry that resumes past the first boss.
     */
    private static final String[] RETRY_DIALOGUE = {
            "Back again?",
            "Alright then."
    };

    // ── State ─────────────────────────────────────────────────────────────────
    private static int phase = PHASE_INACTIVE;
    /**
     * Ticks spent in the current phase. Each transition sets it back to 0 and onServerTick raises
     * it before the handler runs, so a handler first sees 1.
     */
    private static int timer = 0;
    /**
     * Index of the boss to spawn next or being fought, from 0 to BOSS_COUNT; it only rises when
     * the tracked boss is found dead.
     */
    private static int currentBossIndex = 0;
    /**
     * Number of lines already sent in the dialogue phase that is running.
     */
    private static int dialogueIndex = 0;

    /**
     * The boss tickFighting watches; while it is null, tickFighting does nothing.
     */
    private static UUID currentBossUUID = null;
    /**
     * Set to the triggerPos given to startSequence and cleared by fullReset; spawnNextBoss needs
     * it.
     */
    private static BlockPos spawnPos = null;

    private static boolean music1Playing = false;
    private static boolean music2Playing = false;
    private static int musicLoopTimer = 0;
    /**
     * Either "bossrush1", "bossrush2" or null; any name other than "bossrush1" is treated as the
     * second track for both length and sound.
     */
    private static String currentMusicName = null;

    // All boss UUIDs spawned this run (for full reset)
    private static final List<UUID> spawnedBossUUIDs = new ArrayList<>();

    // Trigger block restore
    private static int triggerRestoreTimer = 0;

    // Retry system — boss progress kept across wipes, cleared on completion
    private static int savedBossIndex = 0;
    /**
     * These fields are only in memory. fullReset leaves them alone and only tickCompleteDelay
     * clears them, so they carry over from a wipe to the next start.
     */
    private static boolean isRetry = false;
    /**
     * Set to true on a fresh start so the silence phase skips the retry lines.
     */
    private static boolean retryDialogueSent = false;

    // ── Entry point ───────────────────────────────────────────────────────────
    public static void startSequence(ServerLevel level, ServerPlayer player, BlockPos triggerPos) {
        // A running sequence ignores new triggers.
        if (phase != PHASE_INACTIVE && phase != PHASE_DONE)
            return;
        // Triggers from any dimension other than the finale dimension are ignored.
        if (!level.dimension().equals(FinaleDimension.FINALE_DIM))
            return;

        // Completion is stored server-wide, so once it is set every later trigger only gets this
        // message.
        FinaleCompletionData data = FinaleCompletionData.get(level.getServer());
        if (data.isCompleted()) {
            player.sendSystemMessage(Component.literal(
                    "§7The array has already been fixed. There is nothing left to fight."));
            return;
        }

        // Sets up the same run state that fullReset clears, but puts the run in the silence phase
        // instead of inactive.
        phase = PHASE_SILENCE;
        timer = 0;
        dialogueIndex = 0;
        currentBossUUID = null;
        spawnPos = triggerPos;
        music1Playing = false;
        music2Playing = false;
        musicLoopTimer = 0;
        currentMusicName = null;
        triggerRestoreTimer = 0;
        spawnedBossUUIDs.clear();

        // Pick up where the player left off if this is a retry
        if (isRetry && savedBossIndex > 0) {
            currentBossIndex = savedBossIndex;
            retryDialogueSent = false;
        } else {
            currentBossIndex = 0;
            retryDialogueSent = true; // no retry dialogue on fresh start
        }

        // Removes the trigger block while the run is going; flag 3 updates neighbours and sends
        // the change to clients.
        level.setBlock(TRIGGER_BLOCK_POS, Blocks.AIR.defaultBlockState(), 3);
        // Clears any sounds players in the dimension may be hearing before the run's own music
        // starts.
        stopAllSounds(level);
    }

    /**
     * True from startSequence until the run finishes or is reset.
     */
    public static boolean isActive() {
        return phase != PHASE_INACTIVE && phase != PHASE_DONE;
    }

    // ── All players dead → save progress for retry ────────────────────────────
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Deaths only matter while a run is going.
        if (!isActive())
            return;
        if (!(event.getEntity() instanceof ServerPlayer deadPlayer))
            return;
        // Only deaths inside the finale dimension can wipe the run.
        if (!deadPlayer.level().dimension().equals(FinaleDimension.FINALE_DIM))
            return;

        MinecraftServer server = deadPlayer.getServer();
        if (server == null)
            return;
        ServerLevel level = server.getLevel(FinaleDimension.FINALE_DIM);
        if (level == null)
            return;

        // Check if any other player is still alive in the finale dimension
        boolean anyoneAlive = false;
        // Looks for any other living, non-spectator player in the finale dimension, leaving out
        // the dying player by UUID.
        for (ServerPlayer sp : level.players()) {
            if (!sp.getUUID().equals(deadPlayer.getUUID()) && sp.isAlive() && !sp.isSpectator()) {
                anyoneAlive = true;
                break;
            }
        }

        // A wipe saves the boss reached and sets isRetry, which changes how the next start
        // behaves.
        if (!anyoneAlive) {
            // Save progress so the next attempt picks up from this boss
            savedBossIndex = currentBossIndex;
            isRetry = true;
            // Discards the bosses, puts the trigger block back, and sets the run to inactive.
            resetSequence(level);
        }
    }

    // ── Main tick ─────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick after the world has ticked.
        MinecraftServer server = event.getServer();
        ServerLevel level = server.getLevel(FinaleDimension.FINALE_DIM);

        // The trigger check runs whether or not a run is active; it exits at once while one is.
        if (level != null) {
            tickTriggerBlockRestore(level, server);
        }

        if (phase == PHASE_INACTIVE || phase == PHASE_DONE)
            return;

        // If the finale dimension is not loaded during a run, only the in-memory state is cleared,
        // since there is no level to change.
        if (level == null) {
            fullReset();
            return;
        }

        // When no living, non-spectator player is left in the dimension (everyone has left, for
        // example), the run is torn down without setting isRetry, unlike a wipe.
        List<ServerPlayer> playersInDim = getAlivePlayersInDimension(level);
        if (playersInDim.isEmpty()) {
            resetSequence(level);
            return;
        }

        // Raised before dispatch, so every handler sees the tick count including the current tick.
        timer++;
        // The music loop counts in every active phase, including pauses with no music, where it
        // returns at once.
        tickMusicLoop(level);

        // INACTIVE and DONE were filtered out above, so no case is needed for them.
        switch (phase) {
            case PHASE_SILENCE -> tickSilence(level);
            case PHASE_DIALOGUE_INTRO -> tickDialogueIntro(level);
            case PHASE_SPAWN_DELAY -> tickSpawnDelay(level);
            case PHASE_FIGHTING -> tickFighting(level);
            case PHASE_BOSS_DEAD_DELAY -> tickBossDeadDelay();
            case PHASE_MID_DIALOGUE -> tickMidDialogue(level);
            case PHASE_MID_DELAY -> tickMidDelay(level);
            case PHASE_COMPLETE_DELAY -> tickCompleteDelay(level, server);
        }
    }

    /**
     * Spectators and dead players are left out, so they neither keep a run alive nor receive boss
     * targeting.
     */
    private static List<ServerPlayer> getAlivePlayersInDimension(ServerLevel level) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer sp : level.players()) {
            if (sp.isAlive() && !sp.isSpectator())
                result.add(sp);
        }
        return result;
    }

    // ── Trigger block restore ─────────────────────────────────────────────────
    private static void tickTriggerBlockRestore(ServerLevel level, MinecraftServer server) {
        // During a run the trigger block is meant to be absent, so the counter is held at 0.
        if (isActive()) {
            triggerRestoreTimer = 0;
            return;
        }

        // Once the array is fixed the trigger is never put back, and the exit pillar stays.
        FinaleCompletionData data = FinaleCompletionData.get(server);
        if (data.isCompleted()) {
            triggerRestoreTimer = 0;
            return;
        }

        // Counts idle ticks, so the check below runs only every 100th tick.
        triggerRestoreTimer++;
        if (triggerRestoreTimer < TRIGGER_RESTORE_CHECK_INTERVAL)
            return;
        triggerRestoreTimer = 0;

        // If the spot holds anything else, including the exit pillar, the block counts as missing.
        boolean isTriggerBlock = level.getBlockState(TRIGGER_BLOCK_POS).is(ModBlocks.THE_FINALITY.get());

        if (isTriggerBlock) {
            return; // block is already there — leave it alone
        }

        // Block is missing. Only restore it when no player is nearby
        List<ServerPlayer> nearbyPlayers = level.getEntitiesOfClass(
                ServerPlayer.class,
                new AABB(TRIGGER_BLOCK_POS).inflate(TRIGGER_RESTORE_RANGE),
                p -> p.isAlive() && !p.isSpectator());

        // Any living, non-spectator player within the 64-block box puts off the restore until a
        // later check.
        if (!nearbyPlayers.isEmpty()) {
            return;
        }

        // No one nearby, block missing → restore
        removeExitPillar(level);
        // The exit pillar is cleared first because its lowest block sits at this same position.
        level.setBlock(TRIGGER_BLOCK_POS, ModBlocks.THE_FINALITY.get().defaultBlockState(), 3);
        System.out.println("[BrokenArray] Trigger block restored — no players nearby.");
    }

    // ── Music loop ────────────────────────────────────────────────────────────
    private static void tickMusicLoop(ServerLevel level) {
        // With no track set there is nothing to loop, and the counter stays where it is.
        if (currentMusicName == null)
            return;
        musicLoopTimer++;
        // Picks the loop period from the track name, for example 3600 ticks for bossrush1.
        int trackLength = currentMusicName.equals("bossrush1") ? BOSSRUSH1_LENGTH_TICKS : BOSSRUSH2_LENGTH_TICKS;
        if (musicLoopTimer >= trackLength) {
            musicLoopTimer = 0;
            stopMusic(level, currentMusicName);
            playMusicInternal(level, currentMusicName);
        }
    }

    // ── Tick handlers ─────────────────────────────────────────────────────────
    private static void tickSilence(ServerLevel level) {
        // Retry dialogue on a later attempt
        if (isRetry && !retryDialogueSent) {
            // timer rises by one from 0, so each equality matches exactly once per silence phase.
            if (timer == 20)
                sendDialogue(level, RETRY_DIALOGUE[0]);
            if (timer == 60) {
                sendDialogue(level, RETRY_DIALOGUE[1]);
                retryDialogueSent = true;
            }
        }

        // The silence phase lasts 100 ticks before music starts.
        if (timer >= SILENCE_TICKS) {
            // If retrying partway through, skip intro dialogue and go straight to the right
            // music
            if (isRetry && savedBossIndex > 0) {
                // Determine which song to start based on where they left off
                if (currentBossIndex >= BOSS_AXIOM_EX) {
                    // Index 3 or 4 means the third boss was already beaten, so the run resumes
                    // with the second track, as it would after the mid dialogue.
                    startMusic(level, "bossrush2");
                } else {
                    startMusic(level, "bossrush1");
                }
                // A resumed run skips the intro and goes straight to the spawn wait.
                phase = PHASE_SPAWN_DELAY;
            } else {
                startMusic(level, "bossrush1");
                phase = PHASE_DIALOGUE_INTRO;
            }
            // dialogueIndex is reset so the intro starts from its first line.
            timer = 0;
            dialogueIndex = 0;
        }
    }

    private static void tickDialogueIntro(ServerLevel level) {
        int messageIndex = timer / DIALOGUE_INTERVAL;
        if (messageIndex > dialogueIndex && dialogueIndex < INTRO_DIALOGUE.length) {
            sendDialogue(level, INTRO_DIALOGUE[dialogueIndex]);
            dialogueIndex++;
        }
        if (dialogueIndex >= INTRO_DIALOGUE.length) {
            // Measures the wait from the last line's slot; with 7 lines, 700 plus 200 means the
            // phase ends at tick 900.
            int postDelay = timer - (INTRO_DIALOGUE.length * DIALOGUE_INTERVAL);
            if (postDelay >= POST_DIALOGUE_DELAY) {
                phase = PHASE_SPAWN_DELAY;
                timer = 0;
            }
        }
    }

    /**
     * Waits 100 ticks after entering the phase before spawning.
     */
    private static void tickSpawnDelay(ServerLevel level) {
        if (timer < 100)
            return;
        List<ServerPlayer> players = getAlivePlayersInDimension(level);
        if (players.isEmpty()) {
            resetSequence(level);
            return;
        }
        // Can happen when a wipe during the completion delay saved index 5; the next run comes
        // here and finishes straight away.
        if (currentBossIndex >= BOSS_COUNT) {
            stopCurrentMusic(level);
            phase = PHASE_COMPLETE_DELAY;
            timer = 0;
            return;
        }
        spawnNextBoss(level, players);
        // The phase moves to fighting even when spawnNextBoss returns without spawning.
        phase = PHASE_FIGHTING;
        timer = 0;
    }

    private static void tickFighting(ServerLevel level) {
        if (currentBossUUID == null)
            return;

        // The boss counts as dead when the lookup finds nothing, when it is no longer alive, or
        // when it has been removed.
        Entity boss = level.getEntity(currentBossUUID);
        boolean dead = boss == null || !boss.isAlive() || boss.isRemoved();

        if (dead) {
            currentBossUUID = null;
            // Moves to the next boss; savedBossIndex is raised to match so a later wipe resumes
            // from the right boss.
            currentBossIndex++;

            // Update saved progress every time a boss dies so a wipe always
            // resumes from the right place
            if (currentBossIndex > savedBossIndex)
                savedBossIndex = currentBossIndex;

            // After the 3rd boss (AxiomEX, index 3, is next) → music switch + pause
            if (currentBossIndex == BOSS_AXIOM_EX) {
                // After the third kill the run stops the first track and skips the boss death
                // delay. It goes into the mid dialogue, and the fourth boss spawns 600 ticks
                // later: 400 + 100 + 100.
                stopCurrentMusic(level);
                phase = PHASE_MID_DIALOGUE;
                timer = 0;
                dialogueIndex = 0;
                return;
            }

            // After all 5 bosses → completion
            if (currentBossIndex >= BOSS_COUNT) {
                // The fifth kill ends the fight cycle and starts the 100-tick completion delay.
                stopCurrentMusic(level);
                phase = PHASE_COMPLETE_DELAY;
                timer = 0;
                return;
            }

            // Any other kill waits here, so the next boss appears 200 ticks after the death: 100
            // here plus 100 in the spawn delay.
            phase = PHASE_BOSS_DEAD_DELAY;
            timer = 0;
        }
    }

    private static void tickBossDeadDelay() {
        if (timer >= BOSS_DEATH_DELAY) {
            phase = PHASE_SPAWN_DELAY;
            timer = 0;
        }
    }

    private static void tickMidDialogue(ServerLevel level) {
        // Uses the same line schedule as the intro, applied to the two mid-run lines.
        int messageIndex = timer / DIALOGUE_INTERVAL;
        if (messageIndex > dialogueIndex && dialogueIndex < MID_DIALOGUE_LINES.length) {
            sendDialogue(level, MID_DIALOGUE_LINES[dialogueIndex]);
            dialogueIndex++;
        }
        if (dialogueIndex >= MID_DIALOGUE_LINES.length) {
            int postDelay = timer - (MID_DIALOGUE_LINES.length * DIALOGUE_INTERVAL);
            if (postDelay >= MID_DIALOGUE_DELAY) {
                // With 2 lines, the phase ends at tick 200 + 200 = 400.
                phase = PHASE_MID_DELAY;
                timer = 0;
            }
        }
    }

    private static void tickMidDelay(ServerLevel level) {
        // After 100 more ticks the second track starts and spawning goes on with boss index 3.
        if (timer >= 100) {
            startMusic(level, "bossrush2");
            phase = PHASE_SPAWN_DELAY; // jump back into spawn cycle for boss 4
            timer = 0;
        }
    }

    private static void tickCompleteDelay(ServerLevel level, MinecraftServer server) {
        // Waits 100 ticks after the last kill before marking the run complete.
        if (timer < COMPLETE_DELAY)
            return;

        FinaleCompletionData data = FinaleCompletionData.get(server);
        // Stored server-wide; from now on startSequence refuses to start and the trigger block
        // stays absent.
        data.setCompleted(true);
        // Clears retry progress so nothing carries over past completion.
        isRetry = false;
        savedBossIndex = 0;

        // Every player on the server gets the advancement and the message, not only those in the
        // finale dimension.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            grantAdvancement(sp);
            sp.sendSystemMessage(
                    Component.literal("§6§lThe Array has been fixed! All entities have been freed."));
        }

        // Spawn 5-block exit pillar
        for (int y = 0; y < 5; y++) {
            // Stacks five exit blocks from the trigger position upward, at offsets 0 to 4.
            level.setBlock(
                    TRIGGER_BLOCK_POS.above(y),
                    ModBlocks.ARRAY_EXIT.get().defaultBlockState(),
                    3);
        }

        // Stays in DONE; the tick handler then only runs the trigger check, which returns because
        // completion is set.
        phase = PHASE_DONE;
    }

    // ── Full reset ────────────────────────────────────────────────────────────
    private static void resetSequence(ServerLevel level) {
        // Stops the music first, while currentMusicName still says which track to stop.
        stopCurrentMusic(level);

        // Kill all spawned boss UUIDs explicitly
        for (UUID bossUUID : spawnedBossUUIDs) {
            // Only alive bosses that can still be found are discarded; missing UUIDs are skipped.
            Entity boss = level.getEntity(bossUUID);
            if (boss != null && boss.isAlive())
                boss.discard();
        }
        spawnedBossUUIDs.clear();

        // Also kill current tracked boss just in case
        if (currentBossUUID != null) {
            // Discards the tracked boss too if it can still be found alive.
            Entity boss = level.getEntity(currentBossUUID);
            if (boss != null && boss.isAlive())
                boss.discard();
        }

        // Sweep any remaining boss entities within a large box
        AABB bigBox = new AABB(
                -200, -100, -200, 200, 200, 200);
        // Sweeps a box from -200 to 200 horizontally and -100 to 200 vertically for any loaded
        // entity of the five boss types, including ones this run did not spawn.
        for (Entity e : level.getEntitiesOfClass(LivingEntity.class, bigBox,
                ent -> ent.isAlive() && !ent.isRemoved() && isBossEntity(ent))) {
            e.discard();
        }

        // Restore trigger block only if not completed
        FinaleCompletionData data = FinaleCompletionData.get(level.getServer());
        // After completion the spot keeps the exit pillar instead of the trigger block.
        if (!data.isCompleted()) {
            restoreTriggerBlock(level);
        }

        // Ends with the in-memory reset, which keeps savedBossIndex and isRetry.
        fullReset();
    }

    private static void restoreTriggerBlock(ServerLevel level) {
        // Clears the exit pillar, then puts the trigger block at its base.
        removeExitPillar(level);
        level.setBlock(TRIGGER_BLOCK_POS, ModBlocks.THE_FINALITY.get().defaultBlockState(), 3);
    }

    private static void removeExitPillar(ServerLevel level) {
        // Only exit blocks among the five positions are removed; other blocks there stay.
        for (int y = 0; y < 5; y++) {
            BlockPos pillarPos = TRIGGER_BLOCK_POS.above(y);
            if (level.getBlockState(pillarPos).is(ModBlocks.ARRAY_EXIT.get())) {
                level.setBlock(pillarPos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Lists the five boss types that the reset sweep discards.
     */
    private static boolean isBossEntity(Entity entity) {
        return entity instanceof TrueConvexEntity
                || entity instanceof TrueAtlasEntity
                || entity instanceof ReinforcedOssusEntity
                || entity instanceof AxiomEXEntity
                || entity instanceof XerathosEntity;
    }

    /**
     * Changes only static state and never touches the world, so it is the path used when no level
     * is available.
     */
    private static void fullReset() {
        phase = PHASE_INACTIVE;
        timer = 0;
        currentBossIndex = 0;
        dialogueIndex = 0;
        currentBossUUID = null;
        spawnPos = null;
        music1Playing = false;
        music2Playing = false;
        musicLoopTimer = 0;
        currentMusicName = null;
        triggerRestoreTimer = 0;
        spawnedBossUUIDs.clear();
        // Do NOT reset savedBossIndex or isRetry here — they persist across resets
        // They are only cleared on completion
    }

    // ── Boss spawning ─────────────────────────────────────────────────────────
    private static void spawnNextBoss(ServerLevel level, List<ServerPlayer> players) {
        // Returns without spawning when no start position is known.
        if (spawnPos == null)
            return;

        // Centres the boss on the block in x and z, standing on the block's bottom face.
        double x = spawnPos.getX() + 0.5;
        double y = spawnPos.getY();
        double z = spawnPos.getZ() + 0.5;

        Entity boss = null;
        // Maps the boss index to its entity type in order; an index outside 0 to 4 leaves boss
        // null.
        switch (currentBossIndex) {
            case BOSS_TRUE_CONVEX -> boss = ModEntities.TRUE_CONVEX.get().create(level);
            case BOSS_TRUE_ATLAS -> boss = ModEntities.TRUE_ATLAS.get().create(level);
            case BOSS_REINFORCED_OSSUS -> boss = ModEntities.REINFORCED_OSSUS.get().create(level);
            case BOSS_AXIOM_EX -> boss = ModEntities.AXIOM_EX.get().create(level);
            case BOSS_XERATHOS -> boss = ModEntities.XERATHOS.get().create(level);
        }
        // create can return null, and then nothing is spawned or tracked.
        if (boss == null)
            return;

        // Places the boss facing rotation 0 in both yaw and pitch, and starts living bosses at
        // full health.
        boss.moveTo(x, y, z, 0.0f, 0.0f);
        if (boss instanceof LivingEntity living)
            living.setHealth(living.getMaxHealth());
        level.addFreshEntity(boss);
        // Tracked both as the current boss for tickFighting and in the list that resetSequence
        // cleans up.
        currentBossUUID = boss.getUUID();
        spawnedBossUUIDs.add(boss.getUUID());
    }

    // ── Music ─────────────────────────────────────────────────────────────────
    private static void startMusic(ServerLevel level, String name) {
        // Restarts the loop counter so the loop period counts from this play.
        currentMusicName = name;
        musicLoopTimer = 0;
        if (name.equals("bossrush1")) {
            music1Playing = true;
        } else {
            music2Playing = true;
        }
        // Plays only if a player is present, but currentMusicName is set either way.
        playMusicInternal(level, name);
    }

    private static void stopCurrentMusic(ServerLevel level) {
        // Stop packets are sent only when a track is set; the fields are cleared either way.
        if (currentMusicName != null)
            stopMusic(level, currentMusicName);
        music1Playing = false;
        music2Playing = false;
        currentMusicName = null;
        musicLoopTimer = 0;
    }

    /**
     * Does nothing when the dimension has no players.
     */
    private static void playMusicInternal(ServerLevel level, String name) {
        List<ServerPlayer> players = level.players();
        if (players.isEmpty())
            return;
        // The sound plays at the first listed player's position and does not follow anyone.
        ServerPlayer anchor = players.get(0);
        // Stops any copy of the same track first so two copies do not overlap.
        stopMusic(level, name);
        level.playSound(
                null,
                anchor.getX(), anchor.getY(), anchor.getZ(),
                name.equals("bossrush1") ? ModSounds.BOSSRUSH1.get() : ModSounds.BOSSRUSH2.get(),
                SoundSource.RECORDS,
                1.0f, 1.0f);
    }

    /**
     * Sends each player in the dimension a stop packet for the sound ID brokenarray:<name> in the
     * records category, so name must match the sound's registered path.
     */
    private static void stopMusic(ServerLevel level, String name) {
        for (ServerPlayer sp : level.players()) {
            sp.connection.send(new ClientboundStopSoundPacket(
                    ResourceLocation.fromNamespaceAndPath("brokenarray", name),
                    SoundSource.RECORDS));
        }
    }

    private static void stopAllSounds(ServerLevel level) {
        for (ServerPlayer sp : level.players()) {
            // A stop packet with no sound and no category stops every sound on that client.
            sp.connection.send(new ClientboundStopSoundPacket(null, null));
        }
    }

    private static void sendDialogue(ServerLevel level, String message) {
        // All dialogue is sent as system chat to players in the finale dimension with this speaker
        // prefix.
        Component msg = Component.literal("<???> " + message);
        for (ServerPlayer sp : level.players()) {
            sp.sendSystemMessage(msg);
        }
    }

    /**
     * Awards every remaining criterion, which completes the advancement; an already finished one
     * has none left.
     */
    private static void grantAdvancement(ServerPlayer player) {
        ResourceLocation advId = ResourceLocation.fromNamespaceAndPath(
                "brokenarray", "fixed_the_array");
        var adv = player.getServer().getAdvancements().get(advId);
        // If the advancement is not loaded, the player gets nothing.
        if (adv == null)
            return;
        var progress = player.getAdvancements().getOrStartProgress(adv);
        for (String criterion : progress.getRemainingCriteria())
            player.getAdvancements().award(adv, criterion);
    }
}
