// Stand-in for Minecraft's PlayerAdvancements (host): one player's progress on each advancement.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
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

    public boolean award(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).grantProgress(criterion);
    }
}
