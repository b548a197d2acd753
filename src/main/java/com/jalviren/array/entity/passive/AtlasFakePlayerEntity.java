/*
 * Runs a server-side mob that shows up as a fake player, copies one real player's armour, walks or
 * swims after the nearest player, and turns into an Atlas once a player gets within trigger range.
 * The first server tick picks a player to copy, unlocks lore, registers with ModEvents and sends a
 * join message. After that, each tick the pause state is read back from ModEvents, the despawn
 * clock advances while not paused, and the trigger distance is checked. Each exit (timer expiry,
 * deferred despawn, invulnerability-bypassing damage, triggering Atlas) removes the entity. Every
 * exit except a failed Atlas creation also sends a leave message first. The goals share the
 * hasTriggered flag with tick(), so a triggered entity stops moving.
 */
package com.jalviren.array.entity.passive;

import com.jalviren.array.Config;
import com.jalviren.array.entity.AtlasEntity;
import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.events.ModEvents;
import com.jalviren.array.network.ModNetwork;
import com.jalviren.array.sound.ModSounds;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * AtlasFakePlayerEntity — player mimic entity.
 *
 * Copies a nearby player's armour, announces itself in chat, follows players and
 * summons Atlas once a player comes within TRIGGER_RANGE. Only damage that bypasses
 * invulnerability removes it; otherwise it despawns after DESPAWN_TICKS.
 */
public class AtlasFakePlayerEntity extends Monster implements GeoEntity {

    /**
     * GeckoLib animation state for this entity. It is handed back from getAnimatableInstanceCache
     * and used by the controller that registerControllers adds.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation ANIM_IDLE =
            RawAnimation.begin().thenLoop("animation.fake_player.idle");
    private static final RawAnimation ANIM_WALK =
            RawAnimation.begin().thenLoop("animation.fake_player.walk");

    /**
     * Synced to clients. An empty string here means no player has been copied yet, and both chat
     * broadcasts check for that.
     */
    private static final EntityDataAccessor<String> DATA_PLAYER_NAME =
            SynchedEntityData.defineId(AtlasFakePlayerEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_PLAYER_UUID =
            SynchedEntityData.defineId(AtlasFakePlayerEntity.class, EntityDataSerializers.STRING);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_NAME, "");
        builder.define(DATA_PLAYER_UUID, "");
    }

    public String getMimickedPlayerName() { return this.entityData.get(DATA_PLAYER_NAME); }

    public String getMimickedPlayerUUID() { return this.entityData.get(DATA_PLAYER_UUID); }

    /**
     * Writes the display name and the UUID string together, so the two synced values are set as a
     * pair.
     */
    private void setMimickedPlayer(String name, String uuid) {
        this.entityData.set(DATA_PLAYER_NAME, name);
        this.entityData.set(DATA_PLAYER_UUID, uuid);
    }

    /**
     * TRIGGER_RANGE is compared with distanceTo in blocks. WALK_SPEED is both the movement-speed
     * attribute and the speed modifier the swim and follow goals pass to navigation. DESPAWN_TICKS
     * bounds aliveTicks.
     */
    private static final double TRIGGER_RANGE     = 8.0;
    private static final double WALK_SPEED        = 0.60;
    private static final int    DESPAWN_TICKS     = 3_600; // 180 seconds
    /**
     * aliveTicks only grows on unpaused ticks. hasTriggered is set once by triggerAtlas and read
     * by tick, tickGapJump and all three custom goals. firstTickSetup and loreUnlocked make their
     * work run at most once and are saved to NBT.
     */
    private int     aliveTicks      = 0;
    private boolean hasTriggered    = false;
    private boolean firstTickSetup  = false;
    private boolean loreUnlocked    = false;

    /**
     * timerPaused is refreshed from ModEvents every tick once a mimicked UUID exists.
     * pendingDespawnOnResume removes the entity on the first tick the timer is no longer paused.
     */
    private boolean timerPaused             = false;
    private boolean pendingDespawnOnResume  = false;

    /**
     * mimickedUUID is the real player being copied and is saved to NBT. trackedPlayer is re-picked
     * each unpaused tick and is the Atlas target when triggering.
     */
    @Nullable private UUID     mimickedUUID   = null;
    @Nullable private Player   trackedPlayer  = null;

    /**
     * Zero XP reward, and persistence is required, so ordinary mob despawning does not remove it.
     * Only the code paths in this class discard it.
     */
    public AtlasFakePlayerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Attack damage is 0. Follow range 65 matches the 65-block box that findNearestPlayer
     * searches.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,      20.0)
                .add(Attributes.MOVEMENT_SPEED,  WALK_SPEED)
                .add(Attributes.FOLLOW_RANGE,    65.0)
                .add(Attributes.ATTACK_DAMAGE,   0.0);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Amphibious navigation lets paths run through water as well as on land, which the swim
        // goal relies on.
        return new net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation(this, level);
    }

    /**
     * Lets the pathfinder plan drops of up to 10 blocks. causeFallDamage below makes such drops
     * harmless.
     */
    public int getMaxFallDistance() { return 10; }

    /**
     * Lower numbers win. The freeze goal claims MOVE and JUMP, so once hasTriggered is set it
     * blocks the swim and follow goals, which only claim MOVE.
     */
    @Override
    protected void registerGoals() {
        // The swim goal outranks the follow goal. While in water, the swim goal holds MOVE and the
        // follow goal waits.
        goalSelector.addGoal(1, new FakePlayerFreezeGoal(this));
        goalSelector.addGoal(2, new FakePlayerSwimGoal(this, WALK_SPEED));
        goalSelector.addGoal(3, new FakePlayerFollowGoal(this, WALK_SPEED));
        // Looks at players up to 64 blocks away whenever no higher goal is steering the head.
        goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 64.0f));
        goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    /**
     * Sets both the private mimickedUUID used for registration and pause checks, and the synced
     * name and UUID string.
     */
    public void setupMimicry(Player player) {
        this.mimickedUUID = player.getUUID();
        // The name shown in chat is a fixed string, not the copied player's name. The real player
        // is only identified by UUID.
        this.setMimickedPlayer("Jacob", player.getUUID().toString());

        net.minecraft.world.entity.EquipmentSlot[] armorSlots = {
                net.minecraft.world.entity.EquipmentSlot.HEAD,
                net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS,
                net.minecraft.world.entity.EquipmentSlot.FEET
        };
        for (net.minecraft.world.entity.EquipmentSlot slot : armorSlots) {
            // A copy is taken so later changes to the player's armour do not affect this entity's
            // item.
            ItemStack stack = player.getItemBySlot(slot).copy();
            // An empty player slot leaves this entity's slot as it was. A drop chance of 0 is
            // still set for every armour slot.
            if (!stack.isEmpty()) this.setItemSlot(slot, stack);
            this.setDropChance(slot, 0.0f);
        }
        // Main hand always holds a fresh diamond sword and the off hand is cleared, both with drop
        // chance 0, whatever the player holds.
        ItemStack hand = new ItemStack(Items.DIAMOND_SWORD);
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, hand);
        this.setDropChance(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 0.0f);
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setDropChance(net.minecraft.world.entity.EquipmentSlot.OFFHAND, 0.0f);
        System.out.println("[FakePlayer] Mimicking armor of: " + player.getName().getString() + " (displayed as 'Jacob')");
    }

    /**
     * These four overrides hide any name tag, so the only visible name is the one in the chat
     * messages.
     */
    @Override public boolean shouldShowName()          { return false; }
    @Override public boolean isCustomNameVisible()     { return false; }
    @Override public boolean hasCustomName()           { return false; }
    @Nullable @Override public net.minecraft.network.chat.Component getCustomName() { return null; }

    /**
     * Damage that bypasses invulnerability (e.g. genericKill()) announces the leave
     * message and removes the entity immediately.
     *
     * Normal hits (player punches, arrows, etc.) are ignored.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage tagged as bypassing invulnerability ends the entity the same way the despawn
        // timer does: a leave message, unregistering from ModEvents, then discard. Health is never
        // reduced.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            broadcastLeaveMessage();
            ModEvents.unregisterFakePlayer(this.getUUID());
            this.discard();
            return true;
        }
        return false; // normal punches / arrows do nothing
    }

    /**
     * The entity never takes items from the ground, so its equipment stays as set by setupMimicry.
     */
    @Override public boolean canPickUpLoot() { return false; }

    // Do NOT drop items on death — standard MC death (/kill etc.) would spawn equipment.
    @Override
    protected void dropEquipment() {}

    /**
     * No custom death loot either. With dropEquipment empty, any death of this entity leaves no
     * items.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}

    /**
     * Adds nothing to the default spawn setup. Mimicry is set up later, on the first tick.
     */
    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(
            net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.DifficultyInstance difficulty,
            net.minecraft.world.entity.MobSpawnType spawnType,
            @Nullable net.minecraft.world.entity.SpawnGroupData spawnData) {
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The superclass data is written first. Every key used here is prefixed with FP.
        super.addAdditionalSaveData(tag);
        // These keys must match readAdditionalSaveData. The mimicked name is among them.
        tag.putString("FPMimicName", getMimickedPlayerName());
        tag.putInt("FPAliveTicks", aliveTicks);
        tag.putBoolean("FPTriggered", hasTriggered);
        tag.putBoolean("FPFirstSetup", firstTickSetup);
        tag.putBoolean("FPLoreUnlocked", loreUnlocked);
        tag.putBoolean("FPTimerPaused", timerPaused);
        tag.putBoolean("FPPendingDespawn", pendingDespawnOnResume);
        if (mimickedUUID != null) tag.putUUID("FPMimicUUID", mimickedUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Each key is read only if present, so a tag without it leaves the field's default.
        super.readAdditionalSaveData(tag);
        // Writes the synced name directly. A restored non-empty name makes the first tick skip
        // setupMimicry.
        if (tag.contains("FPMimicName")) this.entityData.set(DATA_PLAYER_NAME, tag.getString("FPMimicName"));
        if (tag.contains("FPAliveTicks")) aliveTicks = tag.getInt("FPAliveTicks");
        if (tag.contains("FPTriggered")) hasTriggered = tag.getBoolean("FPTriggered");
        if (tag.contains("FPFirstSetup")) firstTickSetup = tag.getBoolean("FPFirstSetup");
        if (tag.contains("FPLoreUnlocked")) loreUnlocked = tag.getBoolean("FPLoreUnlocked");
        if (tag.contains("FPTimerPaused")) timerPaused = tag.getBoolean("FPTimerPaused");
        if (tag.contains("FPPendingDespawn")) pendingDespawnOnResume = tag.getBoolean("FPPendingDespawn");
        // Absent UUID leaves mimickedUUID null. With it null, the first tick skips registration
        // and the pause lookup, and every later tick skips it too.
        if (tag.hasUUID("FPMimicUUID")) mimickedUUID = tag.getUUID("FPMimicUUID");
    }

    /**
     * Only delegates. The setup for a new entity happens in tick() instead.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
    }

    /**
     * Unlocks lore for all currently online players that are neither creative nor
     * spectator, exactly once. Called on the first server tick.
     */
    private void unlockLoreForAllPlayers() {
        // The flag is set before the server checks, so an entity with no server does not try again
        // on later calls.
        if (loreUnlocked) return;
        loreUnlocked = true;
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        if (sl.getServer() == null) return;
        // Only players online at that moment are included. Players who join later do not get the
        // unlock from this entity.
        for (net.minecraft.server.level.ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            if (sp.isCreative() || sp.isSpectator()) continue;
            com.jalviren.array.lorebook.LoreBookEvents.unlock(sp, "fake_player");
        }
    }

    @Override
    public void tick() {
        // super.tick runs first so movement and goals have run before the water handling changes
        // motion.
        super.tick();
        // All logic below is server-only. Clients just render the synced name and equipment.
        if (this.level().isClientSide()) return;

        // Runs before the first-tick setup and the trigger check, so it runs even on the first
        // tick.
        tickGapJump();

        // Swimming state is turned on every tick in water and off once out of it, so the swimming
        // pose follows the entity's actual position.
        if (this.isInWater()) {
            this.setSwimming(true);
            this.setAirSupply(this.getMaxAirSupply()); // never drown
            Vec3 motion = this.getDeltaMovement();
            if (this.isUnderWater()) {
                // Pushes the entity up while fully submerged. Vertical speed rises by 0.06 per
                // tick and is capped at 0.15: -0.10 becomes -0.04, and 0.12 becomes 0.15.
                double y = Math.min(motion.y + 0.06, 0.15);
                this.setDeltaMovement(motion.x, y, motion.z);
            } else {
                // At the surface, downward motion is clamped to 0 so it floats instead of sinking.
                // Upward motion is kept.
                this.setDeltaMovement(motion.x, Math.max(motion.y, 0.0), motion.z);
            }
        } else if (this.isSwimming()) {
            this.setSwimming(false);
        }

        // ─── First tick setup ─────────────────────────────────────────────────
        if (!firstTickSetup) {
            firstTickSetup = true;
            // Skipped when a name was restored from NBT. Otherwise the nearest eligible player
            // within 65 blocks is copied, falling back to any player on the server.
            if (this.getMimickedPlayerName().isEmpty()) {
                Player nearest = findNearestPlayer();
                // findAnyPlayer ignores game mode and range, so a creative player can be copied
                // when no survival player is near.
                if (nearest == null) nearest = findAnyPlayer();
                if (nearest != null) setupMimicry(nearest);
            }
            unlockLoreForAllPlayers();
            // Register the mimicry together with the remaining despawn time
            if (mimickedUUID != null) {
                // The third argument is the remaining lifetime. A fresh entity passes 3600. One
                // reloaded with aliveTicks 1000 would pass 2600.
                ModEvents.registerFakePlayerMimicry(
                        this.getUUID(), mimickedUUID, DESPAWN_TICKS - aliveTicks);
                // Start paused if the mimicked player is not online.
                if (this.level() instanceof ServerLevel sl) {
                    // Checks the whole server's player list, so a mimicked player in another
                    // dimension still counts as online.
                    boolean mimickedOnline = sl.getServer().getPlayerList()
                            .getPlayer(mimickedUUID) != null;
                    if (!mimickedOnline) {
                        timerPaused = true;
                        System.out.println("[FakePlayer] Mimicked player is offline — starting paused.");
                    }
                }
            }
            // Sent after setupMimicry so the name is set. With no player found, the name stays
            // empty and the message is skipped.
            broadcastJoinMessage();
            // The first tick ends here, so the despawn clock and trigger check start on the next
            // tick.
            return;
        }

        // After triggering, the entity has already been discarded in the same tick, so this only
        // guards against further work if tick runs again.
        if (hasTriggered) return;

        // ─── Pause / deferred-despawn ─────────────────────────────────────────
        if (mimickedUUID != null) {
            // ModEvents is the source of truth for pausing. The value set locally on the first
            // tick is overwritten here when ModEvents reports differently.
            timerPaused = ModEvents.isFakePlayerTimerPaused(this.getUUID());
        }
        // A despawn deferred earlier happens as soon as the timer is unpaused, before any more
        // ticks are counted.
        if (pendingDespawnOnResume && !timerPaused) {
            broadcastLeaveMessage();
            ModEvents.unregisterFakePlayer(this.getUUID());
            this.discard();
            return;
        }

        // While paused, the entity neither ages, nor updates trackedPlayer, nor checks the trigger
        // distance, though its goals still run.
        if (!timerPaused) {
            // Counts unpaused ticks. With DESPAWN_TICKS 3600, the 3600th unpaused tick after setup
            // ends the entity.
            aliveTicks++;
            trackedPlayer = findNearestPlayer();
            // Expiry is checked before the trigger distance, so on the final tick a nearby player
            // does not summon Atlas.
            if (aliveTicks >= DESPAWN_TICKS) {
                if (timerPaused) {
                    pendingDespawnOnResume = true;
                    System.out.println("[FakePlayer] Despawn timer expired while paused — deferring until resume.");
                } else {
                    // Same removal order as in hurt: leave message, unregister from ModEvents,
                    // then discard.
                    broadcastLeaveMessage();
                    ModEvents.unregisterFakePlayer(this.getUUID());
                    this.discard();
                }
                // Returns whichever branch ran, so a removed entity does no trigger check.
                return;
            }
            // trackedPlayer was just refreshed, so the trigger uses the nearest eligible player at
            // this tick. A player exactly 8.0 blocks away triggers it.
            if (trackedPlayer != null && this.distanceTo(trackedPlayer) <= TRIGGER_RANGE) {
                triggerAtlas();
            }
        }
    }

    /**
     * Auto-jump over a one-block gap directly in front.
     */
    private void tickGapJump() {
        if (!this.onGround()) return;
        if (this.hasTriggered) return;

        // Facing is rounded to a whole-block step per axis. Facing east (1,0,0) gives fx 1 and fz
        // 0. A diagonal such as (0.6,0,0.8) gives fx 1 and fz 1, so the check looks along the
        // diagonal.
        Vec3 forward = this.getForward().normalize();
        BlockPos feet = this.blockPosition();
        int fx = (int) Math.round(forward.x);
        int fz = (int) Math.round(forward.z);

        // ahead1 is the first block cell in front at foot level and ahead2 the one after it, at
        // twice the step.
        BlockPos ahead1 = feet.offset(fx, 0, fz);
        BlockPos ahead2 = feet.offset(fx * 2, 0, fz * 2);

        // A gap means the floor under ahead1 is not solid and ahead1 is air. The far side is
        // either solid floor under an open ahead2 or a solid block at ahead2 itself.
        BlockState below1 = this.level().getBlockState(ahead1.below());
        BlockState at1    = this.level().getBlockState(ahead1);
        BlockState below2 = this.level().getBlockState(ahead2.below());
        BlockState at2    = this.level().getBlockState(ahead2);

        // Gap: nothing solid under block 1, solid ground under block 2, both open
        boolean hasGap = !below1.isSolid() && at1.isAir()
                      && below2.isSolid() && at2.isAir();

        // Gap followed by a solid block at foot level two ahead
        if (!hasGap) {
            // Second case: the foot-level block two ahead is solid. The jump then aims across the
            // gap at that block.
            BlockState ahead2State = this.level().getBlockState(ahead2);
            hasGap = !below1.isSolid() && at1.isAir() && ahead2State.isSolid();
        }

        if (hasGap) {
            // 0.42 upward with half the forward vector horizontally. Facing east this gives motion
            // (0.5, 0.42, 0), replacing whatever motion the entity had.
            this.setDeltaMovement(
                    forward.x * 0.5,
                    0.42,
                    forward.z * 0.5
            );
            this.hasImpulse = true;
        }
    }

    /**
     * Falls never hurt it, matching the 10-block fall distance allowed for pathing.
     */
    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource damageSource) {
        return false;
    }

    /**
     * Never reports being inside a block, so it does not take suffocation damage.
     */
    @Override
    public boolean isInWall() { return false; }

    private void triggerAtlas() {
        // hasTriggered is set before Atlas is created, so any later call returns at the guard.
        // Every path through this method discards this entity.
        if (!(this.level() instanceof ServerLevel sl)) return;
        if (hasTriggered) return;
        hasTriggered = true;

        // If creation fails, the entity is unregistered and discarded without a leave message and
        // without summoning.
        AtlasEntity atlas = ModEntities.ATLAS.get().create(sl);
        if (atlas == null) { ModEvents.unregisterFakePlayer(this.getUUID()); this.discard(); return; }

        // Atlas takes this entity's position and yaw, with pitch 0, so it appears in its place.
        atlas.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0);
        atlas.setPersistenceRequired();
        atlas.setFirstSpawn(false);

        // Custom chase length; the chase sound is played here, so Atlas skips its own.
        boolean hardmode = Config.ENABLE_HARDMODE.get();
        // Chase length is fixed at 900 whether or not hardmode is on. Only the sound choice and
        // screen effects depend on hardmode.
        atlas.setCustomChaseDuration(900);
        atlas.setSkipSpawnChaseSound(true);
        atlas.setChasePacketSent(true);

        // Play chase music immediately. Instant variant when hardmode is on.
        SoundEvent chaseSound = hardmode ? ModSounds.ATLAS_CHASE_INSTANT.get()
                                         : ModSounds.ATLAS_CHASE_SHORT.get();
        // Played at volume 5 from this entity's position, so players well beyond the trigger
        // distance hear it.
        sl.playSound(null, this.getX(), this.getY(), this.getZ(),
                     chaseSound, SoundSource.HOSTILE, 5.0f, 1.0f);

        // Hardmode: HUD shake for the tracked player.
        if (hardmode && trackedPlayer instanceof ServerPlayer sp) {
            // Only sent when trackedPlayer is a ServerPlayer. The HUD shake always goes out in
            // hardmode, and the window shake also needs the screen-shake setting.
            ModNetwork.sendAtlasHudShake(sp, true);
            // Window shake only if screen shaking is enabled.
            if (Config.ENABLE_SCREEN_SHAKING.get()) ModNetwork.sendAtlasWindowShake(sp, true);
        }

        // Atlas is added to the world before its target is set and before this entity is removed.
        sl.addFreshEntity(atlas);
        // Targets the player that set off the trigger on this tick.
        if (trackedPlayer != null) atlas.setTarget(trackedPlayer);

        // The leave message is sent before discard so it still reads the synced name.
        broadcastLeaveMessage();
        ModEvents.unregisterFakePlayer(this.getUUID());
        this.discard();
        System.out.println("[FakePlayer] Atlas triggered at " + blockPosition());
    }

    /**
     * Broadcasts a yellow join message and plays a random cave ambient sound.
     * Call this after setupMimicry() so the mimicked name is already set.
     */
    public void broadcastJoinMessage() {
        // Public and safe to call on either side: on a client it does nothing. It is called from
        // the end of the first tick.
        if (!(this.level() instanceof ServerLevel sl)) return;
        String name = getMimickedPlayerName();
        if (name.isEmpty()) { System.out.println("[FakePlayer] broadcastJoinMessage skipped — no mimicked name set"); return; }

        // The message copies the vanilla join style: yellow, not bold, with the same wording.
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.literal(name + " joined the game")
                .withStyle(s -> s.withColor(net.minecraft.ChatFormatting.YELLOW).withBold(false));
        java.util.List<net.minecraft.server.level.ServerPlayer> online =
                sl.getServer().getPlayerList().getPlayers();
        System.out.println("[FakePlayer] Sending join message to " + online.size() + " players: " + name + " joined the game");
        // Sent to every player on the server, in any dimension and any game mode.
        for (net.minecraft.server.level.ServerPlayer sp : online) {
            sp.sendSystemMessage(msg);
        }

        // Random cave-like ambient sound at spawn position
        net.minecraft.resources.ResourceLocation[] caveIds = {
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("ambient.cave"),
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("ambient.basalt_deltas.mood"),
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("ambient.soul_sand_valley.mood"),
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("ambient.crimson_forest.mood"),
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("ambient.warped_forest.mood"),
        };
        // nextInt(5) picks index 0 to 4 with equal chance, one of the five ids above.
        net.minecraft.resources.ResourceLocation chosen =
                caveIds[sl.getRandom().nextInt(caveIds.length)];
        net.minecraft.sounds.SoundEvent sound =
                net.minecraft.sounds.SoundEvent.createVariableRangeEvent(chosen);
        // A variable-range event is built from the id each call and played from the entity's block
        // position on the ambient channel at volume 1.5.
        sl.playSound(null, this.blockPosition(), sound,
                net.minecraft.sounds.SoundSource.AMBIENT, 1.5f, 1.0f);
    }

    /**
     * Mirrors broadcastJoinMessage but plays no sound. With an empty name it sends nothing.
     */
    private void broadcastLeaveMessage() {
        if (!(this.level() instanceof ServerLevel sl)) return;
        String name = getMimickedPlayerName();
        if (name.isEmpty()) return;
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.literal(name + " left the game")
                .withStyle(s -> s.withColor(net.minecraft.ChatFormatting.YELLOW).withBold(false));
        for (net.minecraft.server.level.ServerPlayer sp : sl.getServer().getPlayerList().getPlayers()) {
            sp.sendSystemMessage(msg);
        }
    }

    @Nullable
    private Player findNearestPlayer() {
        // The search box is the bounding box grown by 65 blocks each way. Dead, spectator and
        // creative players are excluded, so they are never followed, tracked or trigger Atlas.
        List<Player> players = this.level().getEntitiesOfClass(
                Player.class,
                this.getBoundingBox().inflate(65.0),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
        );
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (Player p : players) {
            // Squared distance keeps the same order as real distance without a square root. On a
            // tie, the first player in the list is kept.
            double d = this.distanceToSqr(p);
            if (d < nearestD) { nearestD = d; nearest = p; }
        }
        return nearest;
    }

    @Nullable
    private Player findAnyPlayer() {
        // Ignores range, game mode and liveness. Players in other dimensions are taken only when
        // none is in this one.
        if (!(this.level() instanceof ServerLevel sl)) return null;
        // Uses this level's players when there are any. Otherwise it uses all server players,
        // whose distance is taken from raw coordinates even though they are in another dimension.
        List<net.minecraft.server.level.ServerPlayer> all = sl.players().isEmpty()
                ? sl.getServer().getPlayerList().getPlayers() : sl.players();
        if (all.isEmpty()) return null;
        Player nearest = null;
        double nearestD = Double.MAX_VALUE;
        for (net.minecraft.server.level.ServerPlayer sp : all) {
            double d = this.distanceToSqr(sp);
            if (d < nearestD) { nearestD = d; nearest = sp; }
        }
        return nearest;
    }

    /**
     * These three return null, so the entity makes no ambient, hurt or death sounds.
     */
    @Override
    protected @Nullable SoundEvent getAmbientSound()                              { return null; }
    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource s)                   { return null; }
    @Override
    protected @Nullable SoundEvent getDeathSound()                                { return null; }
    /**
     * Cannot be pushed by other entities, so only its own goals and the code in tick() move it.
     */
    @Override
    public boolean isPushable()                                                    { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Three-tick blend between clips. Any movement picks the walk loop and otherwise the idle
        // loop plays. Both always continue.
        registrar.add(new AnimationController<>(this, "main_controller", 3, state -> {
            if (state.isMoving()) {
                state.getController().setAnimation(ANIM_WALK);
                return PlayState.CONTINUE;
            }
            state.getController().setAnimation(ANIM_IDLE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Steers toward the nearest eligible player while in water. Navigation is re-planned every 10
     * ticks, and a small horizontal push is added every tick.
     */
    static class FakePlayerSwimGoal extends Goal {
        private final AtlasFakePlayerEntity entity;
        private final double speed;
        /**
         * Chosen in canUse and kept until canContinueToUse fails. It is not re-picked while the
         * goal runs.
         */
        private Player target;
        private int recalcTimer = 0;
        private static final int RECALC_INTERVAL = 10;

        FakePlayerSwimGoal(AtlasFakePlayerEntity entity, double speed) {
            this.entity = entity;
            this.speed = speed;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        /**
         * Takes over from the follow goal in water, and has no stop distance, so it keeps closing
         * in on the target.
         */
        @Override
        public boolean canUse() {
            if (!entity.isInWater() || entity.hasTriggered) return false;
            Player nearest = entity.findNearestPlayer();
            if (nearest == null) return false;
            this.target = nearest;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends when the entity leaves water, triggers, or the target dies or switches to
            // spectator or creative.
            return entity.isInWater() && !entity.hasTriggered
                    && target != null && target.isAlive()
                    && !target.isSpectator() && !target.isCreative();
        }

        @Override public void start() { recalcTimer = 0; navigateTo(); }
        @Override public void stop() { entity.getNavigation().stop(); }

        @Override
        public void tick() {
            if (target == null) return;
            entity.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // The counter reaches 10 on every tenth tick, then resets and re-issues moveTo to the
            // target's current position.
            if (++recalcTimer >= RECALC_INTERVAL) { recalcTimer = 0; navigateTo(); }
            // The direction includes height, so the horizontal push shrinks when the target is far
            // above or below. A target 10 blocks east at the same height gives (0.08, 0, 0).
            Vec3 toPlayer = target.position().subtract(entity.position()).normalize().scale(0.08);
            Vec3 current = entity.getDeltaMovement();
            entity.setDeltaMovement(current.x + toPlayer.x, current.y, current.z + toPlayer.z);
        }

        private void navigateTo() {
            if (target == null) return;
            entity.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), speed);
        }
    }

    /**
     * Active exactly while hasTriggered is true, and runs before every other goal because of
     * priority 1.
     */
    static class FakePlayerFreezeGoal extends Goal {
        private final AtlasFakePlayerEntity entity;

        FakePlayerFreezeGoal(AtlasFakePlayerEntity entity) {
            this.entity = entity;
            // Claims MOVE and JUMP so no other goal can move us after triggerAtlas() fires.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean canUse() { return entity.hasTriggered; }

        @Override
        public boolean canContinueToUse() { return canUse(); }

        @Override
        public void tick() {
            // Clears the path and zeroes velocity every tick, so no leftover motion carries on
            // after the trigger.
            entity.getNavigation().stop();
            entity.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * On land, walks toward the nearest eligible player only while it is at least 12 blocks away.
     * Because the trigger fires at 8 blocks or less, this goal alone does not bring the entity
     * into trigger range.
     */
    static class FakePlayerFollowGoal extends Goal {
        private final AtlasFakePlayerEntity entity;
        private final double speed;
        private Player target;
        private int recalcTimer = 0;
        private static final int RECALC_INTERVAL = 10;

        // Distance (blocks) within which the fake player stops following its target.
        private static final double STOP_DISTANCE = 12.0;

        FakePlayerFollowGoal(AtlasFakePlayerEntity entity, double speed) {
            this.entity = entity;
            this.speed = speed;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        /**
         * The target is picked when the goal starts and kept until canContinueToUse fails.
         */
        @Override
        public boolean canUse() {
            if (entity.hasTriggered) return false;
            Player nearest = entity.findNearestPlayer();
            if (nearest == null) return false;
            // Only follow if farther than STOP_DISTANCE — otherwise just idle
            if (entity.distanceTo(nearest) < STOP_DISTANCE) return false;
            // Set only after the distance check, so a target under 12 blocks away is never stored
            // by this call.
            this.target = nearest;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Stops once the target is closer than 12 blocks, and can start again when it moves
            // away. At exactly 12 it keeps following.
            return !entity.hasTriggered
                    && target != null && target.isAlive()
                    && !target.isSpectator() && !target.isCreative()
                    && entity.distanceTo(target) >= STOP_DISTANCE;
        }

        @Override public void start() { recalcTimer = 0; navigateTo(); }
        @Override public void stop()  { entity.getNavigation().stop(); }

        @Override
        public void tick() {
            if (target == null) return;
            entity.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Looks at the target every tick but re-plans the path only every tenth tick.
            if (++recalcTimer >= RECALC_INTERVAL) { recalcTimer = 0; navigateTo(); }
        }

        private void navigateTo() {
            if (target == null) return;
            // Unlike the swim goal, this paths to the entity itself rather than to fixed
            // coordinates.
            entity.getNavigation().moveTo(target, speed);
        }
    }
}
