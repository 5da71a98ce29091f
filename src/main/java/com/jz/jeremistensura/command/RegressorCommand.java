package com.jz.jeremistensura.command;

import com.jz.jeremistensura.skill.RegressorSkill;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura regression (Regression, archives and worldline controls) and
 * /jeremistensura contract (permanent player-Constellation contracts, e.g.
 * {@code contract self jeremistensura:regressor}). It also answers who holds a permanent
 * player Sponsor and a player Constellation's grade.
 */
public final class RegressorCommand {
    private RegressorCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("regression")
                        .then(Commands.literal("archive")
                                .executes(ctx -> {
                                    RegressorSkill.openInitialArchive(ctx.getSource().getPlayerOrException());
                                    return 1;
                                }))
                        .then(Commands.literal("worldlines")
                                .executes(ctx -> {
                                    RegressorSkill.openWorldlineArchive(ctx.getSource().getPlayerOrException());
                                    return 1;
                                }))
                        .then(Commands.literal("transmission")
                                .executes(ctx -> {
                                    RegressorSkill.openTransmissionMenu(ctx.getSource().getPlayerOrException());
                                    return 1;
                                })))
                .then(Commands.literal("contract")
                        .then(Commands.literal("accept")
                                .executes(ctx -> acceptContract(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("self")
                                .then(Commands.argument("skill", ResourceLocationArgument.id())
                                        .executes(ctx -> offerContract(ctx.getSource().getPlayerOrException(),
                                                ctx.getSource().getPlayerOrException(),
                                                ResourceLocationArgument.getId(ctx, "skill")))))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("skill", ResourceLocationArgument.id())
                                        .executes(ctx -> offerContract(ctx.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(ctx, "player"),
                                                ResourceLocationArgument.getId(ctx, "skill")))))));
    }

    /**
     * A player Sponsor offers a permanent contract bestowing {@code skill}; the recipient accepts
     * within 60 seconds.
     */
    private static int offerContract(ServerPlayer sponsor, ServerPlayer recipient, ResourceLocation skill) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int acceptContract(ServerPlayer recipient) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The NPC Oldest Dream Regressor offer, forced by an administrator.
     */
    public static int forceNpcRegressorOffer(ServerPlayer target) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasPermanentSponsorRecord(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Optional<UUID> permanentSponsorOf(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Grade of a player Constellation; 3 or more may sponsor eligible skills.
     */
    public static int constellationGrade(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
