// Stand-in for Minecraft's ClientLevel (host): the client's view of a dimension with its sky and fog effects; entity lookups read the integrated server's level, local sounds go to the SoundManager, particles to the ParticleEngine.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    @Nullable
    private Level entitySource;
    @Nullable
    private DimensionSpecialEffects effects;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) {
        super(dimension, dimensionType, registryAccess, true);
    }

    public void setEntitySource(@Nullable Level level) {
        this.entitySource = level;
    }

    /** The effects registered for the id the dimension type names; none when no mod registered them, as the stand-in has no vanilla ones. */
    @Nullable
    public DimensionSpecialEffects effects() {
        return effects;
    }

    public void setEffects(@Nullable DimensionSpecialEffects effects) {
        this.effects = effects;
    }

    /**
     * Only advances time and ignores hasTimeLeft; Minecraft's client tick also ticks the world
     * border and sky flashes.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        tickTime();
    }

    @Override
    @Nullable
    public Entity getEntity(int id) {
        return entitySource != null ? entitySource.getEntity(id) : super.getEntity(id);
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB box, Predicate<? super T> filter) {
        return entitySource != null ? entitySource.getEntitiesOfClass(entityClass, box, filter) : super.getEntitiesOfClass(entityClass, box, filter);
    }

    @Override
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                          float pitch) {
        super.playSound(player, x, y, z, sound, source, volume, pitch);
        if (player == Minecraft.getInstance().player) playLocally(x, y, z, sound, source, volume, pitch);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        super.playLocalSound(x, y, z, sound, source, volume, pitch, distanceDelay);
        // distanceDelay is ignored, so the sound always plays at once, where Minecraft delays
        // distant sounds according to their distance.
        playLocally(x, y, z, sound, source, volume, pitch);
    }

    private void playLocally(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), source, volume, pitch, random, false, 0,
                SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super.addParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
        // The particle goes straight to the engine, with none of the camera-distance or
        // particle-setting culling that Minecraft's level renderer applies.
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }
}
