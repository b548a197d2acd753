// Stand-in for Minecraft's MoveControl (host): records the wanted position and steers the mob straight at it (no pathfinding).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.operation = Operation.MOVE_TO;
    }

    public void tick() {
        // STRAFE and JUMPING simply stop the mob here, while Minecraft handles both states.
        if (operation != Operation.MOVE_TO) {
            mob.setZza(0.0F);
            return;
        }
        operation = Operation.WAIT;
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getY();
        double dz = wantedZ - mob.getZ();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
            mob.setZza(0.0F);
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
        mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        // This shifts the mob straight up or down by up to 0.5 a tick; Minecraft instead triggers
        // a jump when the target rises above step height.
        if (Math.abs(dy) > 1.0E-3) mob.setPos(mob.getX(), mob.getY() + Math.max(-0.5, Math.min(0.5, dy)), mob.getZ());
    }

    protected float rotlerp(float from, float to, float maxDelta) {
        float d = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        d = Math.max(-maxDelta, Math.min(maxDelta, d));
        float r = from + d;
        if (r < 0.0F) r += 360.0F;
        else if (r > 360.0F) r -= 360.0F;
        return r;
    }

    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }
}
