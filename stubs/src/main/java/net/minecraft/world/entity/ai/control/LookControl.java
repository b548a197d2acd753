// Stand-in for Minecraft's LookControl (host): records where the mob wants to look and turns its head there.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 pos) { setLookAt(pos.x, pos.y, pos.z); }

    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), entity instanceof LivingEntity ? entity.getEyeY() : (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0, entity.getZ());
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity instanceof LivingEntity ? entity.getEyeY() : (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0, entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }

    /**
     * The limits are fixed at 10 and 40 here, while Minecraft takes them from the mob's own head
     * rotation speed and maximum head pitch.
     */
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, 10.0F, 40.0F); }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }

    /**
     * This stub neither resets the pitch to zero at the start of each tick nor clamps the head yaw
     * to the body while navigating; Minecraft does both.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getEyeY();
            double dz = wantedZ - mob.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
                float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), yaw, yMaxRotSpeed));
            }
            if (Math.abs(dy) > 1.0E-5 || h > 1.0E-5) {
                float pitch = (float) -(Math.atan2(dy, h) * (180.0 / Math.PI));
                mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
            }
        } else {
            mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), mob.yBodyRot, 10.0F));
        }
    }

    protected float rotateTowards(float from, float to, float maxDelta) {
        float d = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxDelta, Math.min(maxDelta, d));
    }
}
