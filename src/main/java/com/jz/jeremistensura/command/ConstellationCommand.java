/*
 * Registers the /jeremistensura command tree for player Constellations, Sponsor bestowals and
 * admin Probability. Persistent tags, grades and contract lookups come from RegressorCommand, and
 * Probability from ConstellationData. Each handler returns 1 on success, or 0 through refuse,
 * which messages the sponsor in red. The refusal checks are chained in a fixed order, so only the
 * first failing reason is shown and nothing is spent.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.registry.ModGameRules;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura constellation (become and manage a player Constellation), the Sponsor's
 * /jeremistensura incarnation branch (Unique bestowal, contract end, NPC bestowal) and
 * /jeremistensura admin probability.
 */
public final class ConstellationCommand {
    /** The Unique Skills a Sponsor bestowed onto NPC Incarnations, and those an NPC carries. */
    private static final String NPC_BESTOWALS = "JeremisNpcUniqueBestowals";

    private ConstellationCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // npcBestowal() is attached both under "constellation incarnation" and directly under
        // "incarnation", so the same subcommand works at two paths. Both admin levels require
        // permission 2.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("constellation")
                        .executes(ctx -> status(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("incarnation").then(npcBestowal())))
                .then(Commands.literal("incarnation")
                        .then(npcBestowal())
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("sponsor")
                                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                                .executes(ctx -> bestowUnique(ctx.getSource().getPlayerOrException(),
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        ResourceLocationArgument.getId(ctx, "skill")))))
                                .then(Commands.literal("contract")
                                        .then(Commands.literal("end")
                                                .executes(ctx -> endContract(ctx.getSource().getPlayerOrException(),
                                                        EntityArgument.getPlayer(ctx, "player")))))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("probability").requires(source -> source.hasPermission(2))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.literal("get")
                                                .executes(ctx -> showProbability(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                                        .executes(ctx -> {
                                                            // set takes any double of at least 0 and replaces
                                                            // the current Probability.
                                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                                            ConstellationData.setProbability(target, DoubleArgumentType.getDouble(ctx, "amount"));
                                                            return showProbability(ctx.getSource(), target);
                                                        })))
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("amount", IntegerArgumentType.integer())
                                                        .executes(ctx -> {
                                                            // add takes any integer, negatives included, and
                                                            // shifts the current Probability by it.
                                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                                            ConstellationData.addProbability(target, IntegerArgumentType.getInteger(ctx, "amount"));
                                                            return showProbability(ctx.getSource(), target);
                                                        })))))));
    }

    /**
     * "npc bestow_unique &lt;npc&gt; &lt;unique_id&gt;": a Narrative or Mythical player Constellation
     * bestows a Unique Skill it owns onto a living NPC Incarnation.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> npcBestowal() {
        return Commands.literal("npc")
                .then(Commands.literal("bestow_unique")
                        .then(Commands.argument("npc", EntityArgument.entity())
                                .then(Commands.argument("unique_id", ResourceLocationArgument.id())
                                        .executes(ctx -> bestowUniqueOnNpc(ctx.getSource().getPlayerOrException(),
                                                EntityArgument.getEntity(ctx, "npc"),
                                                ResourceLocationArgument.getId(ctx, "unique_id"))))));
    }

    private static int showProbability(CommandSourceStack source, ServerPlayer target) {
        // Shown rounded to the nearest whole number.
        double probability = ConstellationData.probability(target);
        source.sendSuccess(() -> Component.literal(target.getGameProfile().getName() + " has "
                + Math.round(probability) + " Probability."), true);
        return 1;
    }

    private static int status(ServerPlayer player) {
        // Grade 0 means not a Constellation; other grades index RegressorCommand.GRADES.
        int grade = RegressorCommand.constellationGrade(player);
        if (grade == 0) {
            player.sendSystemMessage(Component.literal("You are not a player Constellation. Take the Constellation awakening first.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        List<String> roster = new ArrayList<>();
        // Each stored incarnation UUID is shown by name if online, otherwise as the raw UUID
        // string.
        for (Tag id : RegressorCommand.persisted(player).getList(RegressorCommand.INCARNATIONS, Tag.TAG_STRING)) {
            ServerPlayer online = player.getServer().getPlayerList().getPlayer(UUID.fromString(id.getAsString()));
            roster.add(online == null ? id.getAsString() : online.getGameProfile().getName());
        }
        player.sendSystemMessage(Component.literal("Constellation " + player.getGameProfile().getName() + " • "
                + RegressorCommand.GRADES[grade] + " grade").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Max EP: " + Math.round(EnergyHelper.getMaxEP(player)) + " • Max MP: "
                + Math.round(EnergyHelper.getMaxMagicule(player)) + " • Probability: " + Math.round(ConstellationData.probability(player))));
        player.sendSystemMessage(Component.literal("Incarnations: " + (roster.isEmpty() ? "none" : String.join(", ", roster))));
        return 1;
    }

    /**
     * A Mythical Sponsor bestows a Unique Skill it owns onto its contracted Incarnation, for
     * 1,000,000 Max MP plus ten times the skill's MP cost and a tenth of its base Max EP.
     */
    private static int bestowUnique(ServerPlayer sponsor, ServerPlayer incarnation, ResourceLocation skill) {
        // Checked in order: the game rule, a grade of at least 3, a contract with this sponsor,
        // then uniqueRefusal.
        String refusal = !sponsor.getServer().getGameRules().getBoolean(ModGameRules.PLAYER_CONSTELLATION_UNIQUE_BESTOWAL)
                ? "Player Constellation Unique bestowal is disabled on this server."
                : RegressorCommand.constellationGrade(sponsor) < 3 ? "Only a Mythical-grade Sponsor can bestow a Unique Skill."
                : !RegressorCommand.permanentSponsorOf(incarnation).filter(sponsor.getUUID()::equals).isPresent()
                ? incarnation.getGameProfile().getName() + " is not your contracted Incarnation."
                : uniqueRefusal(sponsor, incarnation, skill);
        // A registry entry that is not a Skill adds nothing. An acquiring cost of 50,000 gives
        // 1,000,000 + 500,000 = 1,500,000 Max MP, which is checked only after every other refusal
        // has passed.
        double mpCost = 1_000_000.0D + (SkillAPI.getSkillRegistry().get(skill) instanceof Skill unique ? 10.0D * unique.getDefaultAcquiringMagiculeCost() : 0.0D);
        if (refusal == null && EnergyHelper.getMaxMagicule(sponsor) < mpCost) refusal = "This bestowal needs " + Math.round(mpCost) + " Max MP.";
        if (refusal != null) return refuse(sponsor, refusal);
        EnergyHelper.setMaxMagicule(sponsor, EnergyHelper.getMaxMagicule(sponsor) - mpCost);
        // Base max EP is scaled by 0.9, so 200,000 becomes 180,000.
        EnergyHelper.setBaseMaxEP(sponsor, EnergyHelper.getBaseMaxEP(sponsor) * 0.9D);
        RegressorCommand.bestow(incarnation, skill);
        sponsor.sendSystemMessage(Component.literal("You bestowed " + skill + " onto " + incarnation.getGameProfile().getName()
                + ", sacrificing " + Math.round(mpCost) + " Max MP and 10% of your base Max EP.").withStyle(ChatFormatting.LIGHT_PURPLE));
        incarnation.sendSystemMessage(Component.literal("Your Sponsor " + sponsor.getGameProfile().getName() + " bestowed " + skill + " upon you.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /** Ends the permanent contract: the Incarnation leaves the roster and loses what the contract bestowed. */
    private static int endContract(ServerPlayer sponsor, ServerPlayer incarnation) {
        if (!RegressorCommand.permanentSponsorOf(incarnation).filter(sponsor.getUUID()::equals).isPresent()) {
            return refuse(sponsor, incarnation.getGameProfile().getName() + " is not your contracted Incarnation.");
        }
        CompoundTag data = RegressorCommand.persisted(incarnation);
        ListTag bestowed = data.getList(RegressorCommand.BESTOWED, Tag.TAG_STRING);
        // Every bestowed id is forgotten first. bestowed.size() in the message still counts them,
        // because removing the key from the compound does not empty this ListTag.
        for (Tag id : bestowed) SkillAPI.getSkillsFrom(incarnation).forgetSkill(ResourceLocation.parse(id.getAsString()));
        data.remove(RegressorCommand.BESTOWED);
        data.remove(RegressorCommand.PERMANENT_SPONSOR);
        // Removed by string equality with the incarnation's UUID, directly from the sponsor's
        // stored list.
        RegressorCommand.persisted(sponsor).getList(RegressorCommand.INCARNATIONS, Tag.TAG_STRING).remove(StringTag.valueOf(incarnation.getUUID().toString()));
        sponsor.sendSystemMessage(Component.literal("Your contract with " + incarnation.getGameProfile().getName() + " ended; "
                + bestowed.size() + " bestowed abilities were revoked.").withStyle(ChatFormatting.YELLOW));
        incarnation.sendSystemMessage(Component.literal("Your contract with the Constellation " + sponsor.getGameProfile().getName()
                + " ended. The abilities it bestowed were revoked.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * A Narrative or Mythical Sponsor bestows a Unique Skill it owns onto a living NPC Incarnation for
     * 1,000,000 EP, 100,000 Probability and 2,000,000 MP; each skill onto one NPC, two per NPC.
     */
    private static int bestowUniqueOnNpc(ServerPlayer sponsor, Entity npc, ResourceLocation skill) {
        // getList gives a detached empty list when the key is absent, so both lists are put back
        // explicitly after they are changed.
        ListTag given = RegressorCommand.persisted(sponsor).getList(NPC_BESTOWALS, Tag.TAG_STRING);
        ListTag carried = npc.getPersistentData().getList(NPC_BESTOWALS, Tag.TAG_STRING);
        IExistence existence = TensuraStorages.getExistenceFrom(sponsor);
        // Players are refused first; the incarnation binding from the instanceof pattern is what
        // uniqueRefusal receives, and a grade of at least 2 is needed.
        String refusal = npc instanceof Player ? "This command cannot target a player."
                : !(npc instanceof NpcIncarnationEntity incarnation) || !incarnation.isAlive() ? "Target a living NPC Incarnation."
                : RegressorCommand.constellationGrade(sponsor) < 2 ? "Only a Narrative or Mythical Sponsor can bestow onto an NPC Incarnation."
                : uniqueRefusal(sponsor, incarnation, skill);
        // given is per sponsor, so each skill can go to only one NPC across all of that sponsor's
        // bestowals.
        if (refusal == null && given.contains(StringTag.valueOf(skill.toString()))) refusal = "You already bestowed " + skill + " onto an NPC Incarnation.";
        if (refusal == null && carried.size() >= 2) refusal = "That NPC Incarnation already carries two bestowed Unique Skills.";
        // Current EP and magicule are checked here, not their maxima, together with 100,000
        // Probability.
        if (refusal == null && (existence.getEP() < 1_000_000.0D || ConstellationData.probability(sponsor) < 100_000.0D
                || existence.getMagicule() < 2_000_000.0D)) refusal = "This bestowal costs 1,000,000 EP, 100,000 Probability and 2,000,000 MP.";
        if (refusal != null) return refuse(sponsor, refusal);
        // The EP and magicule are subtracted from the current values and marked dirty; Probability
        // is taken through addProbability with a negative amount.
        existence.setEP(existence.getEP() - 1_000_000.0D);
        existence.setMagicule(existence.getMagicule() - 2_000_000.0D);
        existence.markDirty();
        ConstellationData.addProbability(sponsor, -100_000.0D);
        // The cast holds because the refusal chain already required a living NpcIncarnationEntity.
        SkillAPI.getSkillsFrom((LivingEntity) npc).learnSkill(SkillAPI.getSkillRegistry().get(skill).createDefaultInstance(),
                Component.literal("Sponsor bestowal"));
        given.add(StringTag.valueOf(skill.toString()));
        RegressorCommand.persisted(sponsor).put(NPC_BESTOWALS, given);
        carried.add(StringTag.valueOf(skill.toString()));
        npc.getPersistentData().put(NPC_BESTOWALS, carried);
        sponsor.sendSystemMessage(Component.literal("You bestowed " + skill + " onto " + npc.getName().getString() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /** Why the Unique Skill can't go to the target, or null: it must be a Unique Skill the sponsor owns and the target lacks. */
    private static String uniqueRefusal(ServerPlayer sponsor, LivingEntity target, ResourceLocation skill) {
        // A null registry result also fails the instanceof, so unknown ids get this refusal too.
        if (!(SkillAPI.getSkillRegistry().get(skill) instanceof Skill unique) || unique.getType() != Skill.SkillType.UNIQUE) {
            return skill + " is not a Unique Skill.";
        }
        // The sponsor keeps the skill; only ownership is checked.
        if (SkillAPI.getSkillsFrom(sponsor).getSkill(skill).isEmpty()) return "You do not own " + skill + ".";
        if (SkillAPI.getSkillsFrom(target).getSkill(skill).isPresent()) return target.getName().getString() + " already has " + skill + ".";
        return null;
    }

    private static int refuse(ServerPlayer sponsor, String refusal) {
        sponsor.sendSystemMessage(Component.literal(refusal).withStyle(ChatFormatting.RED));
        return 0;
    }
}
