// Stand-in for the host's server level, written from this project's callers.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public long getGameTime() { return server.getGameTime(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    public Iterable<Entity> getAllEntities() { return entities(); }

    public void tick() {
        for (Entity entity : entities()) {
            if (entity.isRemoved()) entities.remove(entity);
            else entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }
}
