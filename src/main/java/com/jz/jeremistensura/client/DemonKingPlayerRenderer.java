/*
 * Draws animated horns and wings on players whose demon form state arrives from the server. init
 * registers a packet receiver that records one Form per player UUID, plus two event listeners:
 * tick prunes stale entries and drops everything when no level is loaded, while render turns the
 * Form timestamps and the player's movement into an animation name and age. Mesh lazily loads JSON
 * geometry (bones, cubes, faces, keyframed animations) and walks its bone tree through the
 * PoseStack, emitting textured quads. init must run before any state packet can be received.
 */
package com.jz.jeremistensura.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jz.jeremistensura.network.DemonFormNetwork;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.architectury.networking.NetworkManager;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class DemonKingPlayerRenderer {
    private static final ResourceLocation HORNS = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "geometry/player_demon_horns.json");
    private static final ResourceLocation WINGS = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "geometry/player_demon_wings.json");
    /**
     * Latest form per player UUID; an entry expires 80 ticks after the last packet unless another
     * packet refreshes it.
     */
    private static final Map<UUID, Form> STATES = new HashMap<>();
    /**
     * Per flying player: whether they rose last frame and the tick the current ascent began, so
     * the flap animation starts from zero on each new climb.
     */
    private static final Map<UUID, Motion> MOTION = new HashMap<>();
    /**
     * Both meshes load on the first render that needs them and are set back to null when the level
     * unloads, so they are read again afterwards.
     */
    private static Mesh hornMesh;
    private static Mesh wingMesh;
    /**
     * Ensures the receiver and the two listeners are registered only once.
     */
    private static boolean initialized;

    private DemonKingPlayerRenderer() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, DemonFormNetwork.State.TYPE, DemonFormNetwork.State.CODEC, (state, context) -> {
            context.queue(() -> {
                Minecraft client = Minecraft.getInstance();
                if (client.level == null) return;
                long now = client.level.getGameTime();
                Form old = STATES.get(state.owner());
                // While the form stays active across packets, the original start tick is kept so
                // the unfold animation does not restart on every refresh; any other case starts
                // the clock at now.
                long started = old != null && old.active() && state.active() ? old.began() : now;
                boolean changed = old != null && old.active() != state.active();
                boolean flightChange = old != null && old.flying() != state.flying();
                // switched and flightSwitched hold the tick of the last change to each flag; a
                // first packet sets both to now. Example: active true then false arriving at tick
                // 1000 gives began 1000, switched 1000, expires 1080.
                STATES.put(state.owner(), new Form(state.active(), state.flying(), started, now + 80L, changed ? now : old == null ? now : old.switched(), flightChange ? now : old == null ? now : old.flightSwitched()));
            });
        });
        NeoForge.EVENT_BUS.addListener(DemonKingPlayerRenderer::render);
        NeoForge.EVENT_BUS.addListener(DemonKingPlayerRenderer::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            STATES.clear();
            MOTION.clear();
            hornMesh = null;
            wingMesh = null;
            return;
        }
        long now = level.getGameTime();
        // Drops an entry when no packet arrived for 80 ticks, or when it has been inactive for
        // over 40 ticks (2 s), which is longer than the 0.48 s horn and 0.7 s wing fold
        // animations.
        STATES.entrySet().removeIf(entry -> entry.getValue().expires < now || (!entry.getValue().active && now - entry.getValue().switched > 40L));
        // Motion data is kept only for players that still have a form entry.
        MOTION.keySet().removeIf(uuid -> !STATES.containsKey(uuid));
    }

    private static void render(RenderPlayerEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        Player player = event.getEntity();
        Form form = STATES.get(player.getUUID());
        if (form == null || !player.isAlive() || player.isInvisibleTo(mc.player)) return;
        if (hornMesh == null) hornMesh = Mesh.read(HORNS);
        if (wingMesh == null) wingMesh = Mesh.read(WINGS);
        // Mesh.read returns null on failure, so a missing or broken resource is retried on each
        // frame and nothing is drawn.
        if (hornMesh == null || wingMesh == null) return;

        long now = player.level().getGameTime();
        float partial = event.getPartialTick();
        // Elapsed seconds including the partial tick; for example, 10 ticks plus partial 0.5 gives
        // 10.5 / 20 = 0.525 s. Negative gaps clamp to zero.
        float since = Math.max(0.0F, ((now - form.began) + partial) / 20.0F);
        float change = Math.max(0.0F, ((now - form.switched) + partial) / 20.0F);
        float flightChange = Math.max(0.0F, ((now - form.flightSwitched) + partial) / 20.0F);
        PoseStack stack = event.getPoseStack();
        stack.pushPose();
        stack.mulPose(Axis.YP.rotationDegrees(180.0F - player.yBodyRot));
        // Turns to the body yaw and scales by 1/16 so that geometry coordinates are in pixels,
        // with 16 to a block.
        stack.scale(0.0625F, 0.0625F, 0.0625F);

        stack.pushPose();
        // Rotates the horns about a pivot 24 pixels up using the head's yaw and pitch, then moves
        // back down and a further 5 pixels down.
        stack.translate(0.0F, 24.0F, 0.0F);
        stack.mulPose(Axis.YP.rotation(event.getRenderer().getModel().head.yRot));
        stack.mulPose(Axis.XP.rotation(event.getRenderer().getModel().head.xRot));
        stack.translate(0.0F, -24.0F, 0.0F);
        stack.translate(0.0F, -5.0F, 0.0F);
        // While active, the horns play appear and hold at 0.65 s; after switching off, they play
        // disappear and hold at 0.48 s.
        hornMesh.draw(stack, event.getMultiBufferSource(), event.getPackedLight(), form.active ? "animation.black_horns.appear" : "animation.black_horns.disappear", form.active ? Math.min(0.65F, since) : Math.min(0.48F, change));
        stack.popPose();

        String animation;
        float age;
        if (!form.active) {
            animation = change < 0.7F ? "animation.black_wings.fold" : "animation.black_wings.folded_idle";
            // Inactive wings fold for the first 0.7 s, then folded_idle runs with its clock
            // restarted at that point.
            age = change < 0.7F ? change : change - 0.7F;
            MOTION.remove(player.getUUID());
        } else if (since < 0.82F) {
            animation = "animation.black_wings.unfold";
            age = since;
        } else if (!form.flying) {
            MOTION.remove(player.getUUID());
            // The age check skips the tick in which the flight flag was recorded. Landing runs for
            // 0.75 s, then fold runs until 1.45 s with its age shifted back by 0.75 s.
            if (flightChange < 0.75F && now - form.flightSwitched > 0L) {
                animation = "animation.black_wings.landing";
                age = flightChange;
            } else if (flightChange < 1.45F && now - form.flightSwitched > 0L) {
                animation = "animation.black_wings.fold";
                age = flightChange - 0.75F;
            } else {
                animation = "animation.black_wings.folded_idle";
                age = since;
            }
        } else {
            Vec3 velocity = player.getDeltaMovement();
            double frameX = player.getX() - player.xo;
            double frameZ = player.getZ() - player.zo;
            // Squared horizontal speed per tick, taking the larger of the velocity and the actual
            // frame displacement; the glide threshold of 0.0009 equals 0.03 blocks per tick.
            double horizontal = Math.max(velocity.x * velocity.x + velocity.z * velocity.z, frameX * frameX + frameZ * frameZ);
            // Counts as rising if either vertical velocity or vertical frame displacement exceeds
            // 0.07 blocks per tick.
            boolean rising = velocity.y > 0.07 || player.getY() - player.yo > 0.07;
            Motion last = MOTION.get(player.getUUID());
            // A new ascent starts only when there is no record yet, or when rising turns true
            // after a frame without rising. Otherwise the stored start is kept, so flap ages
            // continuously during one climb.
            long ascendStart = last != null && (last.rising || !rising) ? last.ascentStarted : now;
            MOTION.put(player.getUUID(), new Motion(rising, ascendStart));
            float ascentAge = ((now - ascendStart) + partial) / 20.0F;
            // Takeoff plays for 1.1 s after flight begins, ahead of flap, glide and idle.
            if (flightChange < 1.1F && now - form.flightSwitched > 0L) {
                animation = "animation.black_wings.takeoff";
                age = flightChange;
            } else if (rising && ascentAge < 1.4F) {
                animation = "animation.black_wings.flap";
                age = ascentAge;
            } else if (horizontal > 0.0009) {
                animation = "animation.black_wings.glide";
                // Glide is held as a fixed pose sampled at 0.15 s.
                age = 0.15F;
            } else {
                animation = "animation.black_wings.idle";
                age = since;
            }
        }
        wingMesh.draw(stack, event.getMultiBufferSource(), event.getPackedLight(), animation, age);
        stack.popPose();
    }

    /**
     * All timestamps are level game ticks; expires is 80 ticks after the latest packet.
     */
    private record Form(boolean active, boolean flying, long began, long expires, long switched, long flightSwitched) {
    }

    private record Motion(boolean rising, long ascentStarted) {
    }

    /**
     * Returns the first three numbers of the array, or the fallback when the array is null or has
     * fewer than three entries.
     */
    private static float[] vec(JsonArray array, float[] fallback) {
        if (array == null || array.size() < 3) return fallback;
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    private static float[] vec(JsonObject object, String property, float[] fallback) {
        return object.has(property) && object.get(property).isJsonArray() ? vec(object.getAsJsonArray(property), fallback) : fallback;
    }

    /**
     * Each channel is a list of [time, x, y, z] keys in ascending time order. The loop leaves
     * lower at the last key before time and upper at the first key at or after it. Before the
     * first key, both point at that key; past the last key, both hold the last key's value.
     * Example: keys (0; 0,0,0) and (1; 90,0,0) sampled at 0.25 give 22.5, 0, 0.
     */
    private static float[] sample(JsonObject animation, String bone, String channel, float time, float[] fallback) {
        if (animation == null || !animation.has("bones")) return fallback;
        JsonObject bones = animation.getAsJsonObject("bones");
        if (!bones.has(bone)) return fallback;
        JsonObject channels = bones.getAsJsonObject(bone);
        if (!channels.has(channel)) return fallback;
        JsonArray keys = channels.getAsJsonArray(channel);
        if (keys.size() == 0) return fallback;
        JsonArray lower = keys.get(0).getAsJsonArray();
        JsonArray upper = lower;
        for (JsonElement next : keys) {
            JsonArray key = next.getAsJsonArray();
            if (key.get(0).getAsFloat() >= time) {
                upper = key;
                break;
            }
            // Both are set to the passed key, so that when the next key breaks the loop, lower
            // still holds the previous key.
            lower = upper = key;
        }
        // Linear interpolation between the keyframes surrounding the given time
        float first = lower.get(0).getAsFloat();
        float last = upper.get(0).getAsFloat();
        // t is clamped to 0..1, and two keys at the same time give t 0, which avoids dividing by
        // zero.
        float t = last == first ? 0.0F : Math.max(0.0F, Math.min(1.0F, (time - first) / (last - first)));
        float[] result = new float[3];
        for (int i = 0; i < 3; i++) result[i] = lower.get(i + 1).getAsFloat() * (1.0F - t) + upper.get(i + 1).getAsFloat() * t;
        return result;
    }

    /**
     * Parsed geometry file. The JSON needs a bones array, an animations object, a texture id and a
     * two-element uvSize.
     */
    private static class Mesh {
        final JsonArray bones;
        final JsonObject animations;
        final ResourceLocation texture;
        final float texW;
        final float texH;

        Mesh(JsonObject data) {
            bones = data.getAsJsonArray("bones");
            animations = data.getAsJsonObject("animations");
            texture = ResourceLocation.parse(data.get("texture").getAsString());
            texW = data.getAsJsonArray("uvSize").get(0).getAsFloat();
            texH = data.getAsJsonArray("uvSize").get(1).getAsFloat();
        }

        /**
         * Any failure, such as a missing resource, a parse error or a missing field in the
         * constructor, yields null instead of an exception.
         */
        static Mesh read(ResourceLocation path) {
            try (InputStreamReader reader = new InputStreamReader(Minecraft.getInstance().getResourceManager().getResource(path).orElseThrow().open(), StandardCharsets.UTF_8)) {
                return new Mesh(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * An unknown animation name leaves anim null, so every bone falls back to its rest pose.
         * Looping animations wrap by modulo, for example length 2 and time 5.5 give 1.5; other
         * animations clamp to 0..length.
         */
        void draw(PoseStack stack, MultiBufferSource source, int light, String animName, float time) {
            JsonObject anim = animations.has(animName) ? animations.getAsJsonObject(animName) : null;
            if (anim != null) {
                float length = anim.get("length").getAsFloat();
                if (length > 0.0F) {
                    if ("loop".equals(anim.get("loop").getAsString())) time %= length;
                    else time = Math.max(0.0F, Math.min(time, length));
                }
            }
            VertexConsumer out = source.getBuffer(RenderType.entityCutoutNoCull(texture));
            // Top-level bones are positioned relative to the mesh origin at zero.
            for (JsonElement element : bones) renderBone(element.getAsJsonObject(), stack, out, light, anim, time, new float[]{0.0F, 0.0F, 0.0F});
        }

        /**
         * A node holding "cube" is drawn as a cube leaf. A bone moves to its origin relative to
         * its parent's origin plus the animated offset, then rotates Z, Y, X by the static plus
         * animated degrees and scales. Children receive this bone's origin so their translations
         * stay relative. Example: origin (0,24,0) under parent (0,0,0) moves 24 pixels up.
         */
        void renderBone(JsonObject object, PoseStack stack, VertexConsumer out, int light, JsonObject anim, float time, float[] parent) {
            if (object.has("cube")) {
                renderCube(object, stack, out, light, parent);
                return;
            }
            float[] origin = vec(object, "origin", new float[]{0.0F, 0.0F, 0.0F});
            float[] rotation = vec(object, "rotation", new float[]{0.0F, 0.0F, 0.0F});
            String boneName = object.has("bone") ? object.get("bone").getAsString() : "";
            float[] rot = sample(anim, boneName, "rotation", time, new float[]{0.0F, 0.0F, 0.0F});
            float[] pos = sample(anim, boneName, "position", time, new float[]{0.0F, 0.0F, 0.0F});
            float[] scale = sample(anim, boneName, "scale", time, new float[]{1.0F, 1.0F, 1.0F});
            stack.pushPose();
            stack.translate(origin[0] - parent[0] + pos[0], origin[1] - parent[1] + pos[1], origin[2] - parent[2] + pos[2]);
            stack.mulPose(Axis.ZP.rotationDegrees(rotation[2] + rot[2]));
            stack.mulPose(Axis.YP.rotationDegrees(rotation[1] + rot[1]));
            stack.mulPose(Axis.XP.rotationDegrees(rotation[0] + rot[0]));
            stack.scale(scale[0], scale[1], scale[2]);
            for (JsonElement child : object.getAsJsonArray("children")) renderBone(child.getAsJsonObject(), stack, out, light, anim, time, origin);
            stack.popPose();
        }

        /**
         * The pivot defaults to the from corner. Corners are expressed relative to the pivot so
         * the cube's own rotation turns about that point.
         */
        void renderCube(JsonObject cube, PoseStack stack, VertexConsumer out, int light, float[] parent) {
            float[] from = vec(cube, "from", new float[]{0.0F, 0.0F, 0.0F});
            float[] to = vec(cube, "to", new float[]{0.0F, 0.0F, 0.0F});
            float[] pivot = vec(cube, "origin", from);
            float[] rot = vec(cube, "rotation", new float[]{0.0F, 0.0F, 0.0F});
            stack.pushPose();
            stack.translate(pivot[0] - parent[0], pivot[1] - parent[1], pivot[2] - parent[2]);
            stack.mulPose(Axis.ZP.rotationDegrees(rot[2]));
            stack.mulPose(Axis.YP.rotationDegrees(rot[1]));
            stack.mulPose(Axis.XP.rotationDegrees(rot[0]));
            float x = from[0] - pivot[0]; float y = from[1] - pivot[1]; float z = from[2] - pivot[2];
            float X = to[0] - pivot[0]; float Y = to[1] - pivot[1]; float Z = to[2] - pivot[2];
            JsonObject faces = cube.getAsJsonObject("faces");
            // Corners are listed in the order matched by the u and v arrays built in face, with a
            // normal on the face's axis.
            face(faces, "north", out, stack.last(), light, new float[][]{{X, y, z}, {x, y, z}, {x, Y, z}, {X, Y, z}}, 0.0F, 0.0F, -1.0F);
            face(faces, "south", out, stack.last(), light, new float[][]{{x, y, Z}, {X, y, Z}, {X, Y, Z}, {x, Y, Z}}, 0.0F, 0.0F, 1.0F);
            face(faces, "west", out, stack.last(), light, new float[][]{{x, y, z}, {x, y, Z}, {x, Y, Z}, {x, Y, z}}, -1.0F, 0.0F, 0.0F);
            face(faces, "east", out, stack.last(), light, new float[][]{{X, y, Z}, {X, y, z}, {X, Y, z}, {X, Y, Z}}, 1.0F, 0.0F, 0.0F);
            face(faces, "up", out, stack.last(), light, new float[][]{{x, Y, z}, {x, Y, Z}, {X, Y, Z}, {X, Y, z}}, 0.0F, 1.0F, 0.0F);
            face(faces, "down", out, stack.last(), light, new float[][]{{x, y, Z}, {x, y, z}, {X, y, z}, {X, y, Z}}, 0.0F, -1.0F, 0.0F);
            stack.popPose();
        }

        void face(JsonObject faces, String direction, VertexConsumer out, PoseStack.Pose pose, int light, float[][] corners, float nx, float ny, float nz) {
            if (!faces.has(direction)) return;
            JsonObject json = faces.getAsJsonObject(direction);
            // A face that is absent, has no texture or has a null texture is not drawn.
            if (!json.has("texture") || json.get("texture").isJsonNull()) return;
            float[] uv = uv(json.getAsJsonArray("uv"));
            if (uv == null) return;
            // Corner i takes its u from (u1, u2, u2, u1) and its v from (v1, v1, v2, v2) of the
            // face's uv rectangle.
            float[] u = {uv[0], uv[2], uv[2], uv[0]};
            float[] v = {uv[1], uv[1], uv[3], uv[3]};
            // Face rotation shifts the UV corners in 90 degree steps
            int rotation = json.has("rotation") ? Math.round(json.get("rotation").getAsFloat() / 90.0F) : 0;
            for (int i = 0; i < 4; i++) {
                // For example, a rotation of 90 shifts the index by one, so corner 0 takes the UV
                // of corner 1. Dividing by the texture size maps pixels to 0..1, so u 16 on a
                // 64-wide texture becomes 0.25.
                int index = Math.floorMod(i + rotation, 4);
                out.addVertex(pose.pose(), corners[i][0], corners[i][1], corners[i][2]).setColor(255, 255, 255, 255).setUv(u[index] / texW, v[index] / texH).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
            }
        }

        /**
         * Returns null when fewer than four numbers are present, so face skips that side.
         */
        float[] uv(JsonArray array) {
            return array != null && array.size() >= 4 ? new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat(), array.get(3).getAsFloat()} : null;
        }
    }
}
