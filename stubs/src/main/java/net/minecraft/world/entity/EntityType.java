// Stand-in for the host's entity type, written from this project's callers.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER =
            new EntityType<>(ResourceLocation.withDefaultNamespace("player"), null);

    private final ResourceLocation id;
    private final EntityFactory<T> factory;

    public EntityType(ResourceLocation id, EntityFactory<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public ResourceLocation id() { return id; }

    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
