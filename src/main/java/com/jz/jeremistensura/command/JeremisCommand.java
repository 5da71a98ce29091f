/*
 * Registers the mod's Brigadier command trees on NeoForge's command registration event and routes
 * each command to the scenario, coin, domain, shop, incarnation and cosmic awakening managers.
 * register assembles sub-trees as separate builders, nests them under the player root
 * jeremistensura, its permission-level-2 admin branch, and a second root tensura edit, and
 * registers each root only after its children are attached. The private helpers read parsed
 * arguments from the command context, call a manager, turn its result into a success or failure
 * chat message, and return a count that Brigadier reports as the command result. The class keeps
 * no mutable state; besides the three constant suggestion arrays, every value lives in the
 * managers and config classes it calls.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.OneForAllConfig;
import com.jz.jeremistensura.config.PlayerRaceConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.config.ScenarioShopItemRules;
import com.jz.jeremistensura.config.StarStreamConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.domain.CursedEnergyType;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.scenario.BanquetSessionController;
import com.jz.jeremistensura.scenario.GlobalWorldReset;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.PlayerBossScenarioManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningTrialManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Static-only holder: the private constructor blocks instances, and the only fields are the
 * constant suggestion arrays below.
 */
public final class JeremisCommand {
    /**
     * Grades offered as tab suggestions for per-player admin starts and player-boss encounters;
     * unlike WORLD_GRADES it includes e. These are suggestions only, since the grade arguments are
     * plain words and the receiving manager decides whether a typed grade is valid.
     */
    private static final String[] GRADES = {"f", "e", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"};
    /**
     * Grade suggestions for world-wide and regional scenarios, the same ladder as GRADES without
     * e. A typed value outside this list still reaches WorldScenarioManager or
     * RegionalScenarioManager, which judge it.
     */
    private static final String[] WORLD_GRADES = {"f", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"};
    /**
     * Progress keys suggested for admin domain progress add. The list does not gate input:
     * addDomainProgress passes any word to DomainManager.adminAddProgress and reports it as
     * unknown when that call returns zero or less.
     */
    private static final String[] DOMAIN_PROGRESS_TYPES = {
            "training", "s_plus_scenarios", "survived_other_seconds", "empty_uses", "empty_active_seconds",
            "advanced_uses", "clash_wins", "blazing_damage", "blazing_kills", "umbral_dark_seconds",
            "umbral_kills", "storm_damage", "storm_travel", "crimson_low_hp_survivals", "crimson_healing",
            "reflected_attacks", "reflection_kills", "gravity_damage", "gravity_kills", "spiritual_damage",
            "spiritual_kills"};

    private JeremisCommand() {
    }

    /**
     * Builds every sub-tree as its own builder first and attaches it before the matching
     * dispatcher.register call, because register builds the node graph from the builder at that
     * moment; a then call made on a builder after its root is registered would not reach the
     * dispatcher.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Player-facing world scenario controls, attached below under scenario as scenario global.
        // Each leaf resolves the executing player with getPlayerOrException, so running it from
        // the console fails with Brigadier's player-required error before the manager is reached.
        // The root worldscenario node offers the same three actions through its own copies of
        // these leaves.
        LiteralArgumentBuilder<CommandSourceStack> globalScenario = Commands.literal("global")
                .then(Commands.literal("status")
                        .executes(ctx -> WorldScenarioManager.status(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("accept")
                        .executes(ctx -> WorldScenarioManager.accept(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("decline")
                        .executes(ctx -> WorldScenarioManager.decline(ctx.getSource().getPlayerOrException())));

        // Player wallet commands: bare coins and coins balance both print the balance. pay needs
        // an online player and a whole amount of at least 1, enforced by longArg(1) while parsing,
        // so zero or negative transfers never reach payCoins or CoinManager.
        LiteralArgumentBuilder<CommandSourceStack> playerCoins = Commands.literal("coins")
                .executes(ctx -> coinBalance(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("balance")
                        .executes(ctx -> coinBalance(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("pay")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                        .executes(ctx -> payCoins(ctx.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(ctx, "player"),
                                                LongArgumentType.getLong(ctx, "amount"))))));

        // Player controls for radius-bound regional scenarios, limited to status and decline;
        // starting one is an admin action in regionalAdmin.
        LiteralArgumentBuilder<CommandSourceStack> regionalScenario = Commands.literal("regional")
                .then(Commands.literal("status")
                        .executes(ctx -> RegionalScenarioManager.status(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("decline")
                        .executes(ctx -> RegionalScenarioManager.decline(ctx.getSource().getPlayerOrException())));

        // Shop tree: opening and selling are open to every player, while reload, blacklist and
        // price each carry their own permission-level-2 requirement, so other players do not see
        // those words in tab completion. For sell, the currency literal picks the listing kind and
        // the last argument carries the item ID: coins and ep pass an empty string there, while
        // item passes its registry ID as text and its integer count in the amount slot. Example:
        // shop player sell item minecraft:apple 5 calls createPlayerListing(player, "item", 5,
        // "minecraft:apple"). price suggests only coins; other currency words are left to
        // setPrice.
        LiteralArgumentBuilder<CommandSourceStack> shop = Commands.literal("shop")
                .executes(ctx -> ScenarioShop.open(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("open")
                        .executes(ctx -> ScenarioShop.open(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("player")
                        .then(Commands.literal("sell")
                                .then(Commands.literal("coins")
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(1))
                                                .executes(ctx -> ScenarioShop.createPlayerListing(
                                                        ctx.getSource().getPlayerOrException(), "coins",
                                                        DoubleArgumentType.getDouble(ctx, "amount"), ""))))
                                .then(Commands.literal("ep")
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(1))
                                                .executes(ctx -> ScenarioShop.createPlayerListing(
                                                        ctx.getSource().getPlayerOrException(), "ep",
                                                        DoubleArgumentType.getDouble(ctx, "amount"), ""))))
                                .then(Commands.literal("item")
                                        .then(Commands.argument("itemid", ResourceLocationArgument.id())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                        BuiltInRegistries.ITEM.keySet(), builder))
                                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> ScenarioShop.createPlayerListing(
                                                                ctx.getSource().getPlayerOrException(), "item",
                                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                                ResourceLocationArgument.getId(ctx, "itemid").toString()))))))
                )
                .then(Commands.literal("reload")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> {
                            // Reloads only the shop catalog; the admin config reload also calls
                            // this alongside the other config reloads.
                            ScenarioShop.reloadCatalog();
                            // Passing true as the second argument also echoes the message to other
                            // operators and the server log, not just to the sender.
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Reloaded Bag item rules and prices."), true);
                            // Brigadier treats the returned number as the command result; 1 marks
                            // one successful reload.
                            return 1;
                        }))
                .then(Commands.literal("blacklist")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("add")
                                .then(Commands.argument("itemid", ResourceLocationArgument.id())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                BuiltInRegistries.ITEM.keySet(), builder))
                                        .executes(ctx -> blacklistItem(ctx.getSource(),
                                                ResourceLocationArgument.getId(ctx, "itemid"), true))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("itemid", ResourceLocationArgument.id())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                BuiltInRegistries.ITEM.keySet(), builder))
                                        .executes(ctx -> blacklistItem(ctx.getSource(),
                                                ResourceLocationArgument.getId(ctx, "itemid"), false)))))
                .then(Commands.literal("price")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("itemid", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                        BuiltInRegistries.ITEM.keySet(), builder))
                                .then(Commands.argument("currency", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"coins"}, builder))
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(1))
                                                .executes(ctx -> ScenarioShop.setPrice(ctx.getSource(),
                                                        ResourceLocationArgument.getId(ctx, "itemid"),
                                                        StringArgumentType.getString(ctx, "currency"),
                                                        DoubleArgumentType.getDouble(ctx, "amount")))))));

        // Custom scenario offers, attached under custom start. Without a player argument the
        // executing player is passed twice, as the issuing admin and as the recipient; with one,
        // the named player receives the offer instead. Suggestions list the saved custom scenario
        // names, but any single word is accepted and left to HostingConfig to resolve.
        LiteralArgumentBuilder<CommandSourceStack> customStart = Commands.literal("start")
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                HostingConfig.customScenarioNames(), builder))
                        .executes(ctx -> HostingConfig.offerAdminCustomScenario(
                                ctx.getSource().getPlayerOrException(),
                                ctx.getSource().getPlayerOrException(),
                                StringArgumentType.getString(ctx, "name")))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> HostingConfig.offerAdminCustomScenario(
                                        ctx.getSource().getPlayerOrException(),
                                        EntityArgument.getPlayer(ctx, "player"),
                                        StringArgumentType.getString(ctx, "name")))));

        // Admin world-wide scenario tree. start with only a grade uses the selection random, and
        // cancel with no arguments uses all for both grade and selection. Both start forms go
        // through startGlobalSelection, which checks custom scenario names before treating the
        // selection as a challenge ID.
        LiteralArgumentBuilder<CommandSourceStack> globalAdmin = Commands.literal("global")
                .then(Commands.literal("status")
                        .executes(ctx -> WorldScenarioManager.adminStatus(ctx.getSource())))
                .then(Commands.literal("start")
                        .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                                .executes(ctx -> startGlobalSelection(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "grade"), "random"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Suggestion providers receive the arguments parsed so
                                            // far, so the grade already typed narrows the
                                            // challenge list; it is read as typed, even when it is
                                            // not one of WORLD_GRADES.
                                            String grade = StringArgumentType.getString(ctx, "grade");
                                            // A LinkedHashSet keeps challenge names first and
                                            // drops a custom name that repeats one, so each
                                            // suggestion appears once and in insertion order.
                                            LinkedHashSet<String> values = new LinkedHashSet<>(WorldScenarioManager
                                                    .challengeNames(ctx.getSource().getServer(), grade));
                                            values.addAll(HostingConfig.customScenarioNames());
                                            return SharedSuggestionProvider.suggest(values, builder);
                                        })
                                        .executes(ctx -> startGlobalSelection(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "grade"),
                                                StringArgumentType.getString(ctx, "selection")))))
                )
                .then(Commands.literal("cancel")
                        .executes(ctx -> cancelGlobalScenarios(ctx.getSource(), "all", "all"))
                        .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{
                                        "all", "f", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"}, builder))
                                .executes(ctx -> cancelGlobalScenarios(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "grade"), "all"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            String grade = StringArgumentType.getString(ctx, "grade");
                                            LinkedHashSet<String> values = new LinkedHashSet<>();
                                            // all is always offered first, matching the
                                            // no-argument cancel form that passes all for both
                                            // grade and selection.
                                            values.add("all");
                                            // A grade of all, in any case, has no single grade to
                                            // look up, so only the fixed all entry and the custom
                                            // names are suggested then.
                                            if (!grade.equalsIgnoreCase("all")) {
                                                values.addAll(WorldScenarioManager.challengeNames(
                                                        ctx.getSource().getServer(), grade));
                                            }
                                            values.addAll(HostingConfig.customScenarioNames());
                                            return SharedSuggestionProvider.suggest(values, builder);
                                        })
                                        .executes(ctx -> cancelGlobalScenarios(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "grade"),
                                                StringArgumentType.getString(ctx, "selection"))))));

        // Shorter alias of the global admin tree: status and start behave the same, but selection
        // suggestions list only challenge names, not custom names, and cancel takes no arguments,
        // so it always cancels with all for grade and selection. A custom name typed by hand still
        // reaches startGlobalSelection and is started as a custom scenario.
        LiteralArgumentBuilder<CommandSourceStack> worldAdmin = Commands.literal("world")
                .then(Commands.literal("status")
                        .executes(ctx -> WorldScenarioManager.adminStatus(ctx.getSource())))
                .then(Commands.literal("start")
                        .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                                .executes(ctx -> startGlobalSelection(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "grade"), "random"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                WorldScenarioManager.challengeNames(ctx.getSource().getServer(),
                                                        StringArgumentType.getString(ctx, "grade")), builder))
                                        .executes(ctx -> startGlobalSelection(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "grade"),
                                                StringArgumentType.getString(ctx, "selection"))))))
                .then(Commands.literal("cancel")
                        .executes(ctx -> cancelGlobalScenarios(ctx.getSource(), "all", "all")));

        // Two ways to start a regional scenario. start <pos> <grade> [selection] anchors it at a
        // block in the source's level; getLoadedBlockPos rejects a position that is unloaded or
        // outside the world with a syntax error before the manager runs. The bare <grade>
        // [selection] form hands only the player to adminStart, which chooses the location itself.
        // In both forms an omitted selection becomes random. Brigadier picks a matching literal
        // before an argument, so the word start always leads into the positional form.
        LiteralArgumentBuilder<CommandSourceStack> regionalAdmin = Commands.literal("regional")
                .then(Commands.literal("start")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("grade", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                                        .executes(ctx -> RegionalScenarioManager.adminStartAt(
                                                ctx.getSource().getPlayerOrException(),
                                                ctx.getSource().getLevel(),
                                                BlockPosArgument.getLoadedBlockPos(ctx, "pos"),
                                                StringArgumentType.getString(ctx, "grade"), "random"))
                                        .then(Commands.argument("selection", StringArgumentType.word())
                                                .suggests((ctx, builder) -> suggestRegionalScenarioSelections(
                                                        StringArgumentType.getString(ctx, "grade"), builder))
                                                .executes(ctx -> RegionalScenarioManager.adminStartAt(
                                                ctx.getSource().getPlayerOrException(),
                                                ctx.getSource().getLevel(),
                                                BlockPosArgument.getLoadedBlockPos(ctx, "pos"),
                                                StringArgumentType.getString(ctx, "grade"),
                                                StringArgumentType.getString(ctx, "selection")))))))
                .then(Commands.argument("grade", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                        .executes(ctx -> RegionalScenarioManager.adminStart(
                                ctx.getSource().getPlayerOrException(),
                                StringArgumentType.getString(ctx, "grade"), "random"))
                        .then(Commands.argument("selection", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestRegionalScenarioSelections(
                                        StringArgumentType.getString(ctx, "grade"), builder))
                                .executes(ctx -> RegionalScenarioManager.adminStart(
                                ctx.getSource().getPlayerOrException(),
                                StringArgumentType.getString(ctx, "grade"),
                                StringArgumentType.getString(ctx, "selection")))));

        // Per-player admin scenarios keyed by an entity selector. EntityArgument.entities accepts
        // any entity, so startForTargets and cancelForTargets filter the matches down to players.
        // This node sits beside literals such as theatre and custom under scenario; Brigadier
        // tries a matching literal before this argument, so a player whose name equals one of
        // those words has to be reached with a selector. Selection suggestions come from
        // HostingConfig.adminScenarioSelections and do not depend on the grade typed.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> targetAdmin = Commands.argument("targets", EntityArgument.entities())
                .then(Commands.literal("start")
                        .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(GRADES, builder))
                                .executes(ctx -> startForTargets(ctx,
                                        StringArgumentType.getString(ctx, "grade"), "random"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                HostingConfig.adminScenarioSelections(), builder))
                                        .executes(ctx -> startForTargets(ctx,
                                                StringArgumentType.getString(ctx, "grade"),
                                                StringArgumentType.getString(ctx, "selection"))))))
                .then(Commands.literal("cancel")
                        .executes(ctx -> cancelForTargets(ctx, "all", "all"))
                        .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{
                                        "all", "f", "e", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"}, builder))
                                .executes(ctx -> cancelForTargets(ctx,
                                        StringArgumentType.getString(ctx, "grade"), "all"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                HostingConfig.adminScenarioSelections(), builder))
                                        .executes(ctx -> cancelForTargets(ctx,
                                                StringArgumentType.getString(ctx, "grade"),
                                                StringArgumentType.getString(ctx, "selection"))))));

        // Custom scenario management. run hosts a definition for the chosen players without saving
        // it; create and the bare custom <definition> form both save through
        // createCustomScenarioFromCommand. Definitions are greedy strings that consume the rest of
        // the line, so they must stay the last argument in their branch. A definition whose first
        // word equals a sibling literal such as list or delete is parsed as that literal instead
        // of reaching the bare form.
        LiteralArgumentBuilder<CommandSourceStack> customAdmin = Commands.literal("custom")
                .then(Commands.literal("delete")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        HostingConfig.customScenarioNames(), builder))
                                .executes(ctx -> HostingConfig.deleteCustomScenario(
                                ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("run")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("definition", StringArgumentType.greedyString())
                                        .suggests(HostingConfig::suggestCustomDefinition)
                                        .executes(ctx -> HostingConfig.runUnsavedScenario(ctx.getSource(),
                                                EntityArgument.getPlayers(ctx, "targets"),
                                                StringArgumentType.getString(ctx, "definition"))))))
                .then(Commands.literal("list")
                        .executes(ctx -> listCustomScenarios(ctx.getSource())))
                .then(customStart)
                .then(Commands.literal("create")
                        .then(Commands.argument("definition", StringArgumentType.greedyString())
                                .suggests(HostingConfig::suggestCustomDefinition)
                                .executes(ctx -> HostingConfig.createCustomScenarioFromCommand(
                                ctx.getSource(), StringArgumentType.getString(ctx, "definition")))))
                .then(Commands.argument("definition", StringArgumentType.greedyString())
                        .suggests(HostingConfig::suggestCustomDefinition)
                        .executes(ctx -> HostingConfig.createCustomScenarioFromCommand(
                        ctx.getSource(), StringArgumentType.getString(ctx, "definition"))));

        // Spawns a preset NPC incarnation at a loaded position, or at the executing player's block
        // position when none is given. Both forms need a player source, since
        // spawnPresetIncarnation takes the level from that player.
        LiteralArgumentBuilder<CommandSourceStack> adminIncarnation = Commands.literal("incarnation")
                .then(Commands.literal("spawn")
                        .then(Commands.argument("preset", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        NpcIncarnationData.CustomPreset.ids(), builder))
                                .executes(ctx -> spawnPresetIncarnation(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "preset"),
                                        ctx.getSource().getPlayerOrException().blockPosition()))
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(ctx -> spawnPresetIncarnation(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "preset"),
                                                BlockPosArgument.getLoadedBlockPos(ctx, "pos")))))
                );

        // Admin scenario hub, mounted under admin. player_boss cancel returns the number of
        // cancelled challenges; start defaults to 10 minutes without a minute count and otherwise
        // accepts 1 to 240, and the reward clause is nested under minutes, so it needs an explicit
        // duration. theatre starts for the executor or sums starts over selected players, and
        // green_zone start maps the manager's boolean to 1 or 0. world_boss_area set passes two
        // corners, x1 z1 and x2 z2, as typed. The selector-based targetAdmin is attached last, and
        // BanquetAdminCommands adds one more child before registration.
        LiteralArgumentBuilder<CommandSourceStack> adminScenario = Commands.literal("scenario")
                .then(Commands.literal("player_boss")
                        .then(Commands.literal("cancel")
                                .then(Commands.argument("boss", EntityArgument.player())
                                        .executes(ctx -> {
                                            // The cancelled count doubles as the command result,
                                            // so a count of zero both reports failure and returns
                                            // 0.
                                            int count = PlayerBossScenarioManager.cancel(
                                                    EntityArgument.getPlayer(ctx, "boss"));
                                            if (count == 0) {
                                                ctx.getSource().sendFailure(Component.literal(
                                                        "No active player-boss encounter matched."));
                                            } else {
                                                ctx.getSource().sendSuccess(() -> Component.literal(
                                                        "Cancelled " + count + " player-boss challenge(s) without rewards or penalties."), true);
                                            }
                                            return count;
                                        })))
                        .then(Commands.literal("start")
                                .then(Commands.argument("boss", EntityArgument.player())
                                        .then(Commands.argument("participants", EntityArgument.players())
                                                .then(Commands.argument("grade", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider
                                                                .suggest(GRADES, builder))
                                                        .executes(ctx -> startPlayerBoss(ctx, 10))
                                                        .then(Commands.argument("minutes",
                                                                        IntegerArgumentType.integer(1, 240))
                                                                .executes(ctx -> startPlayerBoss(ctx,
                                                                        IntegerArgumentType.getInteger(ctx, "minutes")))
                                                                .then(Commands.literal("reward")
                                                                        .then(Commands.argument("type",
                                                                                        StringArgumentType.word())
                                                                                .suggests((ctx, builder) ->
                                                                                        SharedSuggestionProvider.suggest(new String[]{
                                                                                                "ep", "coins", "favor", "item",
                                                                                                "skill", "story"}, builder))
                                                                                .then(Commands.argument("value",
                                                                                                StringArgumentType.greedyString())
                                                                                        .executes(ctx -> startPlayerBossReward(ctx)))))))))))
                .then(Commands.literal("theatre")
                        .executes(ctx -> TheatreDungeonManager.start(ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(ctx -> startTheatreForTargets(
                                        EntityArgument.getPlayers(ctx, "players")))))
                .then(Commands.literal("green_zone")
                        .then(Commands.literal("start")
                                .executes(ctx -> GreenZoneScenarioManager
                                        .start(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                        .then(Commands.literal("cancel")
                                .executes(ctx -> cancelGreenZone(ctx.getSource()))))
                .then(Commands.literal("world_boss_area")
                        .then(Commands.literal("status")
                                .executes(ctx -> WorldScenarioManager.worldBossAreaStatus(
                                        ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("clear")
                                .executes(ctx -> WorldScenarioManager.clearWorldBossArea(
                                        ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("set")
                                .then(Commands.argument("x1", IntegerArgumentType.integer())
                                        .then(Commands.argument("z1", IntegerArgumentType.integer())
                                                .then(Commands.argument("x2", IntegerArgumentType.integer())
                                                        .then(Commands.argument("z2", IntegerArgumentType.integer())
                                                                .executes(ctx -> WorldScenarioManager.setWorldBossArea(
                                                                        ctx.getSource().getPlayerOrException(),
                                                                        IntegerArgumentType.getInteger(ctx, "x1"),
                                                                        IntegerArgumentType.getInteger(ctx, "z1"),
                                                                        IntegerArgumentType.getInteger(ctx, "x2"),
                                                                        IntegerArgumentType.getInteger(ctx, "z2"))))))))
                )
                .then(Commands.literal("training")
                        .then(Commands.literal("electrification")
                                .then(Commands.literal("start")
                                        .executes(ctx -> ElectrificationTrainingManager.startAdmin(
                                                ctx.getSource(), ctx.getSource().getPlayerOrException()))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> ElectrificationTrainingManager.startAdmin(
                                                        ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))))
                )
                .then(globalAdmin)
                .then(worldAdmin)
                .then(regionalAdmin)
                .then(customAdmin)
                .then(Commands.literal("create")
                        .then(Commands.argument("definition", StringArgumentType.greedyString())
                                .suggests(HostingConfig::suggestCustomDefinition)
                                .executes(ctx -> HostingConfig.createCustomScenarioFromCommand(
                                        ctx.getSource(), StringArgumentType.getString(ctx, "definition")))))
                .then(targetAdmin);

        // Cursed energy tree, mounted under admin domain, so the admin node's level-2 requirement
        // applies to all of it. get without a player shows the executor's own type by passing the
        // executor as both viewer and subject. Type suggestions are the enum constants lowercased
        // with Locale.ROOT, which keeps them stable under locales such as Turkish; the typed word
        // is then parsed by CursedEnergyType.parse in setCursedEnergy rather than matched against
        // these suggestions.
        LiteralArgumentBuilder<CommandSourceStack> cursedEnergy = Commands.literal("cursedenergy")
                .then(Commands.literal("get")
                        .executes(ctx -> DomainManager.getType(ctx.getSource().getPlayerOrException(),
                                ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .requires(source -> source.hasPermission(2))
                                .executes(ctx -> DomainManager.getType(ctx.getSource().getPlayerOrException(),
                                        EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("set")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(CursedEnergyType.values())
                                                        .map(value -> value.name().toLowerCase(Locale.ROOT))
                                                        .toArray(String[]::new), builder))
                                        .executes(JeremisCommand::setCursedEnergy))))
                .then(Commands.literal("reroll")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> DomainManager.rerollType(
                                        EntityArgument.getPlayer(ctx, "player")))));

        // Each offer branch targets exactly one online player and delegates to the manager that
        // builds that offer; only the second branch also passes the command source to its manager.
        LiteralArgumentBuilder<CommandSourceStack> adminOffer = Commands.literal("offer")
                .then(Commands.literal("oldest_dream_regressor")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> RegressorCommand.forceNpcRegressorOffer(
                                EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("satella_return_by_death")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> NpcSponsorManager
                                        .forceWitchOffer(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));

        // Both repairs pass the executing player first and the target second, so running them from
        // the console fails at getPlayerOrException.
        LiteralArgumentBuilder<CommandSourceStack> adminOneForAll = Commands.literal("oneforall")
                .then(Commands.literal("reset_status")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> OneForAllManager.adminResetStatus(
                                        ctx.getSource().getPlayerOrException(),
                                        EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("reset_legacy")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> OneForAllManager.adminResetLegacy(
                                ctx.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(ctx, "player")))));

        // Admin coin tools. get passes a placeholder value of 0 that manageCoins ignores. set
        // takes a value of 0 or more, edit a signed value. Brigadier merges a second literal of
        // the same name into the first, so edit also accepts add and remove with a non-negative
        // amount; remove negates it, so edit remove <player> 25 calls manageCoins with -25. A
        // player named add or remove is read as the literal. give goes through giveCoins, with the
        // amount bounded to 1 through 9,000,000,000,000,000 by its argument range.
        LiteralArgumentBuilder<CommandSourceStack> adminCoins = Commands.literal("coins")
                .then(Commands.literal("get")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> manageCoins(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"), "get", 0L))))
                .then(Commands.literal("set")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("value", LongArgumentType.longArg(0))
                                        .executes(ctx -> manageCoins(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player"), "set",
                                                LongArgumentType.getLong(ctx, "value"))))))
                .then(Commands.literal("edit")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("value", LongArgumentType.longArg())
                                        .executes(ctx -> manageCoins(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player"), "edit",
                                                LongArgumentType.getLong(ctx, "value"))))))
                .then(Commands.literal("edit")
                        .then(Commands.literal("add")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                                .executes(ctx -> manageCoins(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"), "edit",
                                                        LongArgumentType.getLong(ctx, "amount"))))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                                .executes(ctx -> manageCoins(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"), "edit",
                                                        -LongArgumentType.getLong(ctx, "amount"))))))
                )
                .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("amount", LongArgumentType.longArg(1, 9000000000000000L))
                                        .executes(ctx -> giveCoins(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player"),
                                                LongArgumentType.getLong(ctx, "amount"))))));

        // Admin domain tools, mounted under admin. progress add takes a non-negative amount and a
        // free-form key, so it cannot lower progress. grant suggests empty and advanced while
        // grantDomain leaves the real check to DomainManager.adminGrant. recheck hands the player
        // to DomainManager.adminRecheck. The cursed energy tree is nested here, which is why it is
        // reached as admin domain cursedenergy.
        LiteralArgumentBuilder<CommandSourceStack> adminDomain = Commands.literal("domain")
                .then(Commands.literal("progress")
                        .then(Commands.literal("add")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("progress", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider
                                                        .suggest(DOMAIN_PROGRESS_TYPES, builder))
                                                .then(Commands.argument("amount",
                                                                DoubleArgumentType.doubleArg(0))
                                                        .executes(JeremisCommand::addDomainProgress))))))
                .then(Commands.literal("grant")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("domain", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider
                                                .suggest(new String[]{"empty", "advanced"}, builder))
                                        .executes(JeremisCommand::grantDomain))))
                .then(Commands.literal("recheck")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> DomainManager.adminRecheck(
                                EntityArgument.getPlayer(ctx, "player")))))
                .then(cursedEnergy);

        // Player domain controls; both leaves act on the executing player only.
        LiteralArgumentBuilder<CommandSourceStack> domain = Commands.literal("domain")
                .then(Commands.literal("status")
                        .executes(ctx -> DomainManager.status(ctx.getSource()
                                .getPlayerOrException())))
                .then(Commands.literal("dismiss")
                        .executes(ctx -> DomainManager.dismiss(ctx.getSource()
                                .getPlayerOrException())));
        // Added here rather than in the chain above, but still before the root is registered,
        // since only children present when register builds the tree reach the dispatcher.
        adminScenario.then(BanquetAdminCommands.create());
        // Root player command. Running it bare or with menu opens the hub menu. Under scenario,
        // accept and decline without an ID go to the banquet session, while with an ID they go to
        // ScenarioManager for that scenario. dawn is usable only when the source is a player that
        // DawnOfCreationManager authorizes and who has not relinquished; the requirement is
        // checked against the source when the command is parsed. admin and everything nested in it
        // demand permission level 2, and the paid service literals exist in two spellings because
        // Brigadier literals are case-sensitive.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .executes(ctx -> HubMenus.openPlayer(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("menu")
                        .executes(ctx -> HubMenus.openPlayer(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("help")
                        .executes(ctx -> help(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("worldscenario")
                        .then(Commands.literal("status")
                                .executes(ctx -> WorldScenarioManager.status(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("accept")
                                .executes(ctx -> WorldScenarioManager.accept(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("decline")
                                .executes(ctx -> WorldScenarioManager.decline(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("scenario")
                        .executes(ctx -> ScenarioTensuraMenus.openInbox(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("open")
                                .executes(ctx -> ScenarioTensuraMenus.openInbox(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("start")
                                .then(Commands.literal("main_1")
                                        .executes(ctx -> ProofOfValueManager
                                                .startFromCommand(ctx.getSource().getPlayerOrException()))))
                        .then(Commands.literal("catalog")
                                .executes(ctx -> ScenarioTensuraMenus.openCatalog(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("view")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(ctx -> viewScenario(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("accept")
                                .executes(ctx -> BanquetSessionController
                                        .accept(ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(ctx -> ScenarioManager.accept(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("decline")
                                .executes(ctx -> BanquetSessionController
                                        .decline(ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(ctx -> ScenarioManager.decline(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("green_zone")
                                .executes(ctx -> GreenZoneScenarioManager.status(ctx.getSource().getPlayerOrException()))
                                .then(Commands.literal("status")
                                        .executes(ctx -> GreenZoneScenarioManager.status(ctx.getSource().getPlayerOrException()))))
                        .then(globalScenario)
                        .then(regionalScenario))
                .then(domain)
                .then(shop)
                .then(playerCoins)
                .then(Commands.literal("dawn")
                        .requires(source -> source.getEntity() instanceof ServerPlayer player
                                && DawnOfCreationManager.isAuthorized(player)
                                && !DawnOfCreationManager.isRelinquished(player))
                        .then(Commands.literal("descend")
                                .then(Commands.argument("confirmation", StringArgumentType.word())
                                        .executes(ctx -> DawnOfCreationManager
                                                .confirmDescend(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "confirmation"))))))
                .then(Commands.literal("admin")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> HubMenus.openAdmin(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("gui")
                                .executes(ctx -> HubMenus.openAdmin(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("config")
                                .then(Commands.literal("reload")
                                        .executes(ctx -> reloadHostingConfig(ctx.getSource()))))
                        .then(adminScenario)
                        .then(Commands.literal("resetGlobalWorld")
                                .executes(ctx -> GlobalWorldReset.schedule(ctx.getSource())))
                        .then(adminDomain)
                        .then(adminIncarnation)
                        .then(adminOffer)
                        .then(adminOneForAll)
                        .then(adminCoins)
                        .then(Commands.literal("StartPaidService")
                                .executes(ctx -> PaidServiceManager.startCommand(ctx.getSource())))
                        .then(Commands.literal("startpaidservice")
                                .executes(ctx -> PaidServiceManager.startCommand(ctx.getSource())))
                        .then(Commands.literal("PaidServiceStatus")
                                .executes(ctx -> PaidServiceManager.status(ctx.getSource())))
                        .then(Commands.literal("paidservicestatus")
                                .executes(ctx -> PaidServiceManager.status(ctx.getSource())))
                        .then(Commands.literal("returnbydeath")
                                .then(Commands.literal("release")
                                        .executes(ctx -> ReturnByDeathManager.adminRelease(ctx.getSource())))))
        );

        // Second root, tensura edit, for cosmic awakening admin tools. In the entity form of
        // forceevo the level-2 check sits on each alignment literal, while in the player form it
        // sits on the shared forceevo node. The player form registers both demonking and demonKing
        // because literals are matched case-sensitively; the entity form and the awakening branch
        // use only demonKing.
        event.getDispatcher().register(Commands.literal("tensura")
                .then(Commands.literal("edit")
                        .then(Commands.literal("forceevo")
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .then(Commands.literal("constellation")
                                                .requires(source -> source.hasPermission(2))
                                                .executes(ctx -> forceCosmicAwakening(ctx,
                                                        CosmicAwakeningManager.Alignment.CONSTELLATION)))
                                        .then(Commands.literal("demonKing")
                                                .requires(source -> source.hasPermission(2))
                                                .executes(ctx -> forceCosmicAwakening(ctx,
                                                        CosmicAwakeningManager.Alignment.DEMON_KING)))
                                )
                        )
                        .then(Commands.literal("player")
                                .then(Commands.literal("forceevo")
                                        .requires(source -> source.hasPermission(2))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(cosmicForceEvoPlayerBranch("constellation",
                                                        CosmicAwakeningManager.Alignment.CONSTELLATION))
                                                .then(cosmicForceEvoPlayerBranch("demonking",
                                                        CosmicAwakeningManager.Alignment.DEMON_KING))
                                                .then(cosmicForceEvoPlayerBranch("demonKing",
                                                        CosmicAwakeningManager.Alignment.DEMON_KING))
                                        )
                                )
                        )
                        .then(Commands.literal("awakening")
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .then(cosmicAwakeningProgressBranch("constellation",
                                                CosmicAwakeningManager.Alignment.CONSTELLATION))
                                        .then(cosmicAwakeningProgressBranch("demonKing",
                                                CosmicAwakeningManager.Alignment.DEMON_KING))
                                )
                        )
                )
        );
    }

    /**
     * Builds one alignment's progress editor: a set and add pair for each metric plus awakened
     * true or false. The branch carries its own level-2 requirement, since the awakening node
     * above it has none. Every command under it reads the single entity from the enclosing entity
     * argument.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> cosmicAwakeningProgressBranch(
            String literal, CosmicAwakeningManager.Alignment alignment) {
        LiteralArgumentBuilder<CommandSourceStack> branch = Commands.literal(literal)
                .requires(source -> source.hasPermission(2))
                .then(cosmicProgressMetric("completedStories", alignment))
                .then(cosmicProgressMetric("legendaryStories", alignment))
                .then(cosmicProgressMetric("mythicalStories", alignment))
                .then(cosmicProgressMetric("foreignFragments", alignment))
                .then(Commands.literal("awakened")
                        .then(Commands.argument("set", BoolArgumentType.bool())
                                .executes(ctx -> setCosmicAwakened(ctx, alignment,
                                        BoolArgumentType.getBool(ctx, "set")))));
        // Only the demon king alignment gets the kill-count metric; the constellation branch has
        // no fiveMillionKills literal at all.
        if (alignment == CosmicAwakeningManager.Alignment.DEMON_KING) {
            branch.then(cosmicProgressMetric("fiveMillionKills", alignment));
        }
        return branch;
    }

    /**
     * Player forceevo leaf pair: ritual starts the forced trial, evolve applies the awakening
     * immediately. The lambdas capture the alignment, so each call to this method yields an
     * independent branch.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> cosmicForceEvoPlayerBranch(
            String literal, CosmicAwakeningManager.Alignment alignment) {
        return Commands.literal(literal)
                .then(Commands.literal("ritual")
                        .executes(ctx -> forceCosmicAwakeningPlayer(ctx, alignment, true)))
                .then(Commands.literal("evolve")
                        .executes(ctx -> forceCosmicAwakeningPlayer(ctx, alignment, false)));
    }

    /**
     * Reads the single target player, calls the trial or the direct awakening depending on ritual,
     * and picks matching success or failure wording; the result is 1 or 0.
     */
    private static int forceCosmicAwakeningPlayer(CommandContext<CommandSourceStack> context,
                                                  CosmicAwakeningManager.Alignment alignment,
                                                  boolean ritual) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        // The two managers report success differently, a boolean from the trial start and a count
        // from forceAwaken, so the count is folded into a boolean with > 0. Example: forceAwaken
        // returning 0 becomes the "Could not evolve" message and a result of 0.
        boolean changed = ritual
                ? CosmicAwakeningTrialManager.startForced(target, alignment)
                : CosmicAwakeningManager.forceAwaken(target, alignment) > 0;
        if (!changed) {
            context.getSource().sendFailure(Component.literal(ritual
                    ? "Could not start the forced awakening ritual for "
                    + target.getGameProfile().getName() + "."
                    : "Could not evolve " + target.getGameProfile().getName()
                    + " into " + alignment.display() + "."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(ritual
                ? "Started a forced " + alignment.display()
                + " awakening ritual for " + target.getGameProfile().getName() + "."
                : "Evolved " + target.getGameProfile().getName()
                + " into " + alignment.display() + "."), true);
        return 1;
    }

    /**
     * Both set and add accept any integer, negatives included, and pass it to
     * CosmicAwakeningManager.editProgress unchecked; the metric literal text is passed as the
     * metric name.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> cosmicProgressMetric(
            String metric, CosmicAwakeningManager.Alignment alignment) {
        return Commands.literal(metric)
                .then(Commands.literal("set")
                        .then(Commands.argument("amount", IntegerArgumentType.integer())
                                .executes(ctx -> editCosmicProgress(ctx, alignment, metric, false,
                                        IntegerArgumentType.getInteger(ctx, "amount")))))
                .then(Commands.literal("add")
                        .then(Commands.argument("amount", IntegerArgumentType.integer())
                                .executes(ctx -> editCosmicProgress(ctx, alignment, metric, true,
                                        IntegerArgumentType.getInteger(ctx, "amount")))));
    }

    /**
     * EntityArgument.entity resolves to exactly one entity and throws a syntax error when the
     * selector matches none or several. A non-player gets a failure message; a player for whom
     * forceAwaken returns 0 gets no message at all, only a result of 0.
     */
    private static int forceCosmicAwakening(CommandContext<CommandSourceStack> context,
                                            CosmicAwakeningManager.Alignment alignment)
            throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "entity");
        if (entity instanceof ServerPlayer target) {
            int changed = CosmicAwakeningManager.forceAwaken(target, alignment);
            if (changed > 0) {
                context.getSource().sendSuccess(() -> Component.literal("Forced " + changed
                        + " player(s) into " + alignment.display() + " awakening."), true);
            }
            return changed;
        }
        context.getSource().sendFailure(Component.literal(
                "Cosmic awakenings can only be forced for players."));
        return 0;
    }

    /**
     * Applies a set or add to one metric of the selected player.
     */
    private static int editCosmicProgress(CommandContext<CommandSourceStack> context,
                                          CosmicAwakeningManager.Alignment alignment,
                                          String metric, boolean add, int amount)
            throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "entity");
        if (entity instanceof ServerPlayer target) {
            CosmicAwakeningManager.editProgress(target, alignment, metric, add, amount);
            // The result of editProgress is not read here, so a player target always produces the
            // message and a result of 1.
            int changed = 1;
            String operation = add ? "Adjusted" : "Set";
            context.getSource().sendSuccess(() -> Component.literal(operation + " "
                    + metric + " for " + changed + " player(s)."), true);
            return changed;
        }
        context.getSource().sendFailure(Component.literal(
                "Cosmic awakening progress can only be edited for players."));
        return 0;
    }

    /**
     * Follows forceCosmicAwakening: the manager's count is returned as is, and a success message
     * is sent only when it is positive.
     */
    private static int setCosmicAwakened(CommandContext<CommandSourceStack> context,
                                         CosmicAwakeningManager.Alignment alignment,
                                         boolean awakened) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "entity");
        if (entity instanceof ServerPlayer target) {
            int changed = CosmicAwakeningManager.setAwakened(target, alignment, awakened);
            if (changed > 0) {
                context.getSource().sendSuccess(() -> Component.literal("Set "
                        + alignment.display() + " awakened=" + awakened
                        + " for " + changed + " player(s)."), true);
            }
            return changed;
        }
        context.getSource().sendFailure(Component.literal(
                "Cosmic awakening status can only be edited for players."));
        return 0;
    }

    /**
     * Starts the theatre dungeon for each selected player and sums the per-player results, so the
     * command result counts successful starts. EntityArgument.getPlayers throws when the selector
     * matches no players, so an empty collection does not arrive here.
     */
    private static int startTheatreForTargets(Collection<ServerPlayer> players) {
        int started = 0;
        for (ServerPlayer player : players)
            started += TheatreDungeonManager.start(player);
        return started;
    }

    private static int setCursedEnergy(
            CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String raw = StringArgumentType.getString(context, "type");
        // parse returns empty for an unknown word, which is reported with the raw text and result
        // 0; otherwise DomainManager.setType produces the result and any message.
        Optional<CursedEnergyType> parsed = CursedEnergyType.parse(raw);
        if (parsed.isEmpty()) {
            context.getSource().sendFailure(
                    Component.literal("Unknown Cursed Energy type: " + raw));
            return 0;
        }
        return DomainManager.setType(target, parsed.get());
    }

    private static int addDomainProgress(
            CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String progress = StringArgumentType.getString(context, "progress");
        double amount = DoubleArgumentType.getDouble(context, "amount");
        // A result of zero or less is taken to mean the progress key was unknown, so the failure
        // names the key; a positive result is returned and the amount echoed to operators.
        int result = DomainManager.adminAddProgress(target, progress, amount);
        if (result <= 0) {
            context.getSource().sendFailure(Component.literal(
                    "Unknown Domain progress type: " + progress));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                "Added " + amount + " " + progress + " Domain progress to "
                        + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return result;
    }

    private static int grantDomain(
            CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String domain = StringArgumentType.getString(context, "domain");
        // Same convention as addDomainProgress: zero or less means the domain word was rejected,
        // and the failure text lists the two accepted words.
        int result = DomainManager.adminGrant(target, domain);
        if (result <= 0) {
            context.getSource().sendFailure(Component.literal(
                    "Could not grant Domain '" + domain + "'. Use empty or advanced."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                "Granted " + domain + " Domain to "
                        + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return result;
    }

    /**
     * Regional selection suggestions: challenge names for the typed grade, using the
     * challengeNames overload that takes no server, followed by custom names with duplicates
     * removed.
     */
    private static CompletableFuture<Suggestions> suggestRegionalScenarioSelections(
            String grade, SuggestionsBuilder builder) {
        LinkedHashSet<String> values = new LinkedHashSet<>(WorldScenarioManager.challengeNames(grade));
        values.addAll(HostingConfig.customScenarioNames());
        return SharedSuggestionProvider.suggest(values, builder);
    }

    /**
     * Three spellings of the green zone scenario ID, compared without case, go to the green zone
     * status view instead of the generic scenario page; any other ID, or null, goes to
     * openScenario. Example: view GreenZone shows the green zone status.
     */
    private static int viewScenario(ServerPlayer player, String id) {
        if (id != null && (id.equalsIgnoreCase("main_3_green_zone")
                || id.equalsIgnoreCase("green_zone")
                || id.equalsIgnoreCase("greenzone"))) {
            return GreenZoneScenarioManager.status(player);
        }
        return ScenarioTensuraMenus.openScenario(player, id);
    }

    private static int cancelGreenZone(CommandSourceStack source) {
        // The manager's cancelled count is the result; zero means no green zone scenario was
        // running and yields a failure message.
        int cancelled = GreenZoneScenarioManager.cancel(source.getServer());
        if (cancelled > 0) {
            source.sendSuccess(() -> Component.literal(
                    "Cancelled Main Scenario #3 — Green Zone.").withStyle(ChatFormatting.YELLOW), true);
        } else {
            source.sendFailure(Component.literal("No Green Zone scenario is active."));
        }
        return cancelled;
    }

    /**
     * Starts a world-wide scenario from the admin command. A selection that names a saved custom
     * scenario wins over a challenge ID of the same name, so a custom scenario called random would
     * replace the random world pick. Otherwise grade and selection go to
     * WorldScenarioManager.start together with the initiating player.
     */
    private static int startGlobalSelection(
            CommandSourceStack source, String grade, String selection) {
        if (HostingConfig.customScenario(selection).isPresent()) {
            int started = 0;
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                // Creative and spectator players are skipped; each eligible player's start result
                // is added, so the reported count is starts that happened, not players online.
                if (!player.isCreative() && !player.isSpectator()) {
                    started += HostingConfig.startCustomNow(player, selection, grade, true);
                }
            }
            // sendSuccess takes a lambda, which needs an effectively final copy of the running
            // total; the same copy appears in the other summing helpers below.
            int count = started;
            source.sendSuccess(() -> Component.literal("Started custom scenario '"
                            + selection + "' for " + count + " eligible online player(s).")
                    .withStyle(ChatFormatting.AQUA), true);
            return started;
        }
        // sourcePlayer yields null when the console runs this, so the manager sees no initiating
        // player. Only this path can report failure; the custom path always sends a success
        // message, even for zero started.
        int result = WorldScenarioManager.start(source.getServer(), grade, selection, sourcePlayer(source));
        if (result > 0) {
            source.sendSuccess(() -> Component.literal(
                            "World Scenario started (" + grade + ", selection: " + selection
                                    + "). Check /jeremistensura scenario global status.")
                    .withStyle(ChatFormatting.AQUA), false);
        } else {
            source.sendFailure(Component.literal(
                    "World Scenario was not started. Check Paid Service, scenariosEnabled, "
                            + "world-scenario config, an existing active World Scenario, "
                            + "eligible players and the requested challenge ID."));
        }
        return result;
    }

    /**
     * Sums two kinds of global state: the single world scenario, cancelled only when one is
     * active, and the configured global scenarios of every online player. Example: if the world
     * cancel returns 1 and three players each return 1, the total is 4. The same grade and
     * selection filter is passed to both kinds.
     */
    private static int cancelGlobalScenarios(
            CommandSourceStack source, String grade, String selection) {
        int cancelled = 0;
        if (WorldScenarioManager.hasActive(source.getServer())) {
            cancelled += WorldScenarioManager.cancel(
                    source.getServer(), grade, selection, sourcePlayer(source));
        }
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            cancelled += ScenarioManager.cancelGlobalConfigured(player, grade, selection);
        }
        int count = cancelled;
        if (count > 0) {
            source.sendSuccess(() -> Component.literal(
                            "Cancelled " + count + " matching global scenario state(s).")
                    .withStyle(ChatFormatting.YELLOW), true);
        } else {
            source.sendFailure(Component.literal(
                    "No active global scenario matched that grade and selection."));
        }
        return cancelled;
    }

    /**
     * Runs when no reward clause is given; minutes is 10 from the grade-only form or the parsed 1
     * to 240 value. The manager's count of started participants is the result, and 0 produces a
     * hint listing the preconditions to check.
     */
    private static int startPlayerBoss(
            CommandContext<CommandSourceStack> context, int minutes)
            throws CommandSyntaxException {
        ServerPlayer boss = EntityArgument.getPlayer(context, "boss");
        Collection<ServerPlayer> participants = EntityArgument.getPlayers(context, "participants");
        int count = PlayerBossScenarioManager.start(
                boss, participants, StringArgumentType.getString(context, "grade"), minutes);
        if (count == 0) {
            context.getSource().sendFailure(Component.literal(
                    "Player-boss scenario not started. Check the grade, active scenarios, paid "
                            + "service, dimensions and player roles."));
        } else {
            context.getSource().sendSuccess(() -> Component.literal(
                            "Player-boss scenario started for " + count
                                    + " participants, against "
                                    + boss.getGameProfile().getName() + ".")
                    , true);
        }
        return count;
    }

    /**
     * Parses the greedy value into a reward value and an optional count, builds a BossReward with
     * the typed reward type, and starts the encounter with it; every argument-level problem
     * becomes a failure message with result 0.
     */
    private static int startPlayerBossReward(
            CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        try {
            // Trimming first keeps leading spaces from producing an empty first part; splitting on
            // runs of whitespace then separates the value from an optional count. Example:
            // "minecraft:diamond 16" gives parts [minecraft:diamond, 16] and count 16, while a
            // bare story ID keeps count 1.
            String[] parts = StringArgumentType.getString(context, "value").trim().split("\\s+");
            // Three or more words are rejected, and so is a blank value: splitting an empty string
            // yields one empty part, which the isBlank check catches.
            if (parts.length < 1 || parts.length > 2 || parts[0].isBlank()) {
                throw new IllegalArgumentException(
                        "Use reward <type> <value> [item count].");
            }
            int count = 1;
            if (parts.length == 2) {
                try {
                    // NumberFormatException is already an IllegalArgumentException; catching it
                    // here only replaces its message with a readable one before the outer catch
                    // reports it.
                    count = Integer.parseInt(parts[1]);
                } catch (NumberFormatException badCount) {
                    throw new IllegalArgumentException("Item count must be an integer (1-2304).");
                }
            }
            // Any IllegalArgumentException raised inside the try, including from the BossReward
            // constructor or from start, lands in the catch below and is shown to the sender.
            PlayerBossScenarioManager.BossReward reward =
                    new PlayerBossScenarioManager.BossReward(
                            StringArgumentType.getString(context, "type"), parts[0], count);
            ServerPlayer boss = EntityArgument.getPlayer(context, "boss");
            int started = PlayerBossScenarioManager.start(
                    boss, EntityArgument.getPlayers(context, "participants"),
                    StringArgumentType.getString(context, "grade"),
                    IntegerArgumentType.getInteger(context, "minutes"), reward);
            if (started == 0) {
                context.getSource().sendFailure(Component.literal(
                        "No eligible challenger could start this encounter."));
            } else {
                context.getSource().sendSuccess(() -> Component.literal(
                        "Player boss started with specified " + reward.type()
                                + " reward for " + started + " participants."), true);
            }
            return started;
        } catch (IllegalArgumentException exception) {
            // CommandSyntaxException is not caught here and propagates to Brigadier, which shows
            // its own error.
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Starts the admin scenario for each player matched by the selector and reports the summed
     * starts; success is sent even when the sum is 0, as long as at least one player was matched.
     */
    private static int startForTargets(CommandContext<CommandSourceStack> context,
                                       String grade, String selection) throws CommandSyntaxException {
        List<ServerPlayer> players = playerTargets(EntityArgument.getEntities(context, "targets"));
        // A selector such as one for animals can match only non-players; that case fails early
        // with result 0 instead of reporting zero starts.
        if (players.isEmpty()) {
            context.getSource().sendFailure(Component.literal("The selector did not contain any players."));
            return 0;
        }
        int started = 0;
        for (ServerPlayer player : players) {
            started += HostingConfig.startAdminScenario(player, grade, selection);
        }
        int count = started;
        context.getSource().sendSuccess(() -> Component.literal(
                        "Started " + count + " scenario instance(s) for selected players.")
                .withStyle(ChatFormatting.AQUA), true);
        return started;
    }

    /**
     * Same shape as startForTargets, but each player's scenarios matching grade and selection are
     * cancelled; the no-argument cancel form passes all for both.
     */
    private static int cancelForTargets(CommandContext<CommandSourceStack> context,
                                        String grade, String selection) throws CommandSyntaxException {
        List<ServerPlayer> players = playerTargets(EntityArgument.getEntities(context, "targets"));
        if (players.isEmpty()) {
            context.getSource().sendFailure(Component.literal("The selector did not contain any players."));
            return 0;
        }
        int cancelled = 0;
        for (ServerPlayer player : players) {
            cancelled += ScenarioManager.cancelByAdmin(player, grade, selection);
        }
        int count = cancelled;
        context.getSource().sendSuccess(() -> Component.literal(
                        "Cancelled " + count + " matching scenario instance(s).")
                .withStyle(ChatFormatting.YELLOW), true);
        return cancelled;
    }

    /**
     * Keeps only ServerPlayer entries in selector order; other matched entities are dropped
     * without a message.
     */
    private static List<ServerPlayer> playerTargets(Collection<? extends Entity> entities) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Returns null for the console, command blocks and non-player entities; callers pass it on as
     * an initiator that may be absent.
     */
    private static ServerPlayer sourcePlayer(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer player ? player : null;
    }

    /**
     * Prints the command summary to the executing player. The § sequence inside a literal is the
     * legacy formatting code that greys the description after it, while withStyle colours the
     * whole line. The result is 1.
     */
    private static int help(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("Jeremi's Tensura Commands")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura sponsor ... §7NPC Sponsor offers, Favor, Stigmas and manifestations"));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura constellation ... §7Become and manage a player Constellation"));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura scenario [open|catalog|view|accept|decline] §7Scenario terminal and controls"));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura scenario green_zone [status] §7View Main Scenario #3 — Green Zone")
                .withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura scenario global <status|accept|decline> §7World-authored global scenarios"));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura scenario regional <status|decline> §7Radius-bound regional scenarios"));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura shop [open] §7Open Coin items, Resistance training, Probability services and the Player Shop"));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura domain <status|dismiss> §7View progression or dismiss your active Domain"));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura admin domain cursedenergy get §7View your persistent Cursed Energy Type"));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura regression ... §7Regression, archives and worldline controls"));
        player.sendSystemMessage(Component.literal(
                "/jeremistensura reader ... §7Reader and Character Comprehension"));
        // The block that follows appears only for players with permission level 2, the same level
        // the admin node requires.
        if (player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin scenario custom run <players> <grade> [nickname \"Title\"] <type> ... §7Host once without saving")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin scenario custom delete <name> §7Delete saved scenario; current runs remain active")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin resetGlobalWorld §7Queue arena regeneration on clean stop/restart (backup recommended)")
                    .withStyle(ChatFormatting.YELLOW));
            player.sendSystemMessage(Component.literal(
                            "/jeremistensura admin scenario player_boss start <boss> <players> <grade> <minutes> reward <ep|coins|favor|item|skill|story> <value> [count] §7Set the encounter reward")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura coins pay <player> <amount> §7Transfer Coins to another online player")
                    .withStyle(ChatFormatting.GRAY));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin coins <get|set|edit> <player> [value] §7Read/set/edit whole Coins; edit accepts negative values")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin probability <player> <get|set|add> [amount] §7Manage Probability")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin oneforall <reset_status|reset_legacy> <player> §7Repair One for All ownership")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin scenario regional start [<x y z>] <grade> [random|type|challenge_id|custom_name] §7Create a radius-bound scenario")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura constellation incarnation npc bestow_unique <npc> <unique_id> §7Narrative/Myth sponsor NPC bestowal")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin incarnation spawn <preset> [x y z] §7Spawn a preset NPC Incarnation")
                    .withStyle(ChatFormatting.DARK_AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin scenario global <start|cancel> <grade|all> <random|type|challenge_id|custom_name|all>")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin scenario green_zone <start|cancel> §7Start or cancel Main Scenario #3")
                    .withStyle(ChatFormatting.GREEN));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin scenario training electrification start [player] §7Start Kyrgios Energy Training")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin scenario <player|selector> start <grade> <random|type|custom_name>")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin scenario <player|selector> cancel [grade|all] [type|custom_name|all]")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin scenario create <grade> <type> <args> reward <type> <value> [AND ...] time <seconds> fail <penalty> §7Also accepts \"internal\" \"title\" before <type> §7Save a scenario")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura shop price <namespace:item> coins <amount> §7Set a Coin item price")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin domain cursedenergy <set|reroll> <player> ... §7Manage Cursed Energy types")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin domain progress add <player> <progress> <amount> §7Add Domain progression")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin domain grant <player> <empty|advanced> §7Force-grant a permanent Domain")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin domain recheck <player> §7Re-run automatic unlock checks")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin config reload §7Reload hosting, item rules, whitelist and Domain configs")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin StartPaidService §7Begin the Star Stream and enable ORV systems")
                    .withStyle(ChatFormatting.GOLD));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin PaidServiceStatus §7View the world countdown and activation state")
                    .withStyle(ChatFormatting.GOLD));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin returnbydeath release §7Release the world-exclusive owner")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin offer oldest_dream_regressor <player> §7Force the NPC Oldest Dream Regressor offer")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal(
                    "/jeremistensura admin offer satella_return_by_death <player> §7Force Satella's Return by Death Sponsor offer")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        return 1;
    }

    /**
     * Needs a player source because the level is taken from that player, not from the source. The
     * spawn always uses grade B and regional scope, with null as the last argument to spawnPreset.
     */
    private static int spawnPresetIncarnation(CommandSourceStack source, String presetId, BlockPos pos) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal("This command needs a player source for now."));
            return 0;
        }

        Optional<NpcIncarnationData.CustomPreset> preset
                = NpcIncarnationData.CustomPreset.byId(presetId);
        // An unknown preset ID is reported with the raw text; byId returns empty for it.
        if (preset.isEmpty()) {
            source.sendFailure(Component.literal("Unknown NPC Incarnation preset: " + presetId));
            return 0;
        }

        NpcIncarnationEntity npc = NpcIncarnationManager.spawnPreset(
                player.serverLevel(), pos, preset.get(), WorldScenarioManager.Grade.B,
                NpcIncarnationData.ScenarioScope.REGIONAL, null);
        // spawnPreset signals failure with null, reported here with result 0.
        if (npc == null) {
            source.sendFailure(Component.literal("Failed to spawn preset NPC Incarnation."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
                "Spawned preset NPC Incarnation " + npc.incarnationName() + ".")
                .withStyle(ChatFormatting.DARK_AQUA), true);
        return 1;
    }

    /**
     * Reloads each config holder in a fixed order, with the shop catalog right after
     * HostingConfig, and runs the reincarnation pool injection last, after PlayerRaceConfig and
     * the others have reloaded. None of these calls reports an outcome here, so the success
     * message is sent after every run that returns normally.
     */
    private static int reloadHostingConfig(CommandSourceStack source) {
        FeatureConfig.reload();
        HostingConfig.reload();
        ScenarioShop.reloadCatalog();
        DomainConfig.reload();
        StoryConfig.reload();
        PlayerRaceConfig.reload();
        RegressorConfig.reload();
        OneForAllConfig.reload();
        StarStreamConfig.reload();
        WorldScenarioRewardConfig.reload();
        ReturnerConfig.reload();
        ReincarnationPoolInjector.inject();
        source.sendSuccess(() -> Component.literal(
                "Reloaded jeremis_tensura-hosting.toml, constellation_item_whitelist.toml, jeremis_tensura-shop-items.toml, jeremis_tensura-domains.toml, jeremistensura/stories.toml, jeremistensura/regressor.toml, jeremistensura/player_race.toml, jeremistensura/one_for_all.toml, jeremistensura/star_stream.toml, jeremistensura/world_scenario_rewards.toml, jeremistensura/returner.toml and jeremistensura/features.toml.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Shows the raw balance from CoinManager to the player only, without broadcasting; the result
     * is always 1.
     */
    private static int coinBalance(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("Coin balance: "
                + CoinManager.balance(player)).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Self-payment is refused by comparing UUIDs before CoinManager.pay runs, and the
     * short-circuit && means pay is never called in that case. A false return from pay falls
     * through to the same generic failure. Both sender and recipient are messaged only on success.
     */
    private static int payCoins(ServerPlayer sender, ServerPlayer recipient, long amount) {
        if (!sender.getUUID().equals(recipient.getUUID())
                && CoinManager.pay(sender, recipient, amount)) {
            sender.sendSystemMessage(Component.literal("Sent " + amount + " Coins to "
                    + recipient.getGameProfile().getName() + ".").withStyle(ChatFormatting.GOLD));
            recipient.sendSystemMessage(Component.literal(sender.getGameProfile().getName()
                    + " sent you " + amount + " Coins.").withStyle(ChatFormatting.GOLD));
            return 1;
        }
        sender.sendSystemMessage(Component.literal(
                "Coin transfer failed: check the recipient, balance and wallet capacity.")
                .withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * One method covers get, set and edit: get falls to the default branch, so after equals before
     * and nothing changes. For set and edit the reported balance is whatever CoinManager returns,
     * not the requested value. Example: balance 100, set 40 returns 40 and reports "has 40 Coins
     * (change -60; previous 100)". get is not echoed to operators, while changes are.
     */
    private static int manageCoins(CommandSourceStack source, ServerPlayer target,
                                   String operation, long value) {
        long before = CoinManager.balance(target);
        long after = switch (operation) {
            case "set" -> CoinManager.set(target, value);
            case "edit" -> CoinManager.add(target, value);
            default -> before;
        };
        String change = operation.equals("get") ? ""
                : " (change " + (after - before) + "; previous " + before + ")";
        source.sendSuccess(() -> Component.literal(target.getGameProfile().getName()
                + " has " + after + " Coins" + change + "."), !operation.equals("get"));
        return 1;
    }

    /**
     * Adds or removes one item in the configured Bag blacklist.
     */
    private static int blacklistItem(CommandSourceStack source, ResourceLocation id,
                                     boolean blocked) {
        // Rejects IDs not in the item registry before touching the rules, so an unknown ID is
        // never written.
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown item ID: " + id));
            return 0;
        }
        // If setBlacklisted throws IOException the command fails with result 0 and reports that no
        // change was applied.
        try {
            ScenarioShopItemRules.setBlacklisted(id, blocked);
        } catch (IOException exception) {
            source.sendFailure(Component.literal(
                    "Could not save the Bag blacklist; no change was applied."));
            return 0;
        }
        // Removal clears only the configured entry; isAllowed is consulted afterwards, so the
        // admin is told when other rules still hide the item.
        String status = blocked
                ? "Added " + id + " to the Bag blacklist."
                : "Removed " + id + " from the configured blacklist." +
                (ScenarioShopItemRules.isAllowed(id) ? ""
                        : " It is still hidden by namespace or built-in safety rules.");
        source.sendSuccess(() -> Component.literal(status), true);
        return 1;
    }

    /**
     * Adds coins through CoinManager.add and reports the amount the balance actually rose by.
     */
    private static int giveCoins(CommandSourceStack source, ServerPlayer target, long amount) {
        long before = CoinManager.balance(target);
        long after = CoinManager.add(target, amount);
        // Math.max clamps to zero, so a call that leaves the balance unchanged reports 0 granted.
        // Example: balance 100, add 50 returns 150, granted 50, result 1; if add returns 100,
        // granted is 0 and the result 0.
        long granted = Math.max(0L, after - before);
        source.sendSuccess(() -> Component.literal("Gave " + granted + " Coins to "
                        + target.getGameProfile().getName() + ". New balance: " + after + ".")
                .withStyle(ChatFormatting.GOLD), true);
        return granted > 0L ? 1 : 0;
    }

    /**
     * Lists saved custom scenario names one per line under a header, without broadcasting, and
     * always returns 1.
     */
    private static int listCustomScenarios(CommandSourceStack source) {
        List<String> names = HostingConfig.customScenarioNames();
        source.sendSuccess(() -> Component.literal("Configured custom scenarios:")
                .withStyle(ChatFormatting.GOLD), false);
        // An empty list still sends the header, followed by a hint on how to add scenarios.
        if (names.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                            "None. Add [custom.<name>] sections to config/jeremis_tensura-hosting.toml or use the admin creation command.")
                    .withStyle(ChatFormatting.GRAY), false);
        } else {
            for (String name : names)
                source.sendSuccess(() -> Component.literal("- " + name).withStyle(ChatFormatting.AQUA), false);
        }
        return 1;
    }
}
