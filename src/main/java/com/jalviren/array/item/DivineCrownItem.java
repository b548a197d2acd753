package com.jalviren.array.item;

import com.jalviren.array.entity.ModEntities;
import com.jalviren.array.entity.ObsoleteTendrilEntity;
import com.jalviren.array.entity.TransmitEntity;
import com.jalviren.array.item.armor.ModArmorMaterials;
import com.jalviren.array.sound.ModSounds;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Divine Crown.
 *
 * Armor buffs while worn (head slot):
 *   - Strength II (amplifier 1) — continuous
 *   - Resistance I  (amplifier 0) — continuous
 *   - −4 max HP (2 hearts less) — applied/removed via AttributeModifier
 *
 * Three abilities triggered by keybinds:
 *   1. Tendril Slam  — 30 s cooldown. Spawns an obsolete tendril on the ground
 *                      in the player's look direction.
 *   2. Sky Judgement — 60 s cooldown. Strikes the entity the player is looking
 *                      at with magic damage.
 *   3. Summon Transmit — 5 min cooldown. Spawns a Transmit in front of the player.
 *
 * Cooldowns are tracked with ticks stored in custom data on the item stack.
 * NOTE: this is separate from any vanilla item cooldown — all three abilities
 * can overlap.
 */
public class DivineCrownItem extends ArmorItem {

    // ── Cooldown constants (in ticks, 20 ticks = 1 second) ───────────────────
    private static final int TENDRIL_SLAM_COOLDOWN   = 30 * 20;   // 30 s
    /**
     * Cooldowns are tick counts. 30 * 20 = 600 ticks for Tendril Slam, 1200 for Sky Judgement and
     * 6000 for Summon Transmit. They only count down while the crown is worn.
     */
    private static final int SKY_JUDGEMENT_COOLDOWN  = 60 * 20;   // 60 s
    private static final int SUMMON_TRANSMIT_COOLDOWN = 300 * 20; // 5 min

    // ── Ability tuning ───────────────────────────────────────────────────────
    private static final float TENDRIL_SLAM_DAMAGE = 15f;
    private static final double TENDRIL_SLAM_RANGE = 8.0;
    private static final double TENDRIL_SLAM_WIDTH = 6.0;

    /** Sky Judgement: damage dealt to the targeted entity. */
    private static final float SKY_JUDGEMENT_DAMAGE = 30f;
    /** Sky Judgement: maximum distance to find the entity. */
    private static final double SKY_JUDGEMENT_RANGE = 30.0;

    /** Summon Transmit: how long the transmit entity lives before despawning. */
    private static final int TRANSMIT_LIFETIME_TICKS = 3600; // 3 min

    /** Max-HP modifier amount while wearing the crown (2 hearts less = 4 HP). */
    private static final double MAX_HP_REDUCTION = 4.0;

    // ── Attribute modifier ────────────────────────────────────────────────────
    private static final UUID MAX_HP_MODIFIER_UUID =
            UUID.fromString("f8c3a2b1-7e4d-4a8f-9c5b-2d3e1f6a7b8c");
    /**
     * This ID alone identifies the max-health modifier, both when it is added and when it is
     * removed. Permanent modifiers are saved with the player, so changing the ID would leave
     * earlier modifiers that removeHpReduction no longer finds.
     */
    private static final ResourceLocation MAX_HP_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("brokenarray", "divine_crown_hp_reduction");

    // ── NBT keys for cooldowns ────────────────────────────────────────────────
    private static final String NBT_TENDRIL_COOLDOWN  = "DivineCrownTendrilCooldown";
    /**
     * These keys live in each stack's custom data. A missing key reads as 0, so renaming one
     * resets that cooldown on existing crowns.
     */
    private static final String NBT_JUDGEMENT_COOLDOWN = "DivineCrownJudgementCooldown";
    private static final String NBT_TRANSMIT_COOLDOWN  = "DivineCrownTransmitCooldown";

    public DivineCrownItem(Properties properties) {
        // As a HELMET it equips into the head slot. That is the only slot inventoryTick and the
        // abilities check.
        super(ModArmorMaterials.DIVINE_CROWN, ArmorItem.Type.HELMET, properties);
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    /** Always show the enchantment/glint effect (the item has no real enchantments). */
    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    // ── Item flags ────────────────────────────────────────────────────────────

    /** This item is indestructible. */
    @Override
    public boolean isDamageable(ItemStack stack) { return false; }

    /** Cannot be enchanted in any vanilla way. */
    @Override
    public int getEnchantmentValue(ItemStack stack) { return 0; }

    /**
     * Together with getEnchantmentValue returning 0, this keeps the crown out of enchanting.
     */
    @Override
    public boolean isEnchantable(ItemStack stack) { return false; }

    /** Silent equip sound. */
    @Override
    public Holder<SoundEvent> getEquipSound() {
        return ModSounds.SILENT_EQUIP;
    }

    // ── Inventory tick — armour effects + cooldown decay ─────────────────────

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Effects, the modifier and the cooldown counters change only on the server.
        if (level.isClientSide()) return;
        if (!(entity instanceof Player player)) return;

        // Only apply effects while the item is actually in the head slot.
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        // This compares references, so only the exact stack in the head slot counts as worn. An
        // equal crown elsewhere in the inventory does not.
        boolean isWearing = (helmet == stack);

        // Everything in this branch runs only while the crown is worn, including cooldown decay. A
        // carried or stored crown therefore keeps its remaining cooldowns frozen. The effects last
        // 40 ticks and are renewed every tick, so they end about 2 s after removal. Amplifier 1 is
        // level II; the effects are ambient, with particles and icon hidden.
        if (isWearing) {
            // Apply Strength II indefinitely (refreshed every tick; duration = 40)
            player.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_BOOST, 40, 1, true, false, false));
            // Apply Resistance I indefinitely
            player.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_RESISTANCE, 40, 0, true, false, false));
            // Apply -2 hearts max HP
            applyHpReduction(player);
            // Decay all cooldowns (they're stored in the stack's NBT)
            tickCooldowns(stack);
        } else {
            // Remove the HP reduction when NOT wearing the crown
            removeHpReduction(player);
        }
    }

    // ── HP reduction attribute helpers ────────────────────────────────────────

    private void applyHpReduction(Player player) {
        AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
        // Guards against holders without a max-health attribute.
        if (attr == null) return;

        // Only add the Crown modifier if it isn't already present.
        if (attr.getModifier(MAX_HP_MODIFIER_ID) == null) {
            // ADD_VALUE of -4 on a default max health of 20 gives 16, which is two hearts fewer.
            // The null check above keeps the modifier from stacking.
            attr.addPermanentModifier(new AttributeModifier(
                    MAX_HP_MODIFIER_ID,
                    -MAX_HP_REDUCTION,
                    AttributeModifier.Operation.ADD_VALUE));
            // Clamp current health to new max if necessary.
            if (player.getHealth() > player.getMaxHealth()) {
                // A player at 20/20 drops to 16/16 here. The check runs only when the modifier is
                // first added.
                player.setHealth(player.getMaxHealth());
            }
        }
    }

    /**
     * Removes the HP reduction modifier.
     */
    public static void removeHpReduction(Player player) {
        AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
        if (attr == null) return;
        // This is called every tick while the crown is not worn, so it has to do nothing when the
        // modifier is absent.
        if (attr.getModifier(MAX_HP_MODIFIER_ID) != null) {
            attr.removeModifier(MAX_HP_MODIFIER_ID);
            // Health is no longer hard-capped — don't clamp here, just let it
            // naturally regenerate up to the restored max.
        }
    }

    // ── Cooldown helpers ──────────────────────────────────────────────────────

    /**
     * Decrements all stored cooldown counters by 1 tick each tick.
     */
    private void tickCooldowns(ItemStack stack) {
        // copyTag returns a copy, so edits take effect only once the tag is written back with set.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        boolean changed = false;

        // getInt returns 0 for missing keys, so a fresh crown has every ability ready.
        int tendril   = tag.getInt(NBT_TENDRIL_COOLDOWN);
        int judgement = tag.getInt(NBT_JUDGEMENT_COOLDOWN);
        int transmit  = tag.getInt(NBT_TRANSMIT_COOLDOWN);

        // Counters stop at 0 and never go negative.
        if (tendril > 0) { tag.putInt(NBT_TENDRIL_COOLDOWN, tendril - 1); changed = true; }
        if (judgement > 0) { tag.putInt(NBT_JUDGEMENT_COOLDOWN, judgement - 1); changed = true; }
        if (transmit > 0) { tag.putInt(NBT_TRANSMIT_COOLDOWN, transmit - 1); changed = true; }

        // Writing only on change means an idle crown's data is not replaced every tick.
        if (changed) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    // ── Ability: Tendril Slam ─────────────────────────────────────────────────

    /**
     * Triggered by the Tendril Slam keybind. Spawns an obsolete tendril on the
     * ground in front of the player and plays the slam sound.
     *
     * @return true if the ability was used (cooldown was ready), false otherwise.
     */
    public static boolean tryUseTendrilSlam(Player player) {
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        // Abilities work only with a crown in the head slot. A crown held or carried elsewhere
        // returns false.
        if (!(helmet.getItem() instanceof DivineCrownItem)) return false;
        // On the client these methods return false without touching cooldowns.
        if (!(player.level() instanceof ServerLevel serverLevel)) return false;

        CompoundTag tag = helmet.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int cooldown = tag.getInt(NBT_TENDRIL_COOLDOWN);
        if (cooldown > 0) {
            // While any ticks remain, the ability is refused and the stored cooldown is left
            // unchanged.
            sendCooldownMessage(player, "Tendril Slam", cooldown);
            return false;
        }

        // ── Perform Tendril Slam ──────────────────────────────────────────
        doTendrilSlam(serverLevel, player);

        // Start cooldown.
        tag.putInt(NBT_TENDRIL_COOLDOWN, TENDRIL_SLAM_COOLDOWN);
        helmet.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    /**
     * getLookAngle includes pitch, so the horizontal offset shrinks when looking up or down. A
     * level gaze puts the centre 4 blocks ahead; looking straight down puts it at the player's
     * feet.
     */
    private static void doTendrilSlam(ServerLevel serverLevel, Player player) {
        // Normalised look direction.
        Vec3 look = player.getLookAngle().normalize();
        // Centre of the slam is a bit in front of the player.
        Vec3 centre = player.position().add(look.x * 4, 0, look.z * 4);
        // Perpendicular axis on the horizontal plane.
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize();

        spawnTendrils(serverLevel, player, centre, look, side);

        // Sound: reuses the onslaught HIT sound for the ground slam.
        serverLevel.playSound(null, player.blockPosition(),
                ModSounds.OBSOLETE_BURY_HIT.get(), SoundSource.PLAYERS, 3.0f, 1.0f);
    }

    /**
     * Finds the ground surface at {@code centre} by probing downward,
     * then spawns one ObsoleteTendrilEntity rooted there.
     */
    private static void spawnTendrils(ServerLevel serverLevel, Player player,
                                      Vec3 centre, Vec3 look, Vec3 perp) {
        double cx = centre.x;
        double cz = centre.z;
        double startY = player.getY();

        // Math.floor maps negative coordinates to the right block. A plain (int) cast would turn
        // -0.5 into 0 instead of -1.
        int groundY = findGroundY(serverLevel, (int) Math.floor(cx), (int) Math.floor(startY), (int) Math.floor(cz));
        // If the column has no qualifying ground, no tendril is spawned.
        if (groundY == Integer.MIN_VALUE) return; // couldn't find ground

        ObsoleteTendrilEntity tendril = ModEntities.OBSOLETE_TENDRIL.get().create(serverLevel);
        // create can return null, and then nothing is spawned.
        if (tendril == null) return;

        // groundY is the air block above the surface, so the tendril stands on top of the solid
        // block.
        tendril.moveTo(cx, groundY, cz, 0.0f, 0.0f);
        tendril.setOwner(player);
        tendril.faceTowardsTarget(player);
        // Position and owner are set before adding, so the entity enters the world already placed
        // and owned.
        serverLevel.addFreshEntity(tendril);
    }

    /**
     * Scans downward from 5 blocks above {@code startY} to 20 blocks below it
     * to find the highest solid block with air above at the given (x, z) column.
     * Returns the Y of the air block above it, or {@code Integer.MIN_VALUE} if
     * no ground was found.
     */
    private static int findGroundY(ServerLevel serverLevel, int x, int startY, int z) {
        // Start scanning a little above the player so we catch steps/slopes.
        int scanTop    = startY + 5;
        // The scan covers 26 rows from the top down and returns the highest match. For a player at
        // Y 64 it checks 69 down to 44.
        int scanBottom = startY - 20;

        for (int y = scanTop; y >= scanBottom; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state  = serverLevel.getBlockState(pos);
            BlockState above  = serverLevel.getBlockState(pos.above());
            // Only true air counts above the block. A solid block topped by plants or fluid is
            // skipped, and the scan keeps going down.
            if (state.isSolid() && above.isAir()) {
                return y + 1; // The tendril spawns ON the first air block above the solid block.
            }
        }
        // Sentinel for "no ground"; spawnTendrils checks for it.
        return Integer.MIN_VALUE;
    }

    // ── Ability: Sky Judgement ────────────────────────────────────────────────

    /**
     * Triggered by the Sky Judgement keybind. Picks the living entity the player
     * is looking at; a valid target is hit with:
     *   - A flame column and explosion particles
     *   - Magic damage
     *   - Impact sounds
     *
     * Players and Broken Array bosses are excluded.
     *
     * @return true if the ability was used, false otherwise.
     */
    public static boolean tryUseSkyJudgement(Player player) {
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!(helmet.getItem() instanceof DivineCrownItem)) return false;
        if (!(player.level() instanceof ServerLevel serverLevel)) return false;

        CompoundTag tag = helmet.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int cooldown = tag.getInt(NBT_JUDGEMENT_COOLDOWN);
        if (cooldown > 0) {
            sendCooldownMessage(player, "Sky Judgement", cooldown);
            return false;
        }

        boolean hit = doSkyJudgement(serverLevel, player);
        if (!hit) {
            // No valid target — don't start the cooldown; let the player try again.
            player.displayClientMessage(
                    Component.literal("No valid target for Sky Judgement.")
                            .withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        // Start cooldown regardless of whether damage was dealt (finding a target is what counts).
        tag.putInt(NBT_JUDGEMENT_COOLDOWN, SKY_JUDGEMENT_COOLDOWN);
        helmet.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    private static boolean doSkyJudgement(ServerLevel serverLevel, Player player) {
        LivingEntity target = findLookedAtEntity(serverLevel, player);
        // Players and bosses are filtered out after the best-aligned entity is chosen. If that
        // entity is excluded, the ability fails and no other entity is tried.
        if (target == null) return false;

        // Exclude players.
        if (target instanceof Player) return false;

        // Exclude Broken Array bosses by their registry key.
        if (isBrokenArrayBoss(target)) return false;

        BlockPos targetPos = target.blockPosition();

        // Visual indicator: vertical flame column rising from the target
        for (int y = 0; y < 30; y++) {
            // This draws 30 rows one block apart with 3 particles each: 90 soul-fire particles
            // rising from the target's feet.
            serverLevel.sendParticles(
                    ParticleTypes.SOUL_FIRE_FLAME,
                    target.getX(),
                    target.getY() + y,
                    target.getZ(),
                    3, 0.2, 0.1, 0.2, 0.02);
        }
        serverLevel.sendParticles(
                ParticleTypes.EXPLOSION,
                target.getX(), target.getY() + 1.0, target.getZ(),
                5, 0.3, 0.3, 0.3, 0.0);

        // Deal damage with invulnerability cleared.
        target.invulnerableTime = 0;
        // Clearing invulnerableTime first lets the hit land even if the target was just damaged.
        target.hurt(serverLevel.damageSources().magic(), SKY_JUDGEMENT_DAMAGE);

        // Sound
        serverLevel.playSound(null, targetPos,
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 3.0f, 0.5f);
        serverLevel.playSound(null, targetPos,
                SoundEvents.WITHER_HURT, SoundSource.PLAYERS, 2.0f, 0.3f);

        // The result of hurt is not checked. This reports a hit, and the cooldown starts, even
        // when the damage had no effect.
        return true;
    }

    /**
     * Searches along the player's look direction from the eye position.
     * Returns the living entity (other than the player) best aligned with the
     * look direction within {@link #SKY_JUDGEMENT_RANGE}, or null if none.
     */
    private static LivingEntity findLookedAtEntity(ServerLevel serverLevel, Player player) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 look   = player.getViewVector(1.0f).normalize();
        // The ray is 30 blocks long. The box around it is grown by 3 in every direction so that
        // entities just off the ray are still candidates.
        Vec3 end    = eyePos.add(look.scale(SKY_JUDGEMENT_RANGE));

        // Bounding box check for entities near the ray.
        AABB searchBox = new AABB(eyePos, end).inflate(3.0);

        List<LivingEntity> candidates = serverLevel.getEntitiesOfClass(
                LivingEntity.class, searchBox,
                e -> e.isAlive() && e != player);

        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // dot ≥ 0.5 keeps entities within 60° of the look direction, since cos 60° = 0.5. bestDot
        // then rises to each accepted candidate's dot.
        double bestDot = 0.5; // require at least ~60° cone

        for (LivingEntity e : candidates) {
            // The angle is measured to the entity's feet, not its centre.
            Vec3 toEntity = e.position().subtract(eyePos).normalize();
            double dot = look.dot(toEntity);
            if (dot < bestDot) continue;

            // Distance is measured between the two entities' positions, not from the eye.
            double dist = e.distanceTo(player);
            if (dist > SKY_JUDGEMENT_RANGE) continue;

            // Prefer the tightest cone / closest entity.
            if (dot > bestDot || (dot >= bestDot - 0.05 && dist < bestDist)) {
                // Candidates below bestDot were skipped above, so the highest dot always wins.
                // Distance only decides exact ties. For example, dot 0.90 at 10 blocks is kept
                // over dot 0.88 at 3 blocks.
                best = e;
                bestDist = dist;
                bestDot  = dot;
            }
        }
        // Returns null when no living entity lies within the cone and range.
        return best;
    }

    /**
     * Returns true if the entity is a Broken Array boss and thus excluded from
     * Sky Judgement. We detect by checking the entity's registry key against our
     * known boss entity IDs via string matching.
     */
    private static boolean isBrokenArrayBoss(LivingEntity entity) {
        // getKey yields "namespace:path". Because contains is used, longer IDs that include one of
        // these strings are excluded too. reinforced_ossus needs its own entry, since
        // "brokenarray:ossus" is not a substring of it.
        String entityId = EntityType.getKey(entity.getType()).toString();
        return entityId.contains("brokenarray:obsolete")
                || entityId.contains("brokenarray:mortis")
                || entityId.contains("brokenarray:vexorath")
                || entityId.contains("brokenarray:kernel")
                || entityId.contains("brokenarray:ossus")
                || entityId.contains("brokenarray:reinforced_ossus")
                || entityId.contains("brokenarray:axiom_ex")
                || entityId.contains("brokenarray:exec_void")
                || entityId.contains("brokenarray:xerathos")
                || entityId.contains("brokenarray:true_convex")
                || entityId.contains("brokenarray:true_atlas");
    }

    // ── Ability: Summon Transmit ──────────────────────────────────────────────

    /**
     * Triggered by the Summon Transmit keybind. Summons the Transmit entity
     * 3 blocks in front of the player.
     *
     * @return true if the ability was used, false otherwise.
     */
    public static boolean tryUseSummonTransmit(Player player) {
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!(helmet.getItem() instanceof DivineCrownItem)) return false;
        if (!(player.level() instanceof ServerLevel serverLevel)) return false;

        CompoundTag tag = helmet.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int cooldown = tag.getInt(NBT_TRANSMIT_COOLDOWN);
        if (cooldown > 0) {
            sendCooldownMessage(player, "Summon Transmit", cooldown);
            return false;
        }

        // ── Spawn the Transmit entity in front of the player ──────────────
        Entity transmit = ModEntities.TRANSMIT.get().create(serverLevel);
        // create can return null. The ability then fails before any cooldown is set.
        if (transmit == null) return false;

        // Spawn 3 blocks in front of the player so it's clearly visible.
        Vec3 look  = player.getLookAngle().normalize();
        // Pitch scaling works as in Tendril Slam. The spawn point is 3 blocks ahead on a level
        // gaze and near the player when looking straight up or down.
        double spawnX = player.getX() + look.x * 3.0;
        double spawnZ = player.getZ() + look.z * 3.0;

        // The entity spawns at the player's foot height with no ground search, facing the player's
        // yaw.
        transmit.moveTo(spawnX, player.getY(), spawnZ, player.getYRot(), 0.0f);
        serverLevel.addFreshEntity(transmit);

        // Bind it to the player and set its lifetime.
        if (transmit instanceof TransmitEntity transmitEntity) {
            // An entity of another class is still spawned, but it gets no owner or lifetime here.
            transmitEntity.setCrownSummoned(player, TRANSMIT_LIFETIME_TICKS);
        }

        // Start cooldown.
        tag.putInt(NBT_TRANSMIT_COOLDOWN, SUMMON_TRANSMIT_COOLDOWN);
        helmet.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        // Sound cue.
        serverLevel.playSound(null, player.blockPosition(),
                SoundEvents.ENDER_EYE_LAUNCH, SoundSource.PLAYERS, 2.0f, 0.5f);

        return true;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void sendCooldownMessage(Player player, String ability, int ticksRemaining) {
        // Integer division truncates, so 39 ticks shows "1s" and the last 19 ticks show "0s".
        int secondsRemaining = ticksRemaining / 20;
        Component msg = Component.literal(ability + " ready in " + secondsRemaining + "s")
                .withStyle(ChatFormatting.RED);
        // true sends the message to the action bar instead of chat.
        player.displayClientMessage(msg, true);
    }

    // ── Tooltip ───────────────────────────────────────────────────────────────

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("The crown of the obsolete.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        tooltip.add(Component.empty());
        tooltip.add(Component.literal("While worn:").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("  Strength II").withStyle(ChatFormatting.RED));
        tooltip.add(Component.literal("  Resistance I").withStyle(ChatFormatting.RED));
        // Here "-2" counts hearts; the modifier removes 4 health points.
        tooltip.add(Component.literal("  -2 Max HP").withStyle(ChatFormatting.DARK_RED));
        tooltip.add(Component.empty());
        tooltip.add(Component.literal("Keybinds:").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("  Tendril Slam").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("  Sky Judgement").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("  Summon Transmit").withStyle(ChatFormatting.GOLD));

        // Show cooldown timers if any are active.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The tooltip shows whatever this stack carries on the side that builds it. The values
        // only change while the crown is worn.
        int tendril   = tag.getInt(NBT_TENDRIL_COOLDOWN);
        int judgement = tag.getInt(NBT_JUDGEMENT_COOLDOWN);
        int transmit  = tag.getInt(NBT_TRANSMIT_COOLDOWN);

        if (tendril > 0 || judgement > 0 || transmit > 0) {
            tooltip.add(Component.empty());
            tooltip.add(Component.literal("Cooldowns:").withStyle(ChatFormatting.GRAY));
            // Same truncation as in sendCooldownMessage: 599 ticks shows as 29s.
            if (tendril > 0)
                tooltip.add(Component.literal("  Tendril Slam: " + (tendril / 20) + "s")
                        .withStyle(ChatFormatting.RED));
            if (judgement > 0)
                tooltip.add(Component.literal("  Sky Judgement: " + (judgement / 20) + "s")
                        .withStyle(ChatFormatting.RED));
            if (transmit > 0)
                tooltip.add(Component.literal("  Summon Transmit: " + (transmit / 20) + "s")
                        .withStyle(ChatFormatting.RED));
        }

        super.appendHoverText(stack, context, tooltip, flag);
    }
}
