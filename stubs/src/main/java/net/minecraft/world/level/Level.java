// Stand-in for the host's level, written from this project's callers. A level keeps its entities and the blocks set
// in it, and the block entities of the blocks that have one; where no block was set there is air.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public abstract long getGameTime();
    public abstract MinecraftServer getServer();
    public abstract List<? extends Player> players();
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return damageSources; }
    public GameRules getGameRules() { return getServer().getGameRules(); }
    public RegistryAccess registryAccess() { return getServer().registryAccess(); }

    /** The stand-in's daylight cycle never stops or jumps, so the time of day runs with the game time. */
    public long getDayTime() { return getGameTime(); }

    /**
     * Fixed for every dimension here; Minecraft takes the limits from the dimension type, so the
     * Nether and the End start at 0.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    /**
     * The flags are ignored: no neighbour or client updates happen here, whatever bits are passed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return false;
        BlockState old = state.isAir() ? blocks.remove(pos) : blocks.put(pos, state);
        if (state.equals(old == null ? Blocks.AIR.defaultBlockState() : old)) return false;
        // The block entity is always replaced here, even when only a property changes; Minecraft
        // keeps it while the block stays the same.
        blockEntities.remove(pos);
        if (state.getBlock() instanceof EntityBlock entityBlock) blockEntities.put(pos, entityBlock.newBlockEntity(pos, state));
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    /**
     * Stored at any position here; Minecraft drops a block entity whose position holds no block
     * that has one.
     */
    public void setBlockEntity(BlockEntity blockEntity) { blockEntities.put(blockEntity.getBlockPos(), blockEntity); }

    /** One above the highest block set in the column, or the bottom of the level when there is none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = getMinBuildHeight();
        for (BlockPos pos : blocks.keySet()) if (pos.getX() == x && pos.getZ() == z) top = Math.max(top, pos.getY() + 1);
        return top;
    }

    /** Every chunk of the stand-in's levels is loaded. */
    public boolean hasChunkAt(BlockPos pos) { return true; }

    /** True when the box holds no block other than air. */
    public boolean noCollision(Entity entity, AABB box) {
        // Every non-air block counts as a full cube here and entities are not checked; Minecraft
        // uses each block's collision shape and also tests entities that block movement.
        for (BlockPos pos : blocks.keySet()) {
            if (box.intersects(new AABB(pos))) return false;
        }
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        // Adding the same entity twice still returns true here; Minecraft returns false when an
        // entity with that UUID is already in the level.
        if (!entities.contains(entity)) entities.add(entity);
        entity.setLevel(this);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    public List<Entity> entities() { return List.copyOf(entities); }

    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) if (player.getUUID().equals(id)) return player;
        return null;
    }

    /** The nearest player within the distance of the entity (any distance when it is negative), spectators left out. */
    public Player getNearestPlayer(Entity entity, double distance) {
        Player nearest = null;
        double best = distance < 0.0D ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            // Dead players are skipped too in this stub; Minecraft's search leaves out only
            // spectators.
            if (player.isSpectator() || !player.isAlive()) continue;
            double d = player.distanceToSqr(entity);
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** The entities whose box meets the given box, other than the excluded one, that the filter accepts. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }
}
