// Stand-in for Minecraft's ParticleEngine (host): the registered providers and the live particles, ticked without drawing; remembers the types its providers made.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> registrations = new HashMap<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<ParticleType<?>> made = new ArrayList<>();

    public Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> getRegistrations() {
        return registrations;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xSpeed, double ySpeed,
                                                             double zSpeed) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return null;
        ParticleType<?> type = options.getType();
        ParticleProvider<?> provider = providers.get(type);
        if (provider == null) {
            Function<SpriteSet, ? extends ParticleProvider<?>> registration = registrations.get(type);
            if (registration == null) return null;
            // Each provider is built on first use and gets one sprite named after the type;
            // Minecraft loads the type's sprites from resource-pack particle definitions.
            provider = registration.apply(new MutableSpriteSet(new TextureAtlasSprite(ResourceLocation.parse(type.toString()))));
            providers.put(type, provider);
        }
        Particle particle = ((ParticleProvider<T>) provider).createParticle(options, minecraft.level, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            add(particle);
            made.add(type);
        }
        return particle;
    }

    /** The type of each particle a provider made, until the host clears them. */
    public List<ParticleType<?>> getMade() {
        return made;
    }

    public void add(Particle particle) {
        // The particle is added at once with no cap; Minecraft queues new particles until the next
        // tick and limits the count for each render type.
        particles.add(particle);
    }

    public void tick() {
        for (Particle particle : new ArrayList<>(particles)) {
            particle.tick();
            if (!particle.isAlive()) particles.remove(particle);
        }
    }

    public List<Particle> getParticles() {
        return particles;
    }

    public static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        public MutableSpriteSet(TextureAtlasSprite... sprites) {
            this.sprites.addAll(List.of(sprites));
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.get(random.nextInt(sprites.size()));
        }
    }
}
