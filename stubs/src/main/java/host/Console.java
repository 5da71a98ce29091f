// The console: a stand-in for NeoForge's loader, a dedicated server and the players' clients, written
// from this project's callers. It loads the mod as NeoForge does, starts a server on a run folder and
// reads console lines from standard input (see README.md).
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.mojang.authlib.GameProfile;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Console {
    private static final String[] HOST_PACKAGES = {"net/minecraft/", "net/neoforged/", "io/github/manasmods/",
            "dev/architectury/", "com/mojang/", "host/"};
    /** Where every line the host prints goes; tests swap it to read the output. */
    public static volatile Consumer<String> out = System.out::println;
    private static final List<Class<?>> MOD_CLASSES = new ArrayList<>();
    private static final List<ResourceKey<Level>> DIMENSIONS = new ArrayList<>();
    private static IEventBus modBus;

    private final MinecraftServer server;
    /** Ticks each held skill key has been held, by player and skill. */
    private final Map<String, Integer> heldTicks = new HashMap<>();
    private final Map<String, Integer> heldModes = new HashMap<>();
    private boolean stopped;

    private Console(Path runDir) {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            Minecraft.getInstance().disconnect();
            clientTick();
        }
        server = new MinecraftServer(runDir, DIMENSIONS, FMLEnvironment.dist == Dist.CLIENT);
        // Only these two server events are posted; NeoForge also fires ServerAboutToStartEvent and
        // ServerStartingEvent before the server counts as started.
        post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        post(NeoForge.EVENT_BUS, new ServerStartedEvent(server));
    }

    public static void print(String line) {
        out.accept(line);
    }

    /**
     * What the player's client shows for a menu it built from the server's buffer: on the console's client, the
     * screen registered for the menu's type; else the kind, title and numbered entries.
     */
    public static void showMenu(ServerPlayer player, AbstractContainerMenu menu, Component title) {
        if (isClient(player) && MenuScreens.create(menu, Minecraft.getInstance(), title)) return;
        String prefix = "[menu " + player.getGameProfile().getName() + "] ";
        if (!(menu instanceof TensuraListMenu list)) {
            print(prefix + menu.getClass().getSimpleName());
            return;
        }
        print(prefix + list.kind() + " \"" + list.titleText() + "\"" + (list.subtitleText().isEmpty() ? "" : " - " + list.subtitleText()));
        for (int i = 0; i < list.entries().size(); i++) {
            TensuraListMenu.Entry entry = list.entries().get(i);
            print(prefix + i + ". " + entry.label() + (entry.detail().isEmpty() ? "" : " - " + entry.detail()));
        }
    }

    /** Loads the mod (once per process, as the game does) and starts a server on the run folder. */
    public static synchronized Console start(Path runDir, boolean client) {
        FMLPaths.setup(runDir);
        if (modBus == null) loadMod(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        return new Console(runDir);
    }

    public MinecraftServer server() { return server; }

    private static void loadMod(Dist dist) {
        FMLEnvironment.dist = dist;
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        NeoForge.EVENT_BUS.register(io.github.manasmods.tensura.event.TensuraEpEvents.class);
        URL metadata = Console.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (metadata == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        Path root;
        Config mods;
        try (Reader reader = new InputStreamReader(metadata.openStream(), StandardCharsets.UTF_8)) {
            root = Path.of(metadata.toURI()).getParent().getParent();
            mods = new TomlParser().parse(reader);
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read the mod metadata", e);
        }
        List<String> modIds = new ArrayList<>();
        for (Config entry : mods.<List<Config>>get("mods")) modIds.add(entry.get("modId"));
        scan(root);
        DIMENSIONS.add(Level.OVERWORLD);
        try (Stream<Path> files = Files.walk(root.resolve("data"))) {
            files.filter(p -> p.getParent().getFileName().toString().equals("dimension") && p.toString().endsWith(".json"))
                    .sorted()
                    .forEach(p -> DIMENSIONS.add(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(
                            p.getParent().getParent().getFileName().toString(), p.getFileName().toString().replace(".json", "")))));
        } catch (IOException ignored) {
            // A mod without data files ships no dimensions.
        }
        loadDamageTypes(root.resolve("data"));
        List<Config> mixinConfigs = mods.get("mixins");
        for (Config mixinConfig : mixinConfigs == null ? List.<Config>of() : mixinConfigs) applyMixins(mixinConfig.get("config"), dist);
        for (Class<?> type : MOD_CLASSES) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !modIds.contains(mod.value())) continue;
            try {
                // Only a constructor taking just the mod bus is tried; NeoForge also accepts
                // constructors that take the mod container or the Dist.
                type.getConstructor(IEventBus.class).newInstance(modBus);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct mod " + mod.value(), e.getCause() == null ? e : e.getCause());
            }
        }
        for (Class<?> type : MOD_CLASSES) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && modIds.contains(subscriber.modid()) && Arrays.asList(subscriber.value()).contains(dist)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        for (Registry<?> registry : registrationOrder()) post(modBus, new RegisterEvent(registry));
        UniqueSkills.SURVIVOR.get(); // Tensura registers its own skills at start as well
        setup(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            setup(new FMLClientSetupEvent());
            post(modBus, new RegisterMenuScreensEvent());
            post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions());
            post(modBus, new EntityRenderersEvent.RegisterRenderers());
            post(modBus, new RegisterKeyMappingsEvent());
        }
    }

    /** The damage types that the mod's data ships, added to the server's damage type registry as a data pack's are. */
    @SuppressWarnings("unchecked")
    private static void loadDamageTypes(Path data) {
        DamageTypes.GENERIC.location();
        Registry<DamageType> types = (Registry<DamageType>) BuiltInRegistries.REGISTRY.get(Registries.DAMAGE_TYPE.location());
        try (Stream<Path> files = Files.walk(data)) {
            for (Path p : files.filter(p -> p.getParent().getFileName().toString().equals("damage_type") && p.toString().endsWith(".json")).sorted().toList()) {
                JsonObject json = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
                // Only message_id and exhaustion are read; the scaling, effects and death message
                // type that a data pack's damage type file may set are left out.
                Registry.registerForHolder(types, ResourceLocation.fromNamespaceAndPath(p.getParent().getParent().getFileName().toString(),
                        p.getFileName().toString().replace(".json", "")), new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
            }
        } catch (IOException ignored) {
            // A mod without data files ships no damage types.
        }
    }

    /** Blocks first, since items and block entity types are built from them, then every other registry in the order the host made them. */
    private static List<Registry<?>> registrationOrder() {
        List<Registry<?>> order = new ArrayList<>();
        order.add(BuiltInRegistries.BLOCK);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) if (registry != BuiltInRegistries.BLOCK) order.add(registry);
        return order;
    }

    /** Posts a setup event, then runs the work its handlers queued. */
    private static void setup(ParallelDispatchEvent event) {
        try {
            // Handlers run one after another on this thread, where NeoForge dispatches this event
            // to the mods in parallel.
            modBus.post(event);
            event.runEnqueuedWork();
        } catch (RuntimeException e) {
            printError(event.getClass().getSimpleName() + " failed", e);
        }
    }

    /** Posts an event of the start; an exception from a handler is printed and the start goes on. */
    private static void post(IEventBus bus, Event event) {
        try {
            bus.post(event);
        } catch (RuntimeException e) {
            // The exception is printed and loading or start-up goes on, where the real host would
            // fail the mod load or the server start.
            printError(event.getClass().getSimpleName() + " failed", e);
        }
    }

    private static void printError(String text, Throwable error) {
        print("[error] " + text + ": " + error);
        Arrays.stream(error.getStackTrace()).limit(8).forEach(frame -> print("[error]     at " + frame));
    }

    /** Applies the mixins that the mod's mixin config lists for every side and for this side. */
    private static void applyMixins(String config, Dist dist) {
        URL resource = Console.class.getClassLoader().getResource(config);
        if (resource == null) throw new IllegalStateException("No mixin config " + config + " on the class path");
        JsonObject json;
        try (Reader reader = new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the mixin config " + config, e);
        }
        String pkg = json.get("package").getAsString();
        for (String list : new String[]{"mixins", dist == Dist.CLIENT ? "client" : "server"}) {
            if (!json.has(list)) continue;
            for (JsonElement name : json.getAsJsonArray(list)) {
                try {
                    Mixins.apply(Class.forName(pkg + "." + name.getAsString(), false, Console.class.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("No mixin class " + name.getAsString(), e);
                }
            }
        }
    }

    private static void scan(Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '/');
                if (Arrays.stream(HOST_PACKAGES).anyMatch(name::startsWith) || name.contains("-info")) continue;
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Console.class.getClassLoader());
                MOD_CLASSES.add(type);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not scan the mod's classes", e);
        }
    }

    public static void main(String[] args) throws IOException {
        Path runDir = Path.of("run");
        boolean client = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--client")) client = true;
            else if (args[i].equals("--run") && i + 1 < args.length) runDir = Path.of(args[++i]);
        }
        Console console = start(runDir, client);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.stopped && (line = in.readLine()) != null) console.run(line);
        console.stop();
    }

    /** Runs one console line; any exception it raises is printed and the console goes on. */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            dispatch(line);
        } catch (RuntimeException e) {
            // The console's own refusal of a line (no such player, entity, item…) is said in one line.
            if (e instanceof IllegalArgumentException && e.getStackTrace()[0].getClassName().startsWith(Console.class.getName())) print("[console] " + e.getMessage());
            else server.logError("'" + line + "' failed", e);
        }
    }

    private void dispatch(String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        String[] words = line.split("\\s+");
        if (line.startsWith("@")) {
            ServerPlayer player = player(words[0].substring(1));
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.substring(words[0].length()).strip());
            return;
        }
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            case "leave" -> {
                ServerPlayer player = player(words[1]);
                server.getPlayerList().remove(player);
                if (isClient(player)) Minecraft.getInstance().disconnect();
            }
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    // One client tick follows each server tick, where the game's client and server
                    // tick on their own threads and clocks.
                    server.tickServer();
                    clientTick();
                }
            }
            case "ep" -> {
                LivingEntity target = living(words[1]);
                double ep = Double.parseDouble(words[2]);
                TensuraStorages.getExistenceFrom(target).setEP(ep);
                EnergyHelper.setBaseMaxEP(target, words.length > 3 ? Double.parseDouble(words[3]) : ep);
            }
            case "mp" -> {
                LivingEntity target = living(words[1]);
                TensuraStorages.getExistenceFrom(target).setMagicule(Double.parseDouble(words[2]));
                EnergyHelper.setMaxMagicule(target, Double.parseDouble(words[words.length > 3 ? 3 : 2]));
            }
            case "show" -> show(target(words[1]));
            case "near" -> {
                Entity center = target(words[1]);
                for (Entity entity : center.level().getEntities(center, center.getBoundingBox().inflate(Double.parseDouble(words[2])), e -> true)) {
                    print("[near " + center.getName().getString() + "] " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " "
                            + entity.getUUID() + " " + entity.getName().getString());
                }
            }
            case "say" -> chat(player(words[1]), line.split("\\s+", 3)[2]);
            case "spawn" -> spawn(words);
            case "hurt" -> hurt(living(words[1]), Float.parseFloat(words[2]), words.length > 3 ? living(words[3]) : null);
            case "kill" -> hurt(living(words[1]), Float.MAX_VALUE, words.length > 2 ? living(words[2]) : null);
            case "respawn" -> server.getPlayerList().respawn(player(words[1]), false);
            case "skill" -> skill(player(words[1]), words[2], ResourceLocation.parse(words[3]), words.length > 4 ? Integer.parseInt(words[4]) : 0);
            case "skilldata" -> {
                ManasSkillInstance instance = SkillAPI.getSkillsFrom(player(words[1])).getSkill(ResourceLocation.parse(words[2])).orElseThrow();
                instance.getOrCreateTag().putInt(words[3], Integer.parseInt(words[4]));
                instance.markDirty();
            }
            case "data" -> {
                CompoundTag data = target(words[1]).getPersistentData();
                if (words[3].matches("-?\\d+")) data.putInt(words[2], Integer.parseInt(words[3]));
                else data.putUUID(words[2], target(words[3]).getUUID());
            }
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]));
            case "close" -> player(words[1]).closeContainer();
            case "interact" -> {
                ServerPlayer player = player(words[1]);
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target(words[2])));
            }
            case "use" -> use(player(words[1]), words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "give" -> {
                ServerPlayer from = player(words[1]);
                player(words[3]).getInventory().add(from.getInventory().getItem(Integer.parseInt(words[2])));
                from.getInventory().setItem(Integer.parseInt(words[2]), ItemStack.EMPTY);
            }
            // Takes seconds and a 1-based level, so "effect x id 30 2" gives 600 ticks at
            // amplifier 1, where /effect takes the amplifier itself.
            case "effect" -> living(words[1]).addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(words[2]))
                    .orElseThrow(() -> new IllegalArgumentException("No effect " + words[2])), Integer.parseInt(words[3]) * 20, words.length > 4 ? Integer.parseInt(words[4]) - 1 : 0));
            case "packet" -> {
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
                for (int i = 3; i < words.length; i++) buf.writeInt(Integer.parseInt(words[i]));
                NetworkManager.receiveFromClient(player(words[1]), ResourceLocation.parse(words[2]), buf);
            }
            case "tp" -> target(words[1]).teleportTo(level(words, 5), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), Set.of(), 0.0F, 0.0F);
            case "walk" -> {
                ServerPlayer player = player(words[1]);
                double x = Double.parseDouble(words[2]), y = Double.parseDouble(words[3]), z = Double.parseDouble(words[4]);
                // Credits the straight-line distance at once, so 3 blocks east and 4 north award
                // 500 cm; the game adds each tick's movement instead.
                player.awardStat(Stats.WALK_ONE_CM, (int) Math.round(Math.sqrt(player.distanceToSqr(x, y, z)) * 100.0D));
                player.setPos(x, y, z);
            }
            case "render" -> Frame.render(player(words[1]));
            case "key" -> {
                if (!isClient(player(words[1]))) throw new IllegalArgumentException(words[1] + " is not the client's player");
                KeyMapping.click(Character.toUpperCase(words[2].charAt(0)));
                clientTick();
            }
            case "race" -> {
                ManasRace race = RaceAPI.getRaceRegistry().get(ResourceLocation.parse(words[2]));
                if (race == null) throw new IllegalArgumentException("No race " + words[2]);
                RaceAPI.getRaceFrom(player(words[1])).setRace(race);
            }
            case "setblock" -> {
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(words[4]));
                if (block == null) throw new IllegalArgumentException("No block " + words[4]);
                level(words, 5).setBlock(blockPos(words, 1), block.defaultBlockState(), Block.UPDATE_ALL);
            }
            case "rightclick" -> rightClick(player(words[1]), blockPos(words, 2));
            case "stop" -> stop();
            default -> print("Unknown console verb: " + words[0]);
        }
    }

    /** Chat from a player's client: the chat event first, so the mod can route or cancel it, then the line to everyone. */
    private void chat(ServerPlayer player, String text) {
        if (NeoForge.EVENT_BUS.post(new ServerChatEvent(player, Component.literal(text))).isCanceled()) return;
        // Sends the typed text as a system message, while the game sends the event's message,
        // which listeners may have changed, as player chat.
        server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getGameProfile().getName() + "> " + text), false);
    }

    /**
     * As /summon (or as a spawner, when the word after the dimension says so): a new entity of the type at the
     * position, its spawn finalized, in the level; prints its UUID.
     */
    private void spawn(String[] words) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(words[1]));
        Entity entity = type == null ? null : type.create(level(words, 5));
        if (entity == null) throw new IllegalArgumentException("No entity type " + words[1] + " can be spawned");
        entity.moveTo(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0.0F, 0.0F);
        MobSpawnType reason = words.length > 6 ? MobSpawnType.valueOf(words[6].toUpperCase(java.util.Locale.ROOT)) : MobSpawnType.COMMAND;
        // A cancelled event drops the spawn here, while NeoForge then only skips finalizeSpawn;
        // this stub never calls finalizeSpawn either way.
        if (entity instanceof Mob mob && NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, reason)).isCanceled()) return;
        if (entity.level().addFreshEntity(entity)) print("[spawn] " + words[1] + " " + entity.getUUID());
    }

    /** The dimension named by the word at index, else the overworld. */
    private ServerLevel level(String[] words, int index) {
        if (words.length <= index) return server.overworld();
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(words[index])));
        if (level == null) throw new IllegalArgumentException("No dimension " + words[index]);
        return level;
    }

    /** Damage as the host deals it: a player's attack posts the attack event first; with an attacker the source credits it. */
    private void hurt(LivingEntity target, float amount, LivingEntity attacker) {
        if (attacker instanceof ServerPlayer player && NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()) return;
        DamageSources sources = target.damageSources();
        // The amount is dealt as given, with none of the weapon, attack-strength or critical
        // scaling that a real player attack applies.
        target.hurt(attacker instanceof ServerPlayer player ? sources.playerAttack(player)
                : attacker != null ? sources.mobAttack(attacker) : sources.genericKill(), amount);
    }

    /**
     * A skill key as the player's client sends it: learn and forget through the skill storage; press, hold,
     * release and toggle through ManasCore's skill events, then the skill's own hook unless a listener interrupts.
     * The number is the mode, or for hold the ticks held.
     */
    private void skill(ServerPlayer player, String action, ResourceLocation id, int number) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (action.equals("learn")) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null) throw new IllegalArgumentException("No skill " + id);
            print("[skill " + player.getGameProfile().getName() + "] " + id + (storage.learnSkill(skill.createDefaultInstance(), Component.empty()) ? " learned" : " not learned"));
            return;
        }
        if (action.equals("forget")) {
            storage.forgetSkill(id);
            return;
        }
        ManasSkillInstance instance = storage.getSkill(id).orElseThrow(() -> new IllegalArgumentException(player.getGameProfile().getName() + " has no skill " + id));
        Changeable<ManasSkillInstance> selected = Changeable.of(instance);
        String key = player.getUUID() + " " + id;
        switch (action) {
            case "press" -> {
                if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(selected, player, 0, number).interruptsFurtherEvaluation()) return;
                heldTicks.put(key, 0);
                heldModes.put(key, number);
                selected.get().getSkill().onPressed(selected.get(), player, 0, number);
            }
            case "hold" -> {
                int held = heldTicks.getOrDefault(key, 0);
                for (int i = 0; i < number && selected.get().getSkill().onHeld(selected.get(), player, ++held, heldModes.getOrDefault(key, 0)); i++) server.tickServer();
                heldTicks.put(key, held);
            }
            case "release" -> {
                Changeable<Integer> held = Changeable.of(heldTicks.getOrDefault(key, 0));
                heldTicks.remove(key);
                if (SkillEvents.RELEASE_SKILL.invoker().releaseSkill(selected, player, 0, number, held).interruptsFurtherEvaluation()) return;
                selected.get().onRelease(player, held.get(), 0, number);
            }
            case "mastery" -> instance.setMastery(number);
            case "toggle" -> {
                if (SkillEvents.TOGGLE_SKILL.invoker().toggleSkill(selected, player).interruptsFurtherEvaluation()) return;
                ManasSkillInstance toggled = selected.get();
                if (!toggled.getSkill().canBeToggled(toggled, player)) return;
                toggled.setToggled(!toggled.isToggled());
                if (toggled.isToggled()) toggled.getSkill().onToggleOn(toggled, player);
                else toggled.onToggleOff(player);
            }
            default -> throw new IllegalArgumentException("Use skill <player> learn|forget|press|hold|release|toggle|mastery <skill id> [<mode>|<ticks>|<mastery>]");
        }
    }

    /**
     * A click on a button of the player's open menu, as the client sends it: on the console's client, the screen's
     * button. What the click opens is printed by the menu.
     */
    private void click(ServerPlayer player, int button) {
        Screen screen = Minecraft.getInstance().screen;
        if (!isClient(player) || screen == null) player.connection.handleContainerButtonClick(player.containerMenu.containerId, button);
        else if (button < screen.children().size()) screen.children().get(button).onPress();
        else print("[click " + player.getGameProfile().getName() + "] the screen has no button " + button);
    }

    /** Whether the console's client plays the player. */
    private static boolean isClient(ServerPlayer player) {
        LocalPlayer client = Minecraft.getInstance().player;
        return client != null && client.getUUID().equals(player.getUUID());
    }

    /** A client tick, when the console runs the client too. */
    private static void clientTick() {
        // Only the post event is fired; the game's client fires ClientTickEvent.Pre as well.
        if (FMLEnvironment.dist == Dist.CLIENT) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private static BlockPos blockPos(String[] words, int index) {
        return new BlockPos(Integer.parseInt(words[index]), Integer.parseInt(words[index + 1]), Integer.parseInt(words[index + 2]));
    }

    /** A right-click on a block with an empty hand: the right-click event first, which the mod may cancel, then the block's own use. */
    private void rightClick(ServerPlayer player, BlockPos pos) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos)).isCanceled()) return;
        player.level().getBlockState(pos).useWithoutItem(player.level(), player, new BlockHitResult(pos));
    }

    /**
     * Puts the item in the player's main hand, or selects the hotbar slot given by number, and uses it: the
     * right-click event first, which the mod may cancel; on the console's client, the client's use before the server's.
     */
    private void use(ServerPlayer player, String itemOrSlot, int count) {
        if (itemOrSlot.matches("\\d")) player.getInventory().selected = Integer.parseInt(itemOrSlot);
        else {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemOrSlot));
            if (item == null) throw new IllegalArgumentException("No item " + itemOrSlot);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, count));
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled()) return;
        if (isClient(player)) {
            LocalPlayer client = Minecraft.getInstance().player;
            client.setItemInHand(InteractionHand.MAIN_HAND, player.getMainHandItem().copy());
            client.getMainHandItem().getItem().use(client.level(), client, InteractionHand.MAIN_HAND);
        }
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    public ServerPlayer join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.setPermissionLevel(op ? 4 : 0);
        if (FMLEnvironment.dist == Dist.CLIENT && Minecraft.getInstance().player == null) Minecraft.getInstance().join(player);
        server.getPlayerList().placeNewPlayer(player);
        print("[join] " + name + (op ? " (op)" : ""));
        return player;
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    /** A player by name, or any entity by UUID. */
    public Entity target(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player != null) return player;
        for (var level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) if (entity.getUUID().toString().equals(name)) return entity;
        }
        throw new IllegalArgumentException("No player or entity named " + name);
    }

    private LivingEntity living(String name) {
        if (target(name) instanceof LivingEntity living) return living;
        throw new IllegalArgumentException(name + " is not a living entity");
    }

    private void show(Entity entity) {
        String name = entity.getName().getString();
        print("[show " + name + "] " + entity.level().dimension().location() + " " + entity.position()
                + (entity.isNoGravity() ? ", no gravity" : "") + (entity instanceof Mob mob && mob.isNoAi() ? ", no AI" : ""));
        if (entity instanceof LivingEntity living) {
            IExistence existence = TensuraStorages.getExistenceFrom(living);
            print("[show " + name + "] health " + living.getHealth() + "/" + living.getMaxHealth()
                    + ", EP " + existence.getEP() + ", base max EP " + EnergyHelper.getBaseMaxEP(living));
            RaceAPI.getRaceFrom(living).getRace().ifPresent(race -> print("[show " + name + "] race " + race.getRaceId()));
            for (var effect : living.getActiveEffects()) {
                print("[show " + name + "] effect " + BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value())
                        + " level " + (effect.getAmplifier() + 1) + ", " + effect.getDuration() + " ticks left");
            }
            for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(living).getLearnedSkills()) {
                print("[show " + name + "] skill " + skill.getSkillId() + (skill.isToggled() ? " (on)" : ""));
            }
            for (ResourceLocation id : BuiltInRegistries.ATTRIBUTE.keySet()) {
                var attribute = living.getAttribute(BuiltInRegistries.ATTRIBUTE.getHolder(id).orElseThrow());
                if (attribute.getValue() != attribute.getBaseValue()) print("[show " + name + "] attribute " + id + " " + attribute.getValue());
            }
        }
        if (entity instanceof ServerPlayer player) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                if (!player.getInventory().getItem(i).isEmpty()) items.add(i + ": " + player.getInventory().getItem(i));
            }
            print("[show " + name + "] inventory " + items);
        }
        print("[show " + name + "] data " + entity.getPersistentData());
    }

    /** Saves the world and stops the server, as the host does on a clean stop. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        post(NeoForge.EVENT_BUS, new ServerStoppingEvent(server));
        server.getPlayerList().getPlayers().forEach(server.getPlayerList()::remove);
        server.saveAll();
        post(NeoForge.EVENT_BUS, new ServerStoppedEvent(server));
        print("[stop] saved " + server.getServerDirectory());
    }
}
