/*
 * Builds a client-side math-symbol particle that rises slowly, drifts sideways and fades out over
 * its last 15 ticks, tinted by the RGB triple of a SymbolType. Each of the ten nested providers is
 * a factory bound to one fixed SymbolType. The game hands a provider a position and velocity, and
 * the provider runs the constructor, which sets a 60-tick lifetime, size and tint, then gives the
 * particle a sprite from its SpriteSet. After that tick() runs once per game tick: it first lets
 * Particle move and age the particle, then adjusts alpha and horizontal velocity for the next
 * step.
 */
package com.jalviren.array.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Unified math-symbol particle for all 10 AXIOM symbol types,
 * tinted per symbol via rCol/gCol/bCol.
 */
public class AxiomMathParticle extends TextureSheetParticle {

    /**
     * Each constant holds red, green and blue multipliers in the 0 to 1 range, which the
     * constructor copies into rCol/gCol/bCol to scale the sprite's colours. A white sprite
     * therefore shows exactly this colour; VOID, for example, draws dark purple at 0.3, 0.0, 0.5.
     */
    public enum SymbolType {
        SIGMA      (0.7f, 0.5f, 1.0f),  //  Σ
        PI         (0.5f, 0.7f, 1.0f),  //  π
        INFINITY   (1.0f, 1.0f, 1.0f),  //  ∞
        INTEGRAL   (0.6f, 0.4f, 1.0f),  //  ∫
        DELTA      (0.8f, 0.6f, 1.0f),  //  Δ
        SQRT       (0.4f, 0.8f, 1.0f),  //  √
        FX         (1.0f, 0.8f, 0.4f),  //  ƒx
        EQUALS     (0.9f, 0.9f, 0.9f),  //  =
        VOID       (0.3f, 0.0f, 0.5f),  //  ⊘
        THEREFORE  (0.7f, 0.3f, 0.9f);  //  ∴

        /**
         * Read only by the particle constructor, and final so a symbol's tint cannot change at run
         * time.
         */
        final float r, g, b;
        SymbolType(float r, float g, float b) { this.r = r; this.g = g; this.b = b; }
    }

    protected AxiomMathParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, SymbolType type) {
        // The assignments that follow replace whatever velocity the superclass constructor stored,
        // so the particle starts with exactly the caller's vx and vz and an upward-biased vertical
        // speed.
        super(level, x, y, z, vx, vy, vz);
        // Lifetime is in ticks, so 60 is three seconds at 20 ticks per second, and tick() starts
        // the fade once age passes 45.
        this.lifetime  = 60;
        // A fixed 0.015 blocks per tick is added to the caller's vertical speed, so a particle
        // spawned with vy = 0 still rises, and vy = -0.015 makes it start level.
        this.yd        = 0.015 + vy;
        this.xd        = vx;
        this.zd        = vz;
        this.quadSize  = 0.20f;
        this.alpha     = 1.0f;

        // Tint via rCol/gCol/bCol (RGB colour fields inherited from Particle)
        this.rCol = type.r;
        this.gCol = type.g;
        this.bCol = type.b;
    }

    @Override
    public void tick() {
        // Particle moves the particle with the current velocity and advances its age here, so the
        // velocity changes below only affect the next tick's movement.
        super.tick();
        // The fade covers the last 15 ticks: with lifetime 60 this branch runs from age 46 on, and
        // 15 steps of 0.067 remove 1.005 of alpha, so the particle is fully transparent by the
        // end. Math.max keeps alpha from going below zero.
        if (this.age > this.lifetime - 15) {
            this.alpha = Math.max(0.0f, this.alpha - 0.067f);
        }
        // Horizontal speed is damped by 3% per tick, so a sideways speed of 0.1 falls to about
        // 0.074 after ten ticks; vertical speed is left to Particle.
        this.xd *= 0.97;
        this.zd *= 0.97;
        // Adds jitter of up to ±0.001 per tick on each horizontal axis, so particles spawned with
        // zero sideways speed still wander slightly.
        this.xd += (Math.random() - 0.5) * 0.002;
        this.zd += (Math.random() - 0.5) * 0.002;
    }

    @Override
    public ParticleRenderType getRenderType() {
        // The translucent sheet is what lets the alpha fade in tick() show; an opaque sheet draws
        // without blending.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    // ================================================================
    // PROVIDERS: each one picks a sprite from its set per particle.
    // ================================================================
    public static class SigmaProvider implements ParticleProvider<SimpleParticleType> {
        /**
         * Sprite set given to the constructor; every particle this provider makes takes its
         * texture from it.
         */
        private final SpriteSet sprites;
        public SigmaProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            // The particle type argument is never consulted. The symbol, and so the tint, comes
            // only from which provider class builds the particle, so each provider has to be
            // paired with the matching particle type wherever providers are registered.
            AxiomMathParticle p = new AxiomMathParticle(level, x, y, z, vx, vy, vz, SymbolType.SIGMA);
            // Must run before the particle is returned so that it has a texture; pickSprite
            // chooses one sprite from the set.
            p.pickSprite(sprites);
            return p;
        }
    }

    /**
     * Same as SigmaProvider except for the SymbolType passed to the constructor; each provider
     * below follows this pattern.
     */
    public static class PiProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public PiProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            AxiomMathParticle p = new AxiomMathParticle(level, x, y, z, vx, vy, vz, SymbolType.PI);
            p.pickSprite(sprites);
            return p;
        }
    }

    public static class InfinityProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public InfinityProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            AxiomMathParticle p = new AxiomMathParticle(level, x, y, z, vx, vy, vz, SymbolType.INFINITY);
            p.pickSprite(sprites);
            return p;
        }
    }

    public static class IntegralProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public IntegralProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            AxiomMathParticle p = new AxiomMathParticle(level, x, y, z, vx, vy, vz, SymbolType.INTEGRAL);
            p.pickSprite(sprites);
            return p;
        }
    }

    public static class DeltaProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public DeltaProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            AxiomMathParticle p = new AxiomMathParticle(level, x, y, z, vx, vy, vz, SymbolType.DELTA);
            p.pickSprite(sprites);
            return p;
        }
    }

    public static class SqrtProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public SqrtProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            AxiomMathParticle p = new AxiomMathParticle(level, x, y, z, vx, vy, vz, SymbolType.SQRT);
            p.pickSprite(sprites);
            return p;
        }
    }

    public static class FxProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public FxProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            AxiomMathParticle p = new AxiomMathParticle(level, x, y, z, vx, vy, vz, SymbolType.FX);
            p.pickSprite(sprites);
            return p;
        }
    }

    public static class EqualsProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public EqualsProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            AxiomMathParticle p = new AxiomMathParticle(level, x, y, z, vx, vy, vz, SymbolType.EQUALS);
            p.pickSprite(sprites);
            return p;
        }
    }

    public static class VoidProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public VoidProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            AxiomMathParticle p = new AxiomMathParticle(level, x, y, z, vx, vy, vz, SymbolType.VOID);
            p.pickSprite(sprites);
            return p;
        }
    }

    public static class ThereforeProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public ThereforeProvider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            AxiomMathParticle p = new AxiomMathParticle(level, x, y, z, vx, vy, vz, SymbolType.THEREFORE);
            p.pickSprite(sprites);
            return p;
        }
    }
}
