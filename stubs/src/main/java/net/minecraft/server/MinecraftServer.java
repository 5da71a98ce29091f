// Stand-in for the host's server, written from this project's callers. It keeps its levels, players,
// game rules and saved data under a run folder.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource {
    private final Path runDir;
    /** A client's integrated server is a singleplayer one; a dedicated server is not. */
    private final boolean singleplayer;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess registries = new RegistryAccess() { };
    private Commands commands = new Commands();
    private long gameTime;
    private long seed = new Random().nextLong();
    private int tickCount;

    public MinecraftServer(Path runDir, List<ResourceKey<Level>> dimensions, boolean singleplayer) {
        this.runDir = runDir;
        this.singleplayer = singleplayer;
        this.playerList = new PlayerList(this, getWorldPath(LevelResource.PLAYER_DATA_DIR));
        Path levelDat = runDir.resolve("level.dat");
        if (Files.exists(levelDat)) {
            try {
                CompoundTag data = NbtIo.readCompressed(levelDat);
                gameRules.load(data.getCompound("GameRules"));
                gameTime = data.getLong("Time");
                seed = data.getLong("Seed");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (ResourceKey<Level> key : dimensions) {
            Path folder = key == Level.OVERWORLD ? runDir
                    : runDir.resolve("dimensions").resolve(key.location().getNamespace()).resolve(key.location().getPath());
            levels.put(key, new ServerLevel(this, key, folder, seed));
        }
    }

    public Path getServerDirectory() { return runDir; }
    public Path getWorldPath(LevelResource resource) { return runDir.resolve(resource.id()); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public RegistryAccess registryAccess() { return registries; }
    public Commands getCommands() { return commands; }
    public long getGameTime() { return gameTime; }
    public int getTickCount() { return tickCount; }
    /**
     * Always true here; the host compares the calling thread with its server thread.
     */
    public boolean isSameThread() { return true; }
    /** The console plays a dedicated server. */
    public boolean isSingleplayer() { return singleplayer; }

    /** Rebuilds the command tree, as the host does before it hands the dispatcher to mods. */
    public Commands resetCommands() {
        commands = new Commands();
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, Vec3.ZERO, overworld, 4, "Server", this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        host.Console.print("[console] " + message.getString());
    }

    public void logInfo(String text) {
        host.Console.print("[log] " + text);
    }

    public void logError(String text, Throwable error) {
        host.Console.print("[error] " + text + ": " + error);
        List<StackTraceElement> frames = new ArrayList<>(List.of(error.getStackTrace()));
        frames.stream().limit(8).forEach(frame -> host.Console.print("[error]     at " + frame));
    }

    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        gameTime++;
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void saveAll() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        CompoundTag data = new CompoundTag();
        data.put("GameRules", gameRules.createTag());
        data.putLong("Time", gameTime);
        data.putLong("Seed", seed);
        try {
            NbtIo.writeCompressed(data, runDir.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
