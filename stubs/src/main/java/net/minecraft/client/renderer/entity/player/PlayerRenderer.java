// Stand-in for the host's player renderer, written from this project's callers: it draws the player's skin,
// then posts the event that lets mods draw on the player.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class PlayerRenderer extends LivingEntityRenderer<Player, PlayerModel> {
    public PlayerRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel(), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(Player player) { return DefaultPlayerSkin.getDefaultTexture(); }

    @Override
    public void render(Player player, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        super.render(player, yaw, partialTick, poseStack, buffers, packedLight);
        // Only Post is posted; NeoForge also posts a cancellable Pre event before drawing.
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, poseStack, buffers, packedLight));
    }
}
