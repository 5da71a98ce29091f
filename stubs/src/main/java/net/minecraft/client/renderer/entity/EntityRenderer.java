// Stand-in for the host's entity renderer, written from this project's callers. Drawing asks the buffers for
// the entity's render type; the stand-in's models add no vertices of their own.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Only requests the buffer; the host also draws the model and any name tag.
        buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(entity)));
    }
}
