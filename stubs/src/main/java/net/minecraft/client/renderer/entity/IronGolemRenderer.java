// Stand-in for the host's iron golem renderer, written from this project's callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.IronGolemModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;

public class IronGolemRenderer extends MobRenderer<IronGolem, IronGolemModel<IronGolem>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/iron_golem/iron_golem.png");

    public IronGolemRenderer(EntityRendererProvider.Context context) {
        // Unlike the host, this bakes no model layer and adds no render layers.
        super(context, new IronGolemModel<>(), 0.7F);
    }

    @Override
    public ResourceLocation getTextureLocation(IronGolem entity) { return TEXTURE; }
}
