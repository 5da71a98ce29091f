/*
 * Builds the sponsor branch of /jeremistensura for players and an admin sponsor branch beside it,
 * and routes each command to a NpcSponsorManager, ManifestationManager or HubMenus call. Player
 * commands need no permission and act on the executing player, so a non-player source fails in
 * getPlayerOrException; admin commands take a target player instead. The called method's int
 * return becomes the command result, except that setFavor always gives 1 and reply gives the value
 * it reports. The only argument checks here are Brigadier's types and bounds, so words such as
 * requests, difficulties and counter types are passed on exactly as typed.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura sponsor: NPC Sponsor offers, Favor, Stigmas and Sponsor scenarios, and the admin
 * sponsor tools. Every action is NpcSponsorManager's.
 */
public final class NpcSponsorCommand {
    /**
     * These are tab suggestions for the Favor request word only. StringArgumentType.word accepts
     * any unquoted word, so a request outside this list still reaches requestFavor, which decides
     * how to answer it.
     */
    private static final String[] FAVOR_REQUESTS = {"status", "message", "gift", "secondary", "intervention", "stigma"};
    /**
     * Suggested for the player's scenario request and for the admin scenario give, but neither
     * argument is limited to these words, and the worldwide difficulty gets no suggestions at all.
     * Without a difficulty, give uses historical and worldwide uses auto.
     */
    private static final String[] DIFFICULTIES = {"historical", "narrative", "mythical"};
    /**
     * Suggested counter types for admin count; the type word goes unchanged to scenarioCount and
     * setScenarioCount. set takes a value of 0 or more, add takes any integer including negatives,
     * and the final flag tells the manager which of the two was used.
     */
    private static final String[] COUNTERS = {"total", "narrative", "mythical"};
    /**
     * Label for the admin scenario cooldown replies: both reset and an explicit value report the
     * seconds the manager returns, and integer(1) keeps an explicit value at 1 second or more.
     */
    private static final String SCENARIO_COOLDOWN = "NPC Sponsor scenario cooldown: ";
    /**
     * The request cooldown commands follow the scenario ones, with the same reset, the same lower
     * bound of 1 and the same reply form.
     */
    private static final String REQUEST_COOLDOWN = "NPC Sponsor request cooldown: ";

    private NpcSponsorCommand() {
    }

    /**
     * favorRequest and favorValue are built once and attached under two parents each, so both
     * spellings reach the same handler, and a change to either builder changes both paths. The
     * request literal has no executes of its own, so it needs a request word, whereas favor on its
     * own sends status.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // "favor <request>" and "request <request>" both ask the Sponsor for a Favor request.
        RequiredArgumentBuilder<CommandSourceStack, String> favorRequest = Commands.argument("request", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(FAVOR_REQUESTS, builder))
                .executes(ctx -> NpcSponsorManager.requestFavor(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "request")));
        // "favor <player> <value>" and "favor set <player> <value>" both set a player's Favor.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> favorValue = Commands.argument("player", EntityArgument.player())
                .then(Commands.argument("value", IntegerArgumentType.integer())
                        .executes(ctx -> setFavor(EntityArgument.getPlayer(ctx, "player"), IntegerArgumentType.getInteger(ctx, "value"))));
        // On the player side, bare sponsor and status both show the status. view, accept and
        // decline take a one-word Constellation name suggested from the player's pending offers,
        // so a name with spaces can't be typed there, while admin assign and kit take a greedy
        // name that may contain spaces. The scenario reward is a greedy string, so it consumes the
        // rest of the line and has to stay the last argument. The admin node and its sponsor child
        // each require permission level 2, and their player arguments accept exactly one player.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("sponsor")
                        .executes(ctx -> NpcSponsorManager.status(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("status")
                                .executes(ctx -> NpcSponsorManager.status(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("manifest")
                                .executes(ctx -> ManifestationManager.manifest(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("offers")
                                .executes(ctx -> HubMenus.openSponsorOffers(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("view")
                                .then(Commands.argument("constellation", StringArgumentType.word())
                                        .suggests((ctx, builder) -> NpcSponsorManager.suggestPending(ctx.getSource().getPlayerOrException(), builder))
                                        .executes(ctx -> HubMenus.openSponsorOffer(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "constellation")))))
                        .then(Commands.literal("accept")
                                .then(Commands.argument("constellation", StringArgumentType.word())
                                        .suggests((ctx, builder) -> NpcSponsorManager.suggestPending(ctx.getSource().getPlayerOrException(), builder))
                                        .executes(ctx -> NpcSponsorManager.acceptOffer(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "constellation")))))
                        .then(Commands.literal("decline")
                                .then(Commands.argument("constellation", StringArgumentType.word())
                                        .suggests((ctx, builder) -> NpcSponsorManager.suggestPending(ctx.getSource().getPlayerOrException(), builder))
                                        .executes(ctx -> NpcSponsorManager.declineOffer(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "constellation")))))
                        .then(Commands.literal("favor")
                                .executes(ctx -> NpcSponsorManager.requestFavor(ctx.getSource().getPlayerOrException(), "status"))
                                .then(favorRequest))
                        .then(Commands.literal("request").then(favorRequest))
                        .then(Commands.literal("scenario")
                                .executes(ctx -> NpcSponsorManager.viewScenario(ctx.getSource().getPlayerOrException()))
                                .then(Commands.literal("accept")
                                        .executes(ctx -> NpcSponsorManager.acceptScenario(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("decline")
                                        .executes(ctx -> NpcSponsorManager.declineScenario(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("cancel")
                                        .executes(ctx -> NpcSponsorManager.cancelScenarioByPlayer(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("request")
                                        .then(Commands.argument("difficulty", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(DIFFICULTIES, builder))
                                                .then(Commands.argument("reward", StringArgumentType.greedyString())
                                                        .suggests((ctx, builder) -> NpcSponsorManager.suggestRewards(ctx.getSource().getPlayerOrException(), builder))
                                                        .executes(ctx -> NpcSponsorManager.requestScenario(ctx.getSource().getPlayerOrException(),
                                                                StringArgumentType.getString(ctx, "difficulty"),
                                                                StringArgumentType.getString(ctx, "reward"))))))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("sponsor").requires(source -> source.hasPermission(2))
                                .then(Commands.literal("assign")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("constellation", StringArgumentType.greedyString())
                                                        .executes(ctx -> NpcSponsorManager.adminAssign(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "constellation"))))))
                                .then(Commands.literal("kit")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("constellation", StringArgumentType.greedyString())
                                                        .executes(ctx -> NpcSponsorManager.adminKit(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "constellation"))))))
                                .then(Commands.literal("reset")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> NpcSponsorManager.reset(EntityArgument.getPlayer(ctx, "player")))))
                                .then(Commands.literal("favor").then(favorValue).then(Commands.literal("set").then(favorValue)))
                                .then(Commands.literal("count")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("type", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(COUNTERS, builder))
                                                        .executes(ctx -> reply(ctx.getSource(), "Completed " + StringArgumentType.getString(ctx, "type")
                                                                + " Constellation scenarios: ", NpcSponsorManager.scenarioCount(EntityArgument.getPlayer(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "type")), ""))
                                                        .then(Commands.literal("set")
                                                                .then(Commands.argument("value", IntegerArgumentType.integer(0))
                                                                        .executes(ctx -> NpcSponsorManager.setScenarioCount(EntityArgument.getPlayer(ctx, "player"),
                                                                                StringArgumentType.getString(ctx, "type"),
                                                                                IntegerArgumentType.getInteger(ctx, "value"), false))))
                                                        .then(Commands.literal("add")
                                                                .then(Commands.argument("value", IntegerArgumentType.integer())
                                                                        .executes(ctx -> NpcSponsorManager.setScenarioCount(EntityArgument.getPlayer(ctx, "player"),
                                                                                StringArgumentType.getString(ctx, "type"),
                                                                                IntegerArgumentType.getInteger(ctx, "value"), true)))))))
                                .then(Commands.literal("scenario")
                                        .then(Commands.literal("give")
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(ctx -> NpcSponsorManager.giveScenario(EntityArgument.getPlayer(ctx, "player"), "historical"))
                                                        .then(Commands.argument("difficulty", StringArgumentType.word())
                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(DIFFICULTIES, builder))
                                                                .executes(ctx -> NpcSponsorManager.giveScenario(EntityArgument.getPlayer(ctx, "player"),
                                                                        StringArgumentType.getString(ctx, "difficulty"))))))
                                        .then(Commands.literal("worldwide")
                                                .executes(ctx -> NpcSponsorManager.triggerWorldwideScenarios(ctx.getSource().getServer(), "auto"))
                                                .then(Commands.argument("difficulty", StringArgumentType.word())
                                                        .executes(ctx -> NpcSponsorManager.triggerWorldwideScenarios(ctx.getSource().getServer(),
                                                                StringArgumentType.getString(ctx, "difficulty"))))))
                                .then(Commands.literal("cooldown")
                                        .then(Commands.literal("scenario")
                                                .then(Commands.literal("reset")
                                                        .executes(ctx -> reply(ctx.getSource(), SCENARIO_COOLDOWN, NpcSponsorManager.resetScenarioCooldown(ctx.getSource().getServer()), " seconds.")))
                                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> reply(ctx.getSource(), SCENARIO_COOLDOWN, NpcSponsorManager.setScenarioCooldown(ctx.getSource().getServer(),
                                                                IntegerArgumentType.getInteger(ctx, "seconds")), " seconds."))))
                                        .then(Commands.literal("request")
                                                .then(Commands.literal("reset")
                                                        .executes(ctx -> reply(ctx.getSource(), REQUEST_COOLDOWN, NpcSponsorManager.resetRequestCooldown(ctx.getSource().getServer()), " seconds.")))
                                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> reply(ctx.getSource(), REQUEST_COOLDOWN, NpcSponsorManager.setRequestCooldown(ctx.getSource().getServer(),
                                                                IntegerArgumentType.getInteger(ctx, "seconds")), " seconds."))))))));
    }

    /**
     * Tells the admin the value an admin command read or set, and returns it.
     */
    private static int reply(CommandSourceStack source, String label, int value, String unit) {
        // Passing false keeps the reply from being broadcast to other operators. count uses an
        // empty unit and prints "Completed <type> Constellation scenarios: <n>", while the
        // cooldown commands add " seconds.".
        source.sendSuccess(() -> Component.literal(label + value + unit), false);
        // Returning the value makes it the command result, so execute store result can capture a
        // count or a cooldown.
        return value;
    }

    /**
     * Reached from both admin favor <player> <value> and admin favor set <player> <value>.
     * IntegerArgumentType.integer() leaves the value unbounded, negatives included, so any limit
     * is the manager's.
     */
    private static int setFavor(ServerPlayer target, int value) {
        NpcSponsorManager.setFavor(target, value, true);
        return 1;
    }
}
