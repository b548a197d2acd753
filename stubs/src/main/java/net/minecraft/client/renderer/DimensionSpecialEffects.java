// Stand-in for Minecraft's DimensionSpecialEffects (host): a dimension's sky and fog settings.
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

public abstract class DimensionSpecialEffects {
    private final float cloudLevel;
    /**
     * hasGround, forceBrightLightmap and constantAmbientLight are stored but, unlike Minecraft,
     * have no getters.
     */
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
                                   boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public float getCloudHeight() {
        return cloudLevel;
    }

    public SkyType skyType() {
        return skyType;
    }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);

    public abstract boolean isFoggyAt(int x, int y);

    public enum SkyType {
        NONE,
        NORMAL,
        END
    }
}
