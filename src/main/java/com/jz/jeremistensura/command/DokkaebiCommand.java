/*
 * Handles the dokkaebi branch of /jeremistensura: a Dokkaebi player hosts a scenario for
 * themselves or for selected players, up to the grade its stage allows, and can view its hosting
 * record. DokkaebiRace.currentStage gives the stage, and its ordinal indexes AUTHORITY, NEXT_EP
 * and NEXT_HOSTED, so those tables must follow Stage's declaration order. host checks the race,
 * the grade name, the stage authority and the custom-preset rule in that order, and only then
 * calls ScenarioManager.startHosted once per player. hosted reads the success and failure counts
 * from ConstellationData's progress tag. Every refusal goes through fail, so it reaches the
 * Dokkaebi in red and yields result 0.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.mojang.brigadier.arguments.StringArgumentType;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura dokkaebi: Dokkaebi-hosted scenarios ("scenario start &lt;grade&gt; [selection]",
 * "scenario invite &lt;players&gt; &lt;grade&gt; [selection]") and "hosted", the hosted scenario
 * counts and next evolution progress.
 */
public final class DokkaebiCommand {
    /** The highest grade each stage hosts, Egg to King; an Egg hosts none. */
    private static final Scenario.Difficulty[] AUTHORITY = {null, Scenario.Difficulty.D, Scenario.Difficulty.C,
            Scenario.Difficulty.B, Scenario.Difficulty.A, Scenario.Difficulty.NARRATIVE, Scenario.Difficulty.MYTHICAL};
    /** The EP and successful hosted scenarios each stage needs for the next, Egg to Great. */
    private static final long[] NEXT_EP = {1_000L, 25_000L, 150_000L, 500_000L, 1_000_000L, 10_000_000L};
    /**
     * hosted indexes NEXT_EP and NEXT_HOSTED only for stages other than KING, so these tables hold
     * one entry fewer than AUTHORITY. The zeros mean the first two stages need only EP; for
     * example, the stage with ordinal 2 needs 150,000 max EP and 20 successful hosted scenarios.
     */
    private static final int[] NEXT_HOSTED = {0, 0, 20, 30, 50, 75};

    private DokkaebiCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // No permission requirement is attached here, because host and hosted decide access by
        // race and stage, and getPlayerOrException makes a non-player source fail. Leaving out
        // selection passes "random". start hosts only for the executing player, while invite hosts
        // for every selected player.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("dokkaebi")
                        .then(Commands.literal("hosted")
                                .executes(ctx -> hosted(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("scenario")
                                .then(Commands.literal("start")
                                        .then(Commands.argument("grade", StringArgumentType.word())
                                                .executes(ctx -> host(ctx.getSource().getPlayerOrException(),
                                                        List.of(ctx.getSource().getPlayerOrException()),
                                                        StringArgumentType.getString(ctx, "grade"), "random"))
                                                .then(Commands.argument("selection", StringArgumentType.word())
                                                        .executes(ctx -> host(ctx.getSource().getPlayerOrException(),
                                                                List.of(ctx.getSource().getPlayerOrException()),
                                                                StringArgumentType.getString(ctx, "grade"),
                                                                StringArgumentType.getString(ctx, "selection"))))))
                                .then(Commands.literal("invite")
                                        .then(Commands.argument("players", EntityArgument.players())
                                                .then(Commands.argument("grade", StringArgumentType.word())
                                                        .executes(ctx -> host(ctx.getSource().getPlayerOrException(),
                                                                EntityArgument.getPlayers(ctx, "players"),
                                                                StringArgumentType.getString(ctx, "grade"), "random"))
                                                        .then(Commands.argument("selection", StringArgumentType.word())
                                                                .executes(ctx -> host(ctx.getSource().getPlayerOrException(),
                                                                        EntityArgument.getPlayers(ctx, "players"),
                                                                        StringArgumentType.getString(ctx, "grade"),
                                                                        StringArgumentType.getString(ctx, "selection"))))))))));
    }

    /**
     * Hosts the scenario for each player: the Dokkaebi's own run starts, others get an offer.
     * Each stage hosts up to its grade; custom presets need dokkaebiUseCustom.
     */
    private static int host(ServerPlayer dokkaebi, Collection<ServerPlayer> players, String grade, String selection) {
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(dokkaebi);
        if (stage == null) return fail(dokkaebi, "Only a Dokkaebi can host scenarios.");
        // The grade word is matched against Difficulty names ignoring case, so "narrative" finds
        // NARRATIVE; startHosted later receives the raw word, not the enum.
        Scenario.Difficulty difficulty = Arrays.stream(Scenario.Difficulty.values())
                .filter(value -> value.name().equalsIgnoreCase(grade)).findFirst().orElse(null);
        if (difficulty == null) return fail(dokkaebi, "Unknown grade: " + grade + ".");
        Scenario.Difficulty authority = AUTHORITY[stage.ordinal()];
        if (authority == null) return fail(dokkaebi, "A Dokkaebi Egg can't host scenarios.");
        // The comparison uses Difficulty's declaration order, so grades must be declared from
        // lowest to highest, as AUTHORITY lists them. A stage limited to C is refused any grade
        // declared after C.
        if (difficulty.ordinal() > authority.ordinal()) return fail(dokkaebi, "Your stage can host up to " + authority + "-grade scenarios.");
        // Only a selection that HostingConfig resolves to a saved custom preset needs the
        // dokkaebiUseCustom rule to be true.
        if (HostingConfig.customScenario(selection).isPresent() && !dokkaebi.server.getGameRules().getBoolean(ModGameRules.DOKKAEBI_USE_CUSTOM)) {
            return fail(dokkaebi, "Custom saved presets are blocked for Dokkaebis unless /gamerule dokkaebiUseCustom true.");
        }
        int hosted = 0;
        // hosted sums startHosted's results, so a player who couldn't be hosted adds nothing. This
        // count becomes the command result, for example 3 when all three invited players were
        // hosted.
        for (ServerPlayer player : players) hosted += ScenarioManager.startHosted(dokkaebi, player, grade, selection);
        if (hosted == 0) return fail(dokkaebi, "No scenario could be hosted: check the selection and whether the players already have it.");
        dokkaebi.sendSystemMessage(Component.literal("Hosted a " + difficulty + "-grade scenario for " + hosted + " player(s).")
                .withStyle(ChatFormatting.AQUA));
        return hosted;
    }

    private static int hosted(ServerPlayer dokkaebi) {
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(dokkaebi);
        if (stage == null) return fail(dokkaebi, "Only a Dokkaebi keeps a hosted scenario record.");
        // CompoundTag.getInt gives 0 for a missing key, so a Dokkaebi with no record yet reads 0
        // successful and 0 failed.
        CompoundTag progress = ConstellationData.dokkaebiProgress(dokkaebi);
        dokkaebi.sendSystemMessage(Component.literal("Hosted scenarios: " + progress.getInt("Hosted") + " successful, "
                + progress.getInt("Failed") + " failed.").withStyle(ChatFormatting.GOLD));
        if (stage == DokkaebiRace.Stage.KING) {
            dokkaebi.sendSystemMessage(Component.literal("Dokkaebi King is the final stage.").withStyle(ChatFormatting.AQUA));
        } else {
            // Shows the next stage's name, the rounded max EP against NEXT_EP and the success
            // count against NEXT_HOSTED, with both tables read at the current ordinal; at ordinal
            // 1 this reads "EP x / 25000, hosted y / 0".
            int next = stage.ordinal() + 1;
            dokkaebi.sendSystemMessage(Component.literal("Next evolution (" + DokkaebiRace.Stage.values()[next] + "): EP "
                    + Math.round(EnergyHelper.getMaxEP(dokkaebi)) + " / " + NEXT_EP[stage.ordinal()] + ", hosted "
                    + progress.getInt("Hosted") + " / " + NEXT_HOSTED[stage.ordinal()] + ".").withStyle(ChatFormatting.AQUA));
        }
        return 1;
    }

    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
