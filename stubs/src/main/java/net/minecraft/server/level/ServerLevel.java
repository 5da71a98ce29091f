// Stand-in for the host's server level, written from this project's callers.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public long getGameTime() { return server.getGameTime(); }

    public long getSeed() { return seed; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public StructureTemplateManager getStructureManager() { return structureManager; }

    /** The stand-in's levels have their spawn at the origin, where players join. */
    public BlockPos getSharedSpawnPos() { return BlockPos.ZERO; }

    /** Loads the chunk; every chunk of the stand-in's levels is loaded already. */
    public void getChunk(int chunkX, int chunkZ) {
    }

    /** Loads the chunk holding the position; every chunk of the stand-in's levels is loaded already. */
    public void getChunk(BlockPos pos) {
    }

    /** Loads the chunk holding the position; every chunk of the stand-in's levels is loaded already. */
    public void getChunkAt(BlockPos pos) {
    }

    @Override
    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    public Iterable<Entity> getAllEntities() { return entities(); }

    /** Sends particles to the players within 32 blocks; returns how many players they were sent to. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                          double dx, double dy, double dz, double speed) {
        int sent = 0;
        // Only counts players in range; unlike the host, no particle packet is sent.
        for (ServerPlayer player : players()) if (player.distanceToSqr(x, y, z) <= 32.0D * 32.0D) sent++;
        return sent;
    }

    public void tick() {
        for (Entity entity : entities()) {
            if (entity.isRemoved()) {
                entities.remove(entity);
                continue;
            }
            entity.tick();
            if (!entity.isRemoved()) NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        entities.removeIf(Entity::isRemoved);
    }
}
