/*
 * A scripted, invulnerable monster that walks up to a surviving player, speaks five chat lines,
 * and then replaces itself with another mod entity. Server-side tick() runs a state machine:
 * WAITING picks the nearest survival-mode player, APPROACHING paths toward them, DIALOGUE sends
 * the lines on a timer, SPAWNING_OBSOLETE waits and spawns, and DONE is inert. State, counters and
 * the target UUID are saved to NBT, so a reload resumes mid-sequence. While the entity is loaded
 * on the server it keeps ModEvents' active flag set and clears it when removed, and in the
 * obsolete dimension it also discards nearby foreign mobs every tick.
 */
package com.jalviren.array.entity;

import com.jalviren.array.events.ModEvents;
import com.jalviren.array.world.ObsoleteDimension;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ObsoletePlayerEntity extends Monster implements GeoEntity {

    /**
     * Per-instance GeckoLib animation state returned by getAnimatableInstanceCache().
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation ANIM_IDLE =
            RawAnimation.begin().thenLoop("animation.player.idle");
    private static final RawAnimation ANIM_WALK =
            RawAnimation.begin().thenLoop("animation.player.walk");

    /**
     * Synced to clients; true from the start of DIALOGUE onward, and rebuilt from the saved state
     * on load rather than read from the tag.
     */
    private static final EntityDataAccessor<Boolean> DATA_TRIGGERED =
            SynchedEntityData.defineId(ObsoletePlayerEntity.class, EntityDataSerializers.BOOLEAN);

    private static final double DETECT_RANGE     = 150.0;
    private static final double APPROACH_STOP_DISTANCE = 15.0;
    private static final double WALK_SPEED       =   0.30;
    private static final int    DIALOGUE_PAUSE_TICKS = 60;

    private enum State { WAITING, APPROACHING, DIALOGUE, SPAWNING_OBSOLETE, DONE }

    /**
     * Counter meaning depends on the state: the re-path tick count in APPROACHING and the spawn
     * delay in SPAWNING_OBSOLETE; it is reset to 0 on each of those transitions.
     */
    private State currentState       = State.WAITING;
    private int   stateTicks         = 0;
    /**
     * Index of the next DIALOGUE_LINES entry to send; reaching DIALOGUE_LINES.length (5) ends the
     * dialogue.
     */
    private int   dialogueIndex      = 0;  
    private int   dialoguePauseTicks = 0; 
    /**
     * This flag is not saved, so it is false after a reload, and tick() registers the entity
     * again. setRemoved() only clears the flag that this instance set.
     */
    private boolean activeStateRegistered = false;
    /**
     * Saved to NBT, so the fake join message is broadcast at most once per entity, even across
     * reloads.
     */
    private boolean joinMessageSent    = false;
    /**
     * Player chosen in WAITING; kept as a UUID so it survives saving and can be looked up again
     * each tick.
     */
    @Nullable private UUID targetPlayerUUID = null;

    private static final String[] DIALOGUE_LINES = {
        "Hey!!",
        "It's me!",
        "Don't you remember me...?",
        "...No?",
        "Maybe this will remind you."
    };

    public ObsoletePlayerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // Keeps the entity from being despawned by distance while the sequence is pending.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Movement speed feeds the navigation moveTo calls, which use a 1.0 modifier, so the
        // entity walks at 0.30.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,         1.0)
                .add(Attributes.MOVEMENT_SPEED,     WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE,       64.0)
                .add(Attributes.ATTACK_DAMAGE,      0.0)   // does NOT hurt the player
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TRIGGERED, false);
    }

    public boolean isTriggered() {
        return this.entityData.get(DATA_TRIGGERED);
    }

    private void setTriggered(boolean val) {
        this.entityData.set(DATA_TRIGGERED, val);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(5.0);
    }

    @Override
    protected void registerGoals() {
        // No goals — AI driven entirely by tick()
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Rejects every damage source, so the entity cannot be killed by damage; with 1 max
        // health, any damage that got through would kill it.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("PlayerEntityState",        currentState.name());
        tag.putInt("PlayerEntityStateTicks",      stateTicks);
        tag.putInt("PlayerEntityDialogueIndex",   dialogueIndex);
        tag.putInt("PlayerEntityDialoguePause",   dialoguePauseTicks);
        tag.putBoolean("PlayerEntityJoinMessageSent", joinMessageSent);
        if (targetPlayerUUID != null)
            tag.putUUID("PlayerEntityTarget", targetPlayerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // An unknown or renamed state name falls back to WAITING instead of failing the load;
        // missing keys leave the field defaults in place.
        if (tag.contains("PlayerEntityState")) {
            try { currentState = State.valueOf(tag.getString("PlayerEntityState")); }
            catch (IllegalArgumentException ignored) { currentState = State.WAITING; }
        }
        if (tag.contains("PlayerEntityStateTicks"))    stateTicks         = tag.getInt("PlayerEntityStateTicks");
        if (tag.contains("PlayerEntityDialogueIndex")) dialogueIndex      = tag.getInt("PlayerEntityDialogueIndex");
        if (tag.contains("PlayerEntityDialoguePause")) dialoguePauseTicks = tag.getInt("PlayerEntityDialoguePause");
        if (tag.contains("PlayerEntityJoinMessageSent")) joinMessageSent   = tag.getBoolean("PlayerEntityJoinMessageSent");
        if (tag.contains("PlayerEntityTarget"))        targetPlayerUUID   = tag.getUUID("PlayerEntityTarget");
        // DIALOGUE, SPAWNING_OBSOLETE and DONE all come after the approach finished, so the
        // triggered flag is true exactly for those states.
        setTriggered(currentState == State.DIALOGUE || currentState == State.SPAWNING_OBSOLETE
                || currentState == State.DONE);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Clients return early, so only the server sets the shared active flag and sends chat.
        if (!level().isClientSide()) {
            ModEvents.setObsoletePlayerActive(true);
            activeStateRegistered = true;
            sendJoinMessage();
        }
    }

    private void sendJoinMessage() {
        if (joinMessageSent) return;
        // Marked sent before the level check, so a non-server level also counts as sent.
        joinMessageSent = true;
        if (!(level() instanceof ServerLevel sl)) return;
        Component msg = Component.literal("Player joined the game")
                                 .withStyle(ChatFormatting.YELLOW);
        for (ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            sp.sendSystemMessage(msg);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // All AI runs on the server; clients only render and animate from synced position and
        // data.
        if (level().isClientSide()) return;

        // Re-register as active if not yet done
        if (!activeStateRegistered) {
            ModEvents.setObsoletePlayerActive(true);
            activeStateRegistered = true;
        }

        // Runs before the state switch on every server tick, in every state.
        pauseNearbySpawns();

        switch (currentState) {
            case WAITING            -> tickWaiting();
            case APPROACHING        -> tickApproaching();
            case DIALOGUE           -> tickDialogue();
            case SPAWNING_OBSOLETE  -> tickSpawningObsolete();
            case DONE               -> {} // inert after spawning
        }
    }

    private void pauseNearbySpawns() {
        if (!(level() instanceof ServerLevel sl)) return;
        if (!isInObsoleteDimension()) return;

        AABB killBox = this.getBoundingBox().inflate(128.0);
        // Scans a box 128 blocks out from the hitbox on each side and keeps entities that are
        // alive, not this entity, not registered under the brokenarray namespace, and not players;
        // of these, only Mob instances are discarded, so non-mob entities such as items survive.
        for (Entity entity : sl.getEntitiesOfClass(Entity.class, killBox,
                e -> e.isAlive()
                  && e != this
                  && !isBrokenArrayEntity(e)
                  && !(e instanceof Player))) {
            if (entity instanceof Mob mob) {
                mob.discard();
            }
        }
    }

    private boolean isInObsoleteDimension() {
        return level().dimension().equals(ObsoleteDimension.OBSOLETE_DIM);
    }

    private boolean isBrokenArrayEntity(Entity entity) {
        ResourceLocation id = EntityType.getKey(entity.getType());
        return id.getNamespace().equals("brokenarray");
    }

    private void tickWaiting() {
        // Stops navigation every tick so the entity stands still until a target appears.
        getNavigation().stop();
        // Has no range limit: any eligible player in the same level is chosen, however far away.
        Player target = findNearestSurvivalPlayer();
        if (target == null) return;

        targetPlayerUUID = target.getUUID();
        currentState     = State.APPROACHING;
        stateTicks       = 0;
    }

    private void tickApproaching() {
        if (!(level() instanceof ServerLevel sl)) return;

        // Resolve target
        if (targetPlayerUUID == null) {
            currentState = State.WAITING;
            return;
        }

        Player target = sl.getPlayerByUUID(targetPlayerUUID);
        // Creative or spectator players drop the chase just as findNearestSurvivalPlayer ignores
        // them; the next WAITING tick may pick another player.
        if (target == null || !target.isAlive() || target.isCreative() || target.isSpectator()) {
            // Player went offline, died or is in creative/spectator — reset to waiting
            currentState     = State.WAITING;
            targetPlayerUUID = null;
            return;
        }

        double dist = this.distanceTo(target);
        this.getLookControl().setLookAt(target, 30f, 30f);

        if (dist <= APPROACH_STOP_DISTANCE) {
            // Close enough — start dialogue
            getNavigation().stop();
            currentState      = State.DIALOGUE;
            stateTicks        = 0;
            dialogueIndex     = 0;
            dialoguePauseTicks = 0;
            setTriggered(true);
            return;
        }

        // Re-path toward the player every 5 ticks
        stateTicks++;
        // Path requests are throttled: stateTicks 5, 10, 15 and so on call moveTo, and the ticks
        // between keep following the current path.
        if (stateTicks % 5 == 0) {
            getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
        }
    }

    private void tickDialogue() {
        // Hold position — dialogue plays out
        getNavigation().stop();
        // Keeps facing the target while talking; a missing target is tolerated here and does not
        // abort the dialogue.
        if (targetPlayerUUID != null && level() instanceof ServerLevel sl) {
            Player target = sl.getPlayerByUUID(targetPlayerUUID);
            if (target != null) this.getLookControl().setLookAt(target, 30f, 30f);
        }

        // Checked before the pause counter, so the state change happens on the tick after the
        // fifth line is sent.
        if (dialogueIndex >= DIALOGUE_LINES.length) {
            // All lines delivered, begin obsolete spawn
            currentState     = State.SPAWNING_OBSOLETE;
            stateTicks       = 0;
            return;
        }

        dialoguePauseTicks++;
        if (dialoguePauseTicks >= DIALOGUE_PAUSE_TICKS) {
            dialoguePauseTicks = 0;
            // Fire the next line
            if (level() instanceof ServerLevel serverLevel) {
                Component msg = Component.literal("<Player> " + DIALOGUE_LINES[dialogueIndex]);
                for (ServerPlayer sp : serverLevel.players()) {
                    // Only players in this level within 64 blocks receive the line, so nearby
                    // bystanders see it as well as the target.
                    if (this.distanceTo(sp) <= 64) sp.sendSystemMessage(msg);
                }
            }
            dialogueIndex++;
        }
    }

    private void tickSpawningObsolete() {
        // Wait 40 ticks, then spawn
        stateTicks++;
        // The counter starts at 0 on entry, so the spawn happens on the 40th tick in this state.
        if (stateTicks < 40) return;

        if (level() instanceof ServerLevel sl) {
            // Spawn the Obsolete at this location
            Entity obsolete = ModEntities.OBSOLETE.get().create(sl);
            // If create returns null, nothing spawns, but the entity still moves to DONE and is
            // discarded.
            if (obsolete != null) {
                // The spawned entity takes this entity's position and yaw, with pitch reset to 0.
                obsolete.moveTo(getX(), getY(), getZ(), getYRot(), 0f);
                sl.addFreshEntity(obsolete);
            }
        }

        currentState = State.DONE;
        // discard() ends in setRemoved(), which clears the active flag.
        this.discard();
    }

    @Override
    public void setRemoved(Entity.RemovalReason reason) {
        // Only the server instance that registered as active clears the flag. Chunk unloads and
        // dimension changes reach here without going through remove().
        if (activeStateRegistered && !level().isClientSide()) {
            ModEvents.setObsoletePlayerActive(false);
            activeStateRegistered = false;
        }
        super.setRemoved(reason);
    }

    @Nullable
    private Player findNearestSurvivalPlayer() {
        // Returns null on the client, or when no alive, non-creative, non-spectator player is in
        // the level; on equal distances the first player in iteration order wins because the
        // comparison is strict.
        if (!(level() instanceof ServerLevel sl)) return null;
        Player nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (ServerPlayer sp : sl.players()) {
            if (!sp.isAlive() || sp.isCreative() || sp.isSpectator()) continue;
            double d = this.distanceTo(sp);
            if (d < nearestDist) { nearestDist = d; nearest = sp; }
        }
        return nearest;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Blends over 5 ticks between the looping walk and idle animations, choosing walk whenever
        // GeckoLib reports the entity as moving.
        registrar.add(new AnimationController<>(this, "controller", 5, state -> {
            if (state.isMoving()) return state.setAndContinue(ANIM_WALK);
            return state.setAndContinue(ANIM_IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Silent: no ambient, hurt or death sounds.
     */
    @Nullable @Override protected SoundEvent getAmbientSound()        { return null; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource s) { return null; }
    @Nullable @Override protected SoundEvent getDeathSound()          { return null; }

    /**
     * Survives peaceful difficulty, cannot be pushed by other entities, and hides its name tag.
     */
    @Override protected boolean shouldDespawnInPeaceful() { return false; }
    @Override public boolean isPushable()                 { return false; }
    @Override public boolean shouldShowName()             { return false; }
}
