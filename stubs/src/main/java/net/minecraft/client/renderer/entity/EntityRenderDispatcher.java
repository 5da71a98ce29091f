// Stand-in for the host's entity render dispatcher, written from this project's callers. It keeps the model
// layers and renderer factories registered at start and builds each type's renderer on first use; players get
// the player renderer.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    public static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new HashMap<>();
    public static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private PlayerRenderer playerRenderer;

    /** The renderer for the entity, or null when no renderer was registered for its type. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(LAYERS);
        if (entity instanceof Player) {
            // Built lazily and shared by all players; the host builds renderers when resources
            // load, with wide and slim player renderers.
            if (playerRenderer == null) playerRenderer = new PlayerRenderer(context);
            return (EntityRenderer<? super T>) playerRenderer;
        }
        EntityRendererProvider<?> provider = PROVIDERS.get(entity.getType());
        if (provider == null) return null;
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getType(), type -> provider.create(context));
    }
}
