/*
 * Defines a client-side particle with the same motion and fade as the binary-zero one. It drifts
 * up at 0.015 per tick on top of its spawn velocity and lives 40 ticks. Over the last ten it loses
 * 0.1 alpha per tick, which the translucent sheet then shows. The nested Provider creates each
 * instance and picks its sprite from the registered set.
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
 * A square from the Invalid and the Atlas disguises as they appear and vanish. It drifts and fades like the Axiom symbols.
 */
public class InvalidSquareParticle extends TextureSheetParticle {

    protected InvalidSquareParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz) {
        super(level, x, y, z, vx, vy, vz);
        this.lifetime = 40;
        // These three lines replace the velocity the super constructor set, so the motion is
        // exactly the spawn velocity plus the upward 0.015.
        this.xd = vx;
        this.yd = 0.015 + vy;
        this.zd = vz;
        this.quadSize = 0.15f;
        this.alpha = 1.0f;
    }

    @Override
    public void tick() {
        // Age is advanced inside super.tick(), so the fade test below uses the updated age.
        super.tick();
        // Fades out over the last 10 ticks.
        if (this.age > this.lifetime - 10) {
            // From age 31 on, each tick removes 0.1; starting at 1.0, ten steps reach roughly
            // zero, and Math.max stops it there.
            this.alpha = Math.max(0.0f, this.alpha - 0.1f);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Alpha blending needs the translucent sheet, or the fade would not appear on screen.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                                  double x, double y, double z,
                                                  double vx, double vy, double vz) {
            InvalidSquareParticle p = new InvalidSquareParticle(level, x, y, z, vx, vy, vz);
            // The sprite has to be chosen before the particle is returned to the engine, which
            // then draws it.
            p.pickSprite(sprites);
            return p;
        }
    }
}
