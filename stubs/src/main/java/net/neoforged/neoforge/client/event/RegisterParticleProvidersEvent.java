// Stand-in for NeoForge's RegisterParticleProvidersEvent (host): collects a particle provider per particle type.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    private final Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> providers;

    public RegisterParticleProvidersEvent(Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> providers) {
        this.providers = providers;
    }

    /**
     * The function is only stored here, while NeoForge's particle engine applies it at once to a
     * sprite set made for the type.
     */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, Function<SpriteSet, ParticleProvider<T>> registration) {
        providers.put(type, registration);
    }
}
