package com.jz.jeremistensura.command;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.RegressorSkill;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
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
    private static final String PERMANENT_SPONSOR = "JeremisPermanentSponsor";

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
        if (SkillAPI.getSkillsFrom(target).getSkill(ModSkills.REGRESSOR.get()).isPresent()) {
            target.sendSystemMessage(Component.literal("You are already a Regressor.").withStyle(ChatFormatting.RED));
            return 0;
        }
        CompoundTag root = target.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) root.put("PlayerPersisted", new CompoundTag());
        root.getCompound("PlayerPersisted").putBoolean(RegressorSkill.OFFER, true);
        TensuraListMenu.open(target, TensuraListMenu.Kind.REGRESSOR, "THE OLDEST DREAM",
                "The Oldest Dream offers you Regressor, a permanent worldline skill.",
                List.of(new TensuraListMenu.Entry("Accept", "Become a Regressor and open the initial archive", "open_initial")));
        return 1;
    }

    public static boolean hasPermanentSponsorRecord(ServerPlayer player) {
        return permanentSponsorOf(player).isPresent();
    }

    /**
     * The player Sponsor of an accepted permanent contract, kept under PlayerPersisted.
     */
    public static Optional<UUID> permanentSponsorOf(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        return persisted.hasUUID(PERMANENT_SPONSOR) ? Optional.of(persisted.getUUID(PERMANENT_SPONSOR)) : Optional.empty();
    }

    /**
     * Grade of a player Constellation; 3 or more may sponsor eligible skills.
     */
    public static int constellationGrade(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
