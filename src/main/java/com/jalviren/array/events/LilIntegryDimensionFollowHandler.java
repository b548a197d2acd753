package com.jalviren.array.events;

import com.jalviren.array.entity.LilIntegryEntity;
import com.jalviren.array.entity.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Makes Lil Integry follow its owner when the owner changes dimension.
 *
 * A copy of each Lil Integry owned by the player is spawned in the destination
 * dimension at the player's new position, and the one in the old dimension is
 * discarded.
 */
@EventBusSubscriber(modid = "brokenarray")
public class LilIntegryDimensionFollowHandler {

    @SubscribeEvent
    public static void onPlayerChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp))
            return;

        MinecraftServer server = sp.getServer();
        if (server == null)
            return;

        // If either level is missing, the pets stay where they are.
        ServerLevel fromLevel = server.getLevel(event.getFrom());
        ServerLevel toLevel = server.getLevel(event.getTo());
        if (fromLevel == null || toLevel == null)
            return;

        // The search spans the old level's world border and full build height, but only entities
        // loaded there can be found.
        UUID ownerUUID = sp.getUUID();

        // Find this player's Lil Integry in the OLD dimension
        List<LilIntegryEntity> owned = fromLevel.getEntitiesOfClass(
                LilIntegryEntity.class,
                new AABB(
                        fromLevel.getWorldBorder().getMinX(), fromLevel.getMinBuildHeight(),
                        fromLevel.getWorldBorder().getMinZ(),
                        fromLevel.getWorldBorder().getMaxX(), fromLevel.getMaxBuildHeight(),
                        fromLevel.getWorldBorder().getMaxZ()),
                lil -> lil.isAlive() && !lil.isRemoved() && lil.isTamed()
                        && ownerUUID.equals(lil.getOwnerUUID()));

        for (LilIntegryEntity lil : owned) {
            // Spawn a copy in the destination dimension
            LilIntegryEntity newLil = ModEntities.LIL_INTEGRY.get().create(toLevel);
            // If create returns null, that pet stays in the old dimension.
            if (newLil == null)
                continue;

            // Copy the old entity's NBT so its data carries over
            CompoundTag tag = new CompoundTag();
            // The copy takes the old entity's saved data, including its UUID.
            lil.saveWithoutId(tag);
            newLil.load(tag);

            // Position at the player in the new dimension
            newLil.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
            // moveTo comes after load, since load restores the old coordinates. The copy is added
            // before the original is discarded.
            toLevel.addFreshEntity(newLil);

            // Discard the old one silently
            lil.discard();

            System.out.println("[BrokenArray] Lil Integry teleported with " +
                    sp.getName().getString() + " from " + event.getFrom().location() +
                    " to " + event.getTo().location());
        }
    }
}
