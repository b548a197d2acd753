/*
 * Runs a one-shot scripted kill sequence for a stationary mob that exists only at the Overworld
 * surface and ignores ordinary damage. On its first server tick it plays a sound to every online
 * player and locks onto the nearest living non-spectator within 128 blocks. It also switches
 * creative players to survival, optionally sends a screen flash, and unlocks a lore entry. On
 * later ticks it keeps facing the closest player, turns every non-spectator's view toward itself
 * and sends alternating chat lines. On its 60th tick it stops all client sounds, queues a kill
 * sound, kills players within 3 blocks or else the locked target, clears the flash and discards
 * itself; soundPlayed and hasKilled gate the first-tick setup and the end.
 */
package com.jalviren.array.entity;

import com.jalviren.array.Config;
import com.jalviren.array.damage.ModDamageTypes;
import com.jalviren.array.lorebook.LoreBookEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class InvalidHereIAmEntity extends Monster {

    /**
     * Compared with aliveTicks, which becomes 1 on the first tick that gets past the early exits,
     * so the kill runs on the 60th such tick.
     */
    private static final int KILL_TICK = 60;
    private static final double KILL_RANGE = 3.0;
    /**
     * A chat line goes out every 4 ticks while chatSpamCount is below 20 (twice this count);
     * because the kill at tick 60 ends the entity, only ticks 4, 8, ... 60 fire, which is 15
     * lines.
     */
    private static final int CHAT_SPAM_INTERVAL = 4;
    private static final int CHAT_SPAM_COUNT = 10;
    /**
     * Each of these timers increments before its check, so player views are first turned on tick 2
     * and then every 2nd tick, and the mob's own facing first updates on tick 3 and then every
     * 3rd.
     */
    private static final int LOOK_INTERVAL = 2;
    private static final int FACE_INTERVAL = 3;

    private int aliveTicks = 0;
    private boolean soundPlayed = false;
    /**
     * Set by executeKill and by every exit path; tick returns early while it is true, and a kill
     * in range stops the out-of-range target kill.
     */
    private boolean hasKilled = false;
    private boolean loreUnlocked = false;
    private int chatSpamCount = 0;
    private int chatSpamTimer = 0;
    private int lookTimer = 0;
    private int faceTimer = 0;

    @Nullable
    private UUID targetUUID = null;

    @Nullable
    private Player cachedFacing = null;

    public InvalidHereIAmEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        this.setNoGravity(true);
    }

    /**
     * The high health plays no part in combat, because hurt never applies damage; zero speed and
     * full knockback resistance keep the mob in place.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 9999.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * Natural despawning is disabled: checkDespawn does nothing and persistence is required.
     */
    @Override
    public void checkDespawn() { }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean shouldShowName() { return false; }

    @Override
    public int getMaxFallDistance() { return 100; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            this.discard();
            return true;
        }
        return false;
    }

    @Override
    protected void registerGoals() { }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        // Peaceful difficulty and leaving the Overworld surface are checked on every tick, so
        // either ends the sequence at once, even partway through.
        if (this.level() instanceof ServerLevel sl && sl.getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) {
            this.discard(); return;
        }
        if (this.level() instanceof ServerLevel sl2 && !isAtSurface(sl2, this.blockPosition())) {
            this.discard(); return;
        }
        // If already killed, do nothing — don't even lock movement
        if (hasKilled) return;

        // Lock movement and prevent flying/falling
        if (!this.getDeltaMovement().equals(Vec3.ZERO)) {
            // Velocity from any source is cleared each tick so the mob stays where it spawned.
            this.setDeltaMovement(Vec3.ZERO);
        }
        this.setNoGravity(true);
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        // If the target player is already dead, abort -- don't trigger lockdown
        if (targetUUID != null) {
            // An offline target yields null here, so the sequence carries on without a locked
            // target.
            ServerPlayer tp = getTargetPlayer();
            if (tp != null && !tp.isAlive()) {
                // Player died, not because of us -- just disappear silently
                for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                    // Turns the flash off for everyone, since the first tick sends it to all
                    // players.
                    ModNetwork.sendInvalidHereIAmFlash(sp, false);
                }
                hasKilled = true;
                this.discard();
                return;
            }
        }

        // First tick: play sound, start kill sequence
        if (!soundPlayed) {
            // Set before the work below so the setup runs once per entity instance.
            soundPlayed = true;

            for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                // Played at each listener's own coordinates in their own level, so every online
                // player hears it regardless of distance to the mob.
                sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                        ModSounds.INVALID_HEREIAM.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
            }

            // Lock onto the closest player
            Player closest = findClosestPlayer();
            // If nobody alive and non-spectating is within 128 blocks, targetUUID stays null and
            // only the in-range kill at tick 60 can hit anyone.
            if (closest != null) {
                targetUUID = closest.getUUID();
            }

            for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                // Runs after target selection, so a creative player can still be the one locked
                // on; in survival the later damage then applies normally.
                if (sp.isCreative()) sp.setGameMode(GameType.SURVIVAL);
            }

            for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                // Starting the flash depends on the config toggle, but every exit path sends the
                // off signal whatever the toggle says.
                if (Config.ENABLE_SCREEN_FLASHES.get()) ModNetwork.sendInvalidHereIAmFlash(sp, true);
            }

            // Every non-spectator online player gets the lore entry, not only those near the mob.
            if (!loreUnlocked) {
                loreUnlocked = true;
                for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                    if (!sp.isSpectator()) {
                        LoreBookEvents.unlock(sp, "invalid");
                    }
                }
            }

            cachedFacing = findClosestPlayer();
        }

        aliveTicks++;

        // Keep facing closest player
        faceTimer++;
        if (faceTimer >= FACE_INTERVAL) {
            faceTimer = 0;
            cachedFacing = findClosestPlayer();
            if (cachedFacing != null) facePlayer(cachedFacing);
        }

        // Force all players to look at us
        lookTimer++;
        if (lookTimer >= LOOK_INTERVAL) {
            lookTimer = 0;
            for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                if (sp.isSpectator()) continue;
                forceLookAtMe(sp);
            }
        }

        // Chat spam alternating between two messages
        chatSpamTimer++;
        if (chatSpamTimer >= CHAT_SPAM_INTERVAL && chatSpamCount < CHAT_SPAM_COUNT * 2) {
            chatSpamTimer = 0;
            chatSpamCount++;
            // Odd counts send the first message and even counts the second, so the lines alternate
            // starting with the first.
            String msg = chatSpamCount % 2 == 1 ? "§4HERE WE ARE§r" : "§4§kINVALIDPLAYERID§r";
            for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                sp.sendSystemMessage(Component.literal(msg));
            }
        }

        // EXECUTE at tick 60 -- clear sounds first, then kill and play the kill sound on a delayed tick
        if (aliveTicks >= KILL_TICK) {
            // Stop ALL sounds so kill sound doesn't overlap
            for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                // A stop-sound packet with no source and no name stops every sound on the client,
                // including the first-tick sound.
                sp.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(null, null));
            }

            // Schedule kill sound 3 ticks later
            serverLevel.getServer().tell(new net.minecraft.server.TickTask(serverLevel.getServer().getTickCount() + 3, () -> {
                for (ServerPlayer p : serverLevel.getServer().getPlayerList().getPlayers()) {
                    p.level().playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.INVALID_KILL.get(), SoundSource.HOSTILE, 5f, 1f);
                }
            }));

            // Kill ALL players within KILL_RANGE
            for (ServerPlayer sp : java.util.List.copyOf(serverLevel.getServer().getPlayerList().getPlayers())) {
                if (sp.isSpectator()) continue;
                if (sp.level() == serverLevel && this.distanceTo(sp) <= KILL_RANGE) {
                    executeKill(sp, serverLevel);
                }
            }

            // Kill the locked target even if out of range, unless someone was already killed
            ServerPlayer tp = getTargetPlayer();
            // The target is looked up server-wide with no level check, so it can be in another
            // dimension; a kill in range has already set hasKilled and skips this.
            if (tp != null && tp.isAlive() && !tp.isSpectator() && !hasKilled) {
                executeKill(tp, serverLevel);
            }

            // Clear blackout and discard
            for (ServerPlayer sp : serverLevel.getServer().getPlayerList().getPlayers()) {
                ModNetwork.sendInvalidHereIAmFlash(sp, false);
            }
            hasKilled = true;
            this.discard();
        }
    }

    /**
     * Accepts only Overworld positions at Y 0 or above, no more than one block below the heightmap
     * value, and with open sky. Example: with a heightmap value of 70, Y 69 passes the height test
     * but Y 68 fails.
     */
    private static boolean isAtSurface(ServerLevel level, BlockPos pos) {
        if (!level.dimension().equals(Level.OVERWORLD)) return false;
        if (pos.getY() < 0) return false;
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        if (pos.getY() < surfaceY - 1) return false;
        return level.canSeeSky(pos);
    }

    private void executeKill(ServerPlayer sp, ServerLevel serverLevel) {
        // Strips protections in order: the post-hit immunity window, absorption hearts and all
        // status effects. It then sets health to 1 so that a single point of the custom damage is
        // enough to kill.
        DamageSource killSource = ModDamageTypes.invalidVoid(serverLevel, this);
        sp.invulnerableTime = 0;
        sp.setAbsorptionAmount(0);
        sp.removeAllEffects();
        sp.setHealth(1.0f);
        sp.hurt(killSource, 1.0f);
        // If the player survived the hit, health is forced to 0 and die is called directly with
        // the same source.
        if (sp.isAlive()) {
            sp.setHealth(0.0f);
            sp.die(killSource);
        }
        // Clears the flash for this victim right away; the end of tick clears it for everyone as
        // well.
        ModNetwork.sendInvalidHereIAmFlash(sp, false);
        hasKilled = true;
    }

    /**
     * Aims the player's eyes at the mob's vertical centre. Yaw follows Minecraft's convention,
     * where 0 faces +Z, hence the -90 offset on atan2. Example: a mob 3 blocks due +Z at eye level
     * gives dx 0, dz 3, atan2 90°, yaw 0, pitch 0; a target 1 block up and 1 block away
     * horizontally gives pitch -45, looking up. Teleporting to the player's current position
     * changes only their rotation.
     */
    private void forceLookAtMe(ServerPlayer sp) {
        double targetY = this.getY() + this.getBbHeight() * 0.5;
        double dx = this.getX() - sp.getX();
        double dy = targetY - sp.getEyeY();
        double dz = this.getZ() - sp.getZ();
        double distH = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, distH));
        sp.connection.teleport(sp.getX(), sp.getY(), sp.getZ(), yaw, pitch);
    }

    /**
     * Writes the current and previous yaw for rotation, body and head alike, so clients show the
     * new heading without easing from the old one; pitch is left unchanged.
     */
    private void facePlayer(Player player) {
        double dx = player.getX() - this.getX();
        double dz = player.getZ() - this.getZ();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        this.yRotO = yaw;
        this.yBodyRot = yaw;
        this.yBodyRotO = yaw;
        this.setYHeadRot(yaw);
    }

    // Get the specific player we locked onto
    @Nullable
    private ServerPlayer getTargetPlayer() {
        // Returns null when no target was chosen, the server is unavailable, or the player is
        // offline.
        if (targetUUID != null && this.level().getServer() != null) {
            return this.level().getServer().getPlayerList().getPlayer(targetUUID);
        }
        return null;
    }

    @Nullable
    private Player findClosestPlayer() {
        // Searches a box reaching 128 blocks beyond the bounding box in this level for living
        // non-spectators, creative players included, and keeps the one with the smallest squared
        // distance; on a tie the first one found wins, and it returns null when the box holds
        // nobody.
        List<Player> players = this.level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(128.0),
                p -> p.isAlive() && !p.isSpectator()
        );
        Player closest = null;
        double closestDist = Double.MAX_VALUE;
        for (Player p : players) {
            double d = this.distanceToSqr(p);
            if (d < closestDist) { closestDist = d; closest = p; }
        }
        return closest;
    }

    /**
     * Null sounds keep the mob silent; all audio is sent explicitly from tick.
     */
    @Nullable @Override
    protected SoundEvent getAmbientSound() { return null; }
    @Nullable @Override
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable @Override
    protected SoundEvent getDeathSound() { return null; }
}
