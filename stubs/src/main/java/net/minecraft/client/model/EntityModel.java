// Stand-in for Minecraft's EntityModel (host): the per-frame pose values an entity model carries.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    public float attackTime;
    public boolean riding;
    public boolean young;

    protected EntityModel() {
    }

    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
