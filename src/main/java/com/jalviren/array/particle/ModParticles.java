/*
 * Declares the mod's particle types in one DeferredRegister under the brokenarray namespace: two
 * binary particles, ten AXIOM symbol particles and an invalid-square particle. Each holder yields
 * its SimpleParticleType only after the register has been attached to the mod event bus and
 * registration has run; calling get() earlier fails.
 */
package com.jalviren.array.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModParticles {

    /**
     * The namespace becomes the id prefix, so the first entry below is registered as
     * brokenarray:binary_zero, and the particle definitions are looked up under that namespace.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "brokenarray");

    /**
     * The false flag leaves the type subject to the client's normal particle limiter instead of
     * forcing it to spawn regardless; every type in this class uses the same setting.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BINARY_ZERO =
            PARTICLE_TYPES.register("binary_zero", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BINARY_ONE =
            PARTICLE_TYPES.register("binary_one", () -> new SimpleParticleType(false));

    // One particle type per AXIOM symbol
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AXIOM_SIGMA =
            PARTICLE_TYPES.register("axiom_sigma", () -> new SimpleParticleType(false));

    /**
     * The ten AXIOM ids end in the lower-case names of the SymbolType constants in
     * AxiomMathParticle, one type per symbol.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AXIOM_PI =
            PARTICLE_TYPES.register("axiom_pi", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AXIOM_INFINITY =
            PARTICLE_TYPES.register("axiom_infinity", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AXIOM_INTEGRAL =
            PARTICLE_TYPES.register("axiom_integral", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AXIOM_DELTA =
            PARTICLE_TYPES.register("axiom_delta", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AXIOM_SQRT =
            PARTICLE_TYPES.register("axiom_sqrt", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AXIOM_FX =
            PARTICLE_TYPES.register("axiom_fx", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AXIOM_EQUALS =
            PARTICLE_TYPES.register("axiom_equals", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AXIOM_VOID =
            PARTICLE_TYPES.register("axiom_void", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AXIOM_THEREFORE =
            PARTICLE_TYPES.register("axiom_therefore", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INVALID_SQUARE =
            PARTICLE_TYPES.register("invalid_square", () -> new SimpleParticleType(false));
}
