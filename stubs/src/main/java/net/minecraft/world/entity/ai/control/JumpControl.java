// Stand-in for Minecraft's JumpControl (host): a jump request passed to the mob on the next tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) { this.mob = mob; }

    public void jump() { this.jump = true; }

    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}
