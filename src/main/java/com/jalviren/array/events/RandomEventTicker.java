/*
 * Runs the server-side scare events and the timed effects they leave behind, all from the
 * post-phase of each server tick. onServerTick calls, in order, the fake-health countdown, the
 * queued chat lines, the queued door closes, DontTurnBackEvent's own tick, and last the main
 * scheduler. The scheduler counts ticks toward a random deadline, then picks one weighted event
 * and aims it at an overworld player. Fake health, fake chat and door opening store pending work
 * in static collections that later ticks drain and remove. The ...ForCommand methods reach the
 * same effects directly, without the timer. All state is static and shared by every player on the
 * server.
 */
package com.jalviren.array.events;

import com.jalviren.array.Config;
import com.jalviren.array.network.FakeExplosionPacket;
import com.jalviren.array.network.FakeFootstepsPacket;
import com.jalviren.array.network.ForceLookRandomPacket;
import com.jalviren.array.network.ForceNightPacket;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "brokenarray")
public class RandomEventTicker {

    // ── Timing ────────────────────────────────────────────────────────────
    private static final int EVENT_MIN = 6000;   // 5 min
    /**
     * Inclusive upper bound. The scheduler draws EVENT_MIN + nextInt(6001), which gives 6000 to
     * 12000 ticks; at 20 ticks per second that is 5 to 10 minutes. Hard mode halves this to 3000
     * to 6000.
     */
    private static final int EVENT_MAX = 12000;  // 10 min

    // ── State ─────────────────────────────────────────────────────────────
    private static int eventTick = 0;
    /**
     * Holds 0 only until the first scheduler tick. After that it is redrawn every time an event
     * fires, and eventTick, the count of ticks since the last fire, is compared against it.
     */
    private static int nextEventIn = 0; // ticks until next event fires

    /**
     * A single generator is shared by every roll in the class: timing, event choice, target
     * player, chat variant, sounds and angles.
     */
    private static final Random RANDOM = new Random();

    // ── Tick entry point ──────────────────────────────────────────────────
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        tickFakeHealth(server);
        tickScheduledChats(server, server.getTickCount());
        tickScheduledDoorCloses(server, server.getTickCount());
        DontTurnBackEvent.tickAll(server);
        // The scheduler runs after the queue loops above it. Anything it queues this tick, such as
        // a chat with fireAtTick equal to now or a new door close, is first checked on the next
        // tick.
        tick(server);
    }

    // ── Helper ────────────────────────────────────────────────────────────
    @Nullable
    private static ServerPlayer pickRandom(List<ServerPlayer> players) {
        // Returns null for an empty list. Every caller checks for null before using the result.
        if (players.isEmpty()) return null;
        return players.get(RANDOM.nextInt(players.size()));
    }

    // ── Fake health system ────────────────────────────────────────────────
    private static final java.util.Map<java.util.UUID, FakeHealthData> fakeHealthPlayers = new java.util.HashMap<>();
    /**
     * 600 ticks is 30 seconds at 20 ticks per second, counted down once per server tick in
     * tickFakeHealth.
     */
    private static final int FAKE_HEALTH_DURATION = 600; // 30 seconds

    /**
     * realHealth is the health that will be restored, and it grows as the player heals during the
     * effect. ticksRemaining is the countdown to that restore.
     */
    private static class FakeHealthData {
        float realHealth;
        int ticksRemaining;

        FakeHealthData(float realHealth, int ticks) {
            this.realHealth = realHealth;
            this.ticksRemaining = ticks;
        }
    }

    /**
     * True from startFakeHealth until the countdown ends, the player logs out, or
     * clearFakeHealthAndGetReal removes the entry.
     */
    public static boolean hasFakeHealth(ServerPlayer player) {
        return fakeHealthPlayers.containsKey(player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Gives back the real health before the player is saved on leaving.
        if (event.getEntity() instanceof ServerPlayer player) clearFakeHealthAndGetReal(player);
    }

    /**
     * Removes the entry and puts the stored health back, for example setting and returning 14.0 if
     * 14.0 was stored. With no entry, health is left as it is and the current value is returned.
     */
    public static float clearFakeHealthAndGetReal(ServerPlayer player) {
        FakeHealthData data = fakeHealthPlayers.remove(player.getUUID());
        if (data == null) return player.getHealth();
        player.setHealth(data.realHealth);
        return data.realHealth;
    }

    /**
     * Goes through the same guards as the random event, so creative or spectator players and
     * players already affected are skipped.
     */
    public static void startFakeHealthForCommand(ServerPlayer player) {
        startFakeHealth(player);
    }

    /**
     * Stores the current health and pins the player at 0.5. Players already in the map are
     * skipped, so a second trigger can't overwrite the stored real health with the pinned 0.5.
     */
    private static void startFakeHealth(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator()) return;
        if (fakeHealthPlayers.containsKey(player.getUUID())) return;

        float realHealth = player.getHealth();
        fakeHealthPlayers.put(player.getUUID(), new FakeHealthData(realHealth, FAKE_HEALTH_DURATION));

        player.setHealth(0.5F);
    }

    private static void tickFakeHealth(MinecraftServer server) {
        // The empty check skips building an iterator on the many ticks when no one is affected.
        if (fakeHealthPlayers.isEmpty()) return;

        java.util.Iterator<java.util.Map.Entry<java.util.UUID, FakeHealthData>> iter = fakeHealthPlayers.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            java.util.UUID uid = entry.getKey();
            FakeHealthData data = entry.getValue();

            // The countdown runs even on the tick the player turns out to be offline; that entry
            // is dropped, since onPlayerLoggedOut gave the real health back when they left.
            data.ticksRemaining--;

            ServerPlayer player = server.getPlayerList().getPlayer(uid);
            if (player == null) { iter.remove(); continue; }

            // While ticks remain, any health above 0.5 gained since the last tick is credited to
            // realHealth, capped at max health, and health is then forced back to 0.5. For
            // example, realHealth 12 with health regenerated to 1.5 gives realHealth 13 and health
            // 0.5. Only gains are credited.
            if (data.ticksRemaining > 0) {
                if (player.getHealth() > 0.5F) {
                    float healed = player.getHealth() - 0.5F;
                    data.realHealth = Math.min(player.getMaxHealth(), data.realHealth + healed);
                }
                player.setHealth(0.5F);
            } else {
                player.setHealth(data.realHealth);
                iter.remove();
            }
        }
    }

    // ── Fake chat system ───────────────────────────────────────────────────
    private static final String[] CAVE_SOUNDS = {
        "minecraft:ambient.cave",
        "minecraft:ambient.basalt_deltas.mood",
        "minecraft:ambient.crimson_forest.mood",
        "minecraft:ambient.nether_wastes.mood",
        "minecraft:ambient.soul_sand_valley.mood",
        "minecraft:ambient.warped_forest.mood"
    };

    /**
     * Pending chat lines. Each entry is sent on the first tick whose count is at least fireAtTick
     * and is then removed.
     */
    private static final java.util.List<ScheduledChat> scheduledChats = new java.util.ArrayList<>();

    /**
     * playCaveSound adds a random ambient sound at the origin player's position when the line is
     * sent.
     */
    private static class ScheduledChat {
        final java.util.UUID playerUUID;
        final Component message;
        final int fireAtTick;
        final boolean playCaveSound;

        ScheduledChat(java.util.UUID playerUUID, Component message, int fireAtTick, boolean playCaveSound) {
            this.playerUUID = playerUUID;
            this.message = message;
            this.fireAtTick = fireAtTick;
            this.playCaveSound = playCaveSound;
        }
    }

    public static void startFakeChatForCommand(ServerPlayer player) {
        startFakeChat(player);
    }

    /**
     * Allows one pending sequence per player: it returns if any entry for this UUID is still
     * queued. It then picks one of four variants, whose first line is due at the current tick
     * count.
     */
    private static void startFakeChat(ServerPlayer player) {
        java.util.UUID uid = player.getUUID();
        for (var chat : scheduledChats) {
            if (chat.playerUUID.equals(uid)) return;
        }

        int now = player.getServer().getTickCount();
        int pick = RANDOM.nextInt(4);

        switch (pick) {
            case 0:
                scheduledChats.add(new ScheduledChat(uid, Component.literal("").append(Component.literal("<").withStyle(style -> style.withColor(0xFFFFFF)))
                    .append(Component.literal("\u00a7kEXEC_VOID").withStyle(style -> style.withColor(0xFFFFFF)))
                    .append(Component.literal("> ").withStyle(style -> style.withColor(0xFFFFFF)))
                    .append(Component.literal("\u00a7k||||||||||||||||").withStyle(style -> style.withColor(0xFFFFFF))), now, false));
                break;
            case 1:
                scheduledChats.add(new ScheduledChat(uid, Component.literal("I see you").withStyle(style -> style.withColor(0xFFFFFF)), now, false));
                break;
            case 2:
                Component errorMsg = Component.literal("").append(Component.literal("OpenGL Error").withStyle(style -> style.withColor(0xFFFF00)))
                    .append(Component.literal(": 1282 (Invalid operation)").withStyle(style -> style.withColor(0xFFFFFF)));
                Component finalMsg = Component.literal("").append(Component.literal("OpenGL Error").withStyle(style -> style.withColor(0xFFFF00)))
                    .append(Component.literal(": 0000 (I see you)").withStyle(style -> style.withColor(0xFFFFFF)));
                
                // Four entries 40 ticks (2 seconds) apart: the error at now, now+40 and now+80,
                // then the final line with a cave sound at now+120. The duplicate check above
                // blocks a new sequence for this player until the last entry is sent or dropped.
                scheduledChats.add(new ScheduledChat(uid, errorMsg, now, false));
                scheduledChats.add(new ScheduledChat(uid, errorMsg, now + 40, false));
                scheduledChats.add(new ScheduledChat(uid, errorMsg, now + 80, false));
                scheduledChats.add(new ScheduledChat(uid, finalMsg, now + 120, true));
                break;
            case 3:
                scheduledChats.add(new ScheduledChat(uid, Component.literal("exec.now").withStyle(style -> style.withColor(0xFFFFFF)), now, false));
                break;
        }
    }

    /**
     * Each due line goes to every online player, not only the player it was started for. That
     * origin player serves only as the presence check and the sound position.
     */
    private static void tickScheduledChats(MinecraftServer server, int currentTick) {
        if (scheduledChats.isEmpty()) return;

        java.util.Iterator<ScheduledChat> iter = scheduledChats.iterator();
        while (iter.hasNext()) {
            ScheduledChat chat = iter.next();
            // Entries that are not yet due stay queued untouched.
            if (currentTick < chat.fireAtTick) continue;

            ServerPlayer originPlayer = server.getPlayerList().getPlayer(chat.playerUUID);
            // If the origin player is offline when the entry comes due, the entry is dropped
            // without being sent.
            if (originPlayer == null) { iter.remove(); continue; }

            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                sp.sendSystemMessage(chat.message);
            }

            if (chat.playCaveSound) {
                // The null player argument means no one is excluded from hearing it. Pitch is
                // drawn from 0.8 up to 1.2.
                String soundId = CAVE_SOUNDS[RANDOM.nextInt(CAVE_SOUNDS.length)];
                net.minecraft.sounds.SoundEvent sound = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(ResourceLocation.parse(soundId));
                originPlayer.serverLevel().playSound(null, originPlayer.blockPosition(), sound, net.minecraft.sounds.SoundSource.AMBIENT, 1.0F, 0.8F + RANDOM.nextFloat() * 0.4F);
            }
            iter.remove();
        }
    }

    // ── Scheduled door close ──────────────────────────────────────────────
    private static final java.util.List<ScheduledDoorClose> scheduledDoorCloses = new java.util.ArrayList<>();
    private static final int DOOR_CLOSE_DELAY = 40; // 2 seconds

    /**
     * Holds only the lower half's position; the upper half is reached with above() when the close
     * runs.
     */
    private static class ScheduledDoorClose {
        final net.minecraft.server.level.ServerLevel level;
        final net.minecraft.core.BlockPos lowerPos;
        final int fireAtTick;

        ScheduledDoorClose(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos lowerPos, int fireAtTick) {
            this.level = level;
            this.lowerPos = lowerPos;
            this.fireAtTick = fireAtTick;
        }
    }

    /**
     * For each due entry, both halves are passed to closeDoor and the close sound plays at the
     * lower half. The sound plays whether or not either half was still open.
     */
    private static void tickScheduledDoorCloses(MinecraftServer server, int currentTick) {
        if (scheduledDoorCloses.isEmpty()) return;

        java.util.Iterator<ScheduledDoorClose> iter = scheduledDoorCloses.iterator();
        while (iter.hasNext()) {
            ScheduledDoorClose entry = iter.next();
            if (currentTick < entry.fireAtTick) continue;

            closeDoor(entry.level, entry.lowerPos);
            closeDoor(entry.level, entry.lowerPos.above());
            entry.level.playSound(null, entry.lowerPos, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 1.0F);
            iter.remove();
        }
    }

    /**
     * Changes only a door block whose OPEN is true. Anything else now at pos, such as a broken or
     * replaced door, is left as it is.
     */
    private static void closeDoor(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock && state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)
                && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)) {
            level.setBlockAndUpdate(pos, state.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN, false));
        }
    }

    // ── Public command methods ────────────────────────────────────────────
    public static void openDoorsForCommand(net.minecraft.server.level.ServerLevel level, ServerPlayer player) {
        // The command hooks call the same implementations the scheduler uses, bypassing its timer
        // and weights.
        openAllDoorsNearby(level, player);
    }

    public static void strikeLightningForCommand(net.minecraft.server.level.ServerLevel level, ServerPlayer player) {
        strikeSilentLightning(level, player);
    }

    public static void playPhantomSoundForCommand(net.minecraft.server.level.ServerLevel level, ServerPlayer player) {
        playPhantomSound(level, player);
    }

    // ── Main scheduler tick ──────────────────────────────────────────────
    public static void tick(MinecraftServer server) {
        // Counts ticks since the last event fired and is reset to 0 when one fires.
        eventTick++;

        // Reached only on the very first call, to set the first deadline. For example, nextInt
        // returning 2500 gives a base of 8500, or 4250 in hard mode.
        if (nextEventIn == 0) {
            int base = EVENT_MIN + RANDOM.nextInt(EVENT_MAX - EVENT_MIN + 1);
            boolean hardmode;
            // If reading the config value throws, hard mode counts as off.
            try { hardmode = Config.ENABLE_HARDMODE.get(); } catch (Exception e) { hardmode = false; }
            nextEventIn = hardmode ? Math.max(20, base / 2) : base;
        }

        if (eventTick < nextEventIn) return;

        // The counter is reset and the next deadline drawn before the overworld and player checks.
        // An interval with no overworld players therefore uses up its turn instead of firing the
        // moment someone joins.
        eventTick = 0;
        int base = EVENT_MIN + RANDOM.nextInt(EVENT_MAX - EVENT_MIN + 1);
        boolean hardmode;
        try { hardmode = Config.ENABLE_HARDMODE.get(); } catch (Exception e) { hardmode = false; }
        nextEventIn = hardmode ? Math.max(20, base / 2) : base;

        net.minecraft.server.level.ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) return;

        // Only players in the overworld can be targeted, and only the overworld's time is changed.
        List<ServerPlayer> players = overworld.players();
        if (players.isEmpty()) return;

        // The roll bands are in pickWeightedEvent. The switch runs only the cases listed here.
        int event = pickWeightedEvent();

        switch (event) {
            case 0 -> {
                // Integer division finds the current day, and 18000 is added, which sets the time
                // to midnight of that day. For example, 30500 becomes 42000, and 45000 also
                // becomes 42000. Every overworld player then gets a ForceNightPacket.
                long currentDay = overworld.getDayTime() / 24000L;
                long nightTime = currentDay * 24000L + 18000L;
                overworld.setDayTime(nightTime);
                for (ServerPlayer player : players) {
                    PacketDistributor.sendToPlayer(player, new ForceNightPacket());
                }
            }
            case 1 -> {
                ServerPlayer target = pickRandom(players);
                if (target != null) PacketDistributor.sendToPlayer(target, new FakeExplosionPacket());
            }
            case 2 -> {
                ServerPlayer target = pickRandom(players);
                if (target != null) PacketDistributor.sendToPlayer(target, new FakeFootstepsPacket());
            }
            case 4 -> {
                ServerPlayer target = pickRandom(players);
                if (target != null) {
                    // Yaw is drawn from 0 to 360 degrees, and pitch from -90 to 90.
                    float yaw = RANDOM.nextFloat() * 360.0F;
                    float pitch = RANDOM.nextFloat() * 180.0F - 90.0F;
                    PacketDistributor.sendToPlayer(target, new ForceLookRandomPacket(yaw, pitch));
                }
            }
            case 5 -> {
                ServerPlayer target = pickRandom(players);
                // A player already in an active DontTurnBackEvent is not triggered again.
                if (target != null && !DontTurnBackEvent.isActive(target)) DontTurnBackEvent.trigger(target);
            }
            case 6 -> {
                ServerPlayer target = pickRandom(players);
                if (target != null) openAllDoorsNearby(target.serverLevel(), target);
            }
            case 7 -> {
                ServerPlayer target = pickRandom(players);
                if (target != null) strikeSilentLightning(target.serverLevel(), target);
            }
            case 8 -> {
                ServerPlayer target = pickRandom(players);
                if (target != null) startFakeHealth(target);
            }
            case 9 -> {
                ServerPlayer target = pickRandom(players);
                if (target != null) playPhantomSound(target.serverLevel(), target);
            }
            case 10 -> {
                ServerPlayer target = pickRandom(players);
                if (target != null) startFakeChat(target);
            }
        }
    }

    // ── Event implementations ────────────────────────────────────────────
    private static void openAllDoorsNearby(net.minecraft.server.level.ServerLevel level, ServerPlayer player) {
        // Scans a 17 by 9 by 17 box (x and z within 8, y within 4) around the player, 2601
        // positions. Each door is handled from its lower half. Every closed door found is opened
        // with a sound and gets a close queued 40 ticks later. Doors that are already open are
        // neither touched nor queued.
        net.minecraft.core.BlockPos center = player.blockPosition();
        int radius = 8;
        int now = level.getServer().getTickCount();

        for (int x = -radius; x <= radius; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    net.minecraft.core.BlockPos pos = center.offset(x, y, z);
                    net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
                    if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock && state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)) {
                        // Upper halves are skipped so each door is handled once, from its lower
                        // half.
                        if (state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF) && 
                            state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
                            continue;
                        }
                        if (!state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)) {
                            level.setBlockAndUpdate(pos, state.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN, true));
                            net.minecraft.core.BlockPos upperPos = pos.above();
                            net.minecraft.world.level.block.state.BlockState upperState = level.getBlockState(upperPos);
                            // The block above is checked again to be a door with OPEN before it is
                            // set, so a non-door block there is not changed.
                            if (upperState.getBlock() instanceof net.minecraft.world.level.block.DoorBlock && upperState.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)) {
                                level.setBlockAndUpdate(upperPos, upperState.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN, true));
                            }
                            level.playSound(null, pos, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1.0F, 1.0F);
                            // The close time is counted from the tick count read once before the
                            // scan, so every door opened in one call closes on the same tick.
                            scheduledDoorCloses.add(new ScheduledDoorClose(level, pos, now + DOOR_CLOSE_DELAY));
                        }
                    }
                }
            }
        }
    }

    /**
     * Spawns a lightning bolt at the player's exact coordinates. setVisualOnly makes the bolt
     * visual only, so it does not set fires or strike entities.
     */
    private static void strikeSilentLightning(net.minecraft.server.level.ServerLevel level, ServerPlayer player) {
        net.minecraft.world.entity.LightningBolt bolt = net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
        // If the entity type fails to create the bolt, the method does nothing.
        if (bolt == null) return;
        bolt.moveTo(player.getX(), player.getY(), player.getZ());
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    /**
     * Places the sound on a ring 5 to 15 blocks from the player horizontally. For example, angle 0
     * and distance 5 give offX 5 and offZ 0. It plays with a null player, so all nearby players
     * hear it, at a pitch from 0.8 up to 1.2.
     */
    private static void playPhantomSound(net.minecraft.server.level.ServerLevel level, ServerPlayer player) {
        String soundId = CAVE_SOUNDS[RANDOM.nextInt(CAVE_SOUNDS.length)];
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        double dist = 5.0 + RANDOM.nextDouble() * 10.0;
        double offX = Math.cos(angle) * dist;
        double offZ = Math.sin(angle) * dist;
        // The vertical offset ranges from -3 up to, but not including, 3.
        double offY = (RANDOM.nextDouble() - 0.5) * 6.0;

        net.minecraft.sounds.SoundEvent sound = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(ResourceLocation.parse(soundId));
        level.playSound(
                null,
                player.getX() + offX,
                player.getY() + offY,
                player.getZ() + offZ,
                sound,
                net.minecraft.sounds.SoundSource.AMBIENT,
                1.0F,
                0.8F + RANDOM.nextFloat() * 0.4F
        );
    }

    // ── Weighted random picker ───────────────────────────────────────────
    private static int pickWeightedEvent() {
        // Takes a roll from 0 to 99 and matches it against cumulative bands. That gives event 0 a
        // 3% chance; 1 to 4 get 10% each, 5 gets 8%, 6 and 7 get 7%, 8 gets 6%, 9 gets 9%, 10 gets
        // 6%, and 11 gets the remaining 14%. For example, a roll of 50 returns 5.
        int roll = RANDOM.nextInt(100);
        if (roll < 3) return 0;
        if (roll < 13) return 1;
        if (roll < 23) return 2;
        if (roll < 33) return 3;
        if (roll < 43) return 4;
        if (roll < 51) return 5;
        if (roll < 58) return 6;
        if (roll < 65) return 7;
        if (roll < 71) return 8;
        if (roll < 80) return 9;
        if (roll < 86) return 10;
        return 11;
    }
}
