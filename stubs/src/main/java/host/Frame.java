// The console client's frame, a stand-in for the host's level renderer written from this project's callers:
// each entity near a player drawn by its renderer, and what each renderer drew printed.
package host;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Prints, for each entity near a viewer, which renderer the client's dispatcher picks and what it
 * draws, by handing every renderer a recording buffer instead of a real one.
 */
final class Frame {
    private Frame() {
    }

    /**
     * One frame of the client: each entity within 64 blocks of the player, the player included, drawn by its
     * renderer at its place; prints what each renderer drew, in world coordinates.
     */
    static void render(ServerPlayer viewer) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) throw new IllegalStateException("render needs the client (--client) in a world");
        String prefix = "[render " + viewer.getGameProfile().getName() + "] ";
        for (Entity entity : viewer.serverLevel().entities()) {
            if (entity.distanceToSqr(viewer) > 64.0D * 64.0D) continue;
            String what = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " " + entity.getName().getString();
            EntityRenderer<? super Entity> renderer = client.getEntityRenderDispatcher().getRenderer(entity);
            if (renderer == null) {
                Console.print(prefix + what + ": no renderer");
                continue;
            }
            Class<?> type = renderer.getClass();
            while (type.isAnonymousClass()) type = type.getSuperclass();
            Console.print(prefix + what + " by " + type.getSimpleName());
            PoseStack stack = new PoseStack();
            // Translates by the entity's world position, where the game's level renderer
            // translates relative to the camera, so the printed boxes come out in world
            // coordinates.
            stack.translate((float) entity.getX(), (float) entity.getY(), (float) entity.getZ());
            List<Drawing> drawings = new ArrayList<>();
            // Partial tick is always 0 and light a fixed packed value, unlike the game, which
            // interpolates between ticks and passes the light found at the entity.
            renderer.render(entity, entity.getYRot(), 0.0F, stack, renderType -> {
                drawings.add(new Drawing(renderType));
                return drawings.get(drawings.size() - 1);
            }, 0xF000F0);
            drawings.forEach(drawing -> Console.print(prefix + "  " + drawing));
        }
    }

    /** What a renderer drew into one buffer: how many vertices, their colours and the box they span. */
    private static final class Drawing implements VertexConsumer {
        private final RenderType renderType;
        private final Set<String> colours = new LinkedHashSet<>();
        private final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        private final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        private int vertices;

        private Drawing(RenderType renderType) {
            this.renderType = renderType;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            float[] at = {x, y, z};
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], at[i]);
                max[i] = Math.max(max[i], at[i]);
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            colours.add(String.format("#%02X%02X%02X", red, green, blue));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) { return this; }

        @Override
        public VertexConsumer setOverlay(int overlay) { return this; }

        @Override
        public VertexConsumer setLight(int light) { return this; }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) { return this; }

        @Override
        public String toString() {
            String drawn = renderType.name() + (renderType.texture() == null ? "" : " " + renderType.texture());
            if (vertices == 0) return drawn;
            return drawn + ": " + vertices + " vertices " + String.join(" ", colours) + " from " + point(min) + " to " + point(max);
        }

        private static String point(float[] at) {
            return "(" + Math.round(at[0] * 1000.0F) / 1000.0D + ", " + Math.round(at[1] * 1000.0F) / 1000.0D + ", " + Math.round(at[2] * 1000.0F) / 1000.0D + ")";
        }
    }
}
