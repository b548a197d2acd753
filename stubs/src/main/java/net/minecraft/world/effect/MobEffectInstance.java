// Stand-in for Minecraft's MobEffectInstance (host): an effect with duration and amplifier that ticks down.
package net.minecraft.world.effect;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * An effect with a duration in ticks (-1 for infinite), an amplifier clamped to 0–255 and display
 * flags, merged on reapply and written to and read from NBT.
 */
public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    /**
     * Unlike the game, no weaker effect is kept hidden underneath a stronger one to return when it
     * ends; the weaker one is simply replaced.
     */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && isShorterDurationThan(other)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return duration != INFINITE_DURATION && (duration < other.duration || other.duration == INFINITE_DURATION);
    }

    /**
     * Only counts down; unlike the game's tick, it never runs the effect's own per-tick action,
     * and an infinite effect always reports still running.
     */
    public boolean tickDown() {
        if (duration == INFINITE_DURATION) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    /** The effect's id, amplifier, duration and flags, as an entity's save keeps them. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", effect.unwrapKey().orElseThrow().location().toString());
        tag.putInt("amplifier", amplifier);
        tag.putInt("duration", duration);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        return tag;
    }

    /** The effect save() wrote; null when its id names no effect. */
    @Nullable
    public static MobEffectInstance load(CompoundTag tag) {
        return BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(tag.getString("id")))
                .map(effect -> new MobEffectInstance(effect, tag.getInt("duration"), tag.getInt("amplifier"),
                        tag.getBoolean("ambient"), tag.getBoolean("show_particles"), tag.getBoolean("show_icon")))
                .orElse(null);
    }

    @Override
    public String toString() {
        return effect + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + (duration == INFINITE_DURATION ? "infinite" : duration);
    }
}
