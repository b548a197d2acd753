// Stand-in for Minecraft's PlayerAdvancements (host): one player's progress on each advancement.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> {
            AdvancementProgress started = new AdvancementProgress();
            started.update(h.value().requirements());
            return started;
        });
    }

    /**
     * Only records the criterion; once an advancement completes, the game's version also grants
     * its rewards and announces it, which never happens here.
     */
    public boolean award(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).grantProgress(criterion);
    }

    /** The criteria obtained, by advancement id, as the player's save keeps them. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        progress.forEach((holder, done) -> {
            ListTag criteria = new ListTag();
            done.getCompletedCriteria().forEach(c -> criteria.add(StringTag.valueOf(c)));
            if (!criteria.isEmpty()) tag.put(holder.id().toString(), criteria);
        });
        return tag;
    }

    public void load(CompoundTag tag, ServerAdvancementManager manager) {
        for (String id : tag.getAllKeys()) {
            AdvancementHolder holder = manager.get(ResourceLocation.parse(id));
            if (holder != null) tag.getList(id, Tag.TAG_STRING).forEach(c -> award(holder, c.getAsString()));
        }
    }
}
