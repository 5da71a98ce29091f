/*
 * Registers the regression and contract branches under the jeremistensura root and keeps permanent
 * player-Constellation contracts in each player's PlayerPersisted compound. A contract runs in two
 * steps. offerContract validates through contractRefusal and stores a timed offer on the
 * recipient. acceptContract then uses up that offer, validates again, charges the sponsor EP, and
 * writes the sponsor link, the sponsor's roster entry and the bestowed record. The grade from
 * constellationGrade decides who may sponsor and, compared with requiredGrade, which abilities
 * they may give; contractCost prices those abilities.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura regression (Regression, archives and worldline controls) and
 * /jeremistensura contract (permanent player-Constellation contracts, e.g.
 * {@code contract self jeremistensura:regressor}). It also answers who holds a permanent
 * player Sponsor and a player Constellation's grade.
 */
public final class RegressorCommand {
    /**
     * Holds the sponsor's UUID on the Incarnation; its presence alone counts as having a permanent
     * Sponsor.
     */
    static final String PERMANENT_SPONSOR = "JeremisPermanentSponsor";
    /**
     * The pending offer compound on the recipient, with Sponsor, Skill and Expires entries; a
     * newer offer replaces it.
     */
    private static final String CONTRACT_OFFER = "JeremisPlayerContractOffer";
    /** The abilities bestowed through the permanent contract, which its end revokes. */
    static final String BESTOWED = "JeremisPermanentSponsorBestowed";
    /** A player Constellation's roster of contracted Incarnations. */
    static final String INCARNATIONS = "JeremisConstellationIncarnations";
    /**
     * Indexed by the grade from constellationGrade, 1 to 3. Index 0 is never printed, because
     * grade 0 is refused before this array is used.
     */
    static final String[] GRADES = {"", "Historical", "Narrative", "Mythical"};
    /**
     * 1200 ticks is 60 seconds at the normal 20 ticks per second, measured on the overworld game
     * clock.
     */
    private static final long OFFER_TICKS = 1200L;
    /**
     * Inclusive max-EP thresholds for the Narrative and Mythical grades.
     */
    private static final double NARRATIVE_EP = 50_000_000.0D;
    private static final double MYTHICAL_EP = 125_000_000.0D;

    private RegressorCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The regression literals only open the RegressorSkill screens and always return 1.
        // contract accept takes no arguments because the offer is read from the executing player's
        // own data, and self passes the executing player as both sponsor and recipient.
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
        // All rule checks happen before anything is stored, so a refused offer leaves the
        // recipient's data untouched.
        String refusal = contractRefusal(sponsor, recipient, skill);
        if (refusal != null) {
            sponsor.sendSystemMessage(Component.literal(refusal).withStyle(ChatFormatting.RED));
            return 0;
        }
        CompoundTag offer = new CompoundTag();
        offer.putUUID("Sponsor", sponsor.getUUID());
        offer.putString("Skill", skill.toString());
        // Expiry is an absolute overworld game time, so it does not depend on either player's
        // dimension.
        offer.putLong("Expires", sponsor.getServer().overworld().getGameTime() + OFFER_TICKS);
        // put replaces any earlier pending offer, so only the latest offer can be accepted.
        persisted(recipient).put(CONTRACT_OFFER, offer);
        recipient.sendSystemMessage(Component.literal("The Constellation " + sponsor.getGameProfile().getName()
                + " offers you a permanent contract with a hidden ability. Accept with /jeremistensura contract accept within 60 seconds.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // The quoted cost is computed now; acceptContract computes it again with the same
        // contractCost rule when the contract is accepted.
        sponsor.sendSystemMessage(Component.literal("You offered " + recipient.getGameProfile().getName() + " a permanent contract for "
                + skill + " (" + Math.round(contractCost(SkillAPI.getSkillRegistry().get(skill))) + " EP on acceptance).").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * The sponsor pays the EP cost, becomes the recipient's permanent Sponsor and bestows the
     * offered ability, while the offer is fresh and both still meet the contract rules.
     */
    private static int acceptContract(ServerPlayer recipient) {
        // The offer is removed before any check, so every acceptance attempt uses it up, whether
        // it succeeds or not; the local reference still holds its values. A missing offer reads as
        // an empty compound with no Sponsor UUID.
        CompoundTag offer = persisted(recipient).getCompound(CONTRACT_OFFER);
        persisted(recipient).remove(CONTRACT_OFFER);
        // The sponsor must be online on this server; an offline sponsor resolves to null.
        ServerPlayer sponsor = offer.hasUUID("Sponsor") ? recipient.getServer().getPlayerList().getPlayer(offer.getUUID("Sponsor")) : null;
        ResourceLocation skill = ResourceLocation.tryParse(offer.getString("Skill"));
        double cost = contractCost(SkillAPI.getSkillRegistry().get(skill));
        // The first failing condition wins: a missing or expired offer, then an offline sponsor,
        // then the offer-time rules. Those rules run again because ownership, grade or the
        // recipient's Sponsor may have changed during the minute.
        String refusal = !offer.hasUUID("Sponsor") || offer.getLong("Expires") < recipient.getServer().overworld().getGameTime()
                ? "You have no contract offer, or it expired." : sponsor == null ? "The offering Constellation is not online."
                : contractRefusal(sponsor, recipient, skill);
        IExistence existence = sponsor == null ? null : TensuraStorages.getExistenceFrom(sponsor);
        // When sponsor is null the refusal is already set, so the short-circuit keeps the null
        // existence from being read. The EP check comes last because it needs a sponsor that
        // passed every other rule.
        if (refusal == null && existence.getEP() < cost) refusal = sponsor.getGameProfile().getName() + " lacks the " + Math.round(cost) + " EP this contract costs.";
        if (refusal != null) {
            recipient.sendSystemMessage(Component.literal(refusal).withStyle(ChatFormatting.RED));
            return 0;
        }
        // EP is paid first. Then the Incarnation's Sponsor link, the sponsor's roster and the
        // bestowed record are written, in that order.
        existence.setEP(existence.getEP() - cost);
        existence.markDirty();
        persisted(recipient).putUUID(PERMANENT_SPONSOR, sponsor.getUUID());
        // getList returns a fresh list when the key is absent, so the list is put back after
        // adding to make sure it is stored.
        ListTag roster = persisted(sponsor).getList(INCARNATIONS, Tag.TAG_STRING);
        roster.add(StringTag.valueOf(recipient.getUUID().toString()));
        persisted(sponsor).put(INCARNATIONS, roster);
        bestow(recipient, skill);
        recipient.sendSystemMessage(Component.literal("Your permanent contract with the Constellation " + sponsor.getGameProfile().getName()
                + " has been established. It bestowed " + skill + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        sponsor.sendSystemMessage(Component.literal(recipient.getGameProfile().getName() + " accepted your contract. You paid "
                + Math.round(cost) + " EP.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Why the contract can't be made, or null: the sponsor must be a player Constellation of a grade
     * that may bestow the ability and own it; the recipient must have no Sponsor and lack it.
     */
    private static String contractRefusal(ServerPlayer sponsor, ServerPlayer recipient, ResourceLocation id) {
        // A null id gives a null skill, which is reported as unknown after the grade check.
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        int grade = constellationGrade(sponsor);
        // The grade test runs first, so a player who is not a Constellation gets this refusal
        // whatever the ability id.
        if (grade == 0) return "Only an awakened player Constellation can offer a contract.";
        if (skill == null) return "Unknown ability " + id + ".";
        if (SkillAPI.getSkillsFrom(sponsor).getSkill(id).isEmpty()) return "You do not own " + id + ".";
        if (SkillAPI.getSkillsFrom(recipient).getSkill(id).isPresent()) return recipient.getGameProfile().getName() + " already has " + id + ".";
        // Both a stored permanent contract and an NPC Sponsor block a new contract.
        if (hasPermanentSponsorRecord(recipient) || NpcSponsorManager.sponsor(recipient).isPresent()) return recipient.getGameProfile().getName() + " already has a Sponsor.";
        // requiredGrade returns 4 for anything outside the three tiers, which is above the highest
        // grade 3, so such abilities are always refused here. For example, an Extra Skill needs 2
        // and is refused to a Historical, grade 1, sponsor.
        if (requiredGrade(skill) > grade) return "A " + GRADES[grade] + " Constellation cannot bestow " + id + ".";
        return null;
    }

    /**
     * Historical bestows Common Skills and Magics, Narrative adds Extra Skills and Resistances,
     * Mythical adds Intrinsic Skills and Nullifications; nothing else is bestowed by contract.
     */
    private static int requiredGrade(ManasSkill skill) {
        // Resistances need grade 2 and every other resist type needs 3.
        if (skill instanceof ResistSkill resist) return resist.getResistType() == ResistSkill.ResistType.RESISTANCE ? 2 : 3;
        if (skill instanceof Magic) return 1;
        // A skill that is neither a ResistSkill, a Magic nor a Skill falls to 4, which no grade
        // reaches.
        if (!(skill instanceof Skill tensura)) return 4;
        return switch (tensura.getType()) {
            case COMMON -> 1;
            case EXTRA -> 2;
            case INTRINSIC -> 3;
            default -> 4;
        };
    }

    /** An initial gift costs five times the ability's MP obtainment cost in EP; Resistances and Nullifications have fixed costs. */
    private static double contractCost(ManasSkill skill) {
        // Resistances cost 500,000 EP and other resist types 1,200,000 EP. A Skill with a default
        // acquiring cost of 10,000 costs 50,000. Anything else, a null skill included, costs 0.
        if (skill instanceof ResistSkill resist) return resist.getResistType() == ResistSkill.ResistType.RESISTANCE ? 500_000.0D : 1_200_000.0D;
        return skill instanceof Skill tensura ? 5.0D * tensura.getDefaultAcquiringMagiculeCost() : 0.0D;
    }

    /** Grants the ability through the contract and records it, so that the contract's end revokes it. */
    static void bestow(ServerPlayer incarnation, ResourceLocation id) {
        SponsorAbilityGrantHelper.grantPermanent(incarnation, id);
        // Each bestowal appends the id, so the record lists every ability granted through
        // contracts in the order granted. The list is put back because getList may return a list
        // that isn't stored.
        ListTag bestowed = persisted(incarnation).getList(BESTOWED, Tag.TAG_STRING);
        bestowed.add(StringTag.valueOf(id.toString()));
        persisted(incarnation).put(BESTOWED, bestowed);
    }

    static CompoundTag persisted(ServerPlayer player) {
        // Creates PlayerPersisted on first use, so writes through the returned compound are kept.
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) root.put("PlayerPersisted", new CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    /**
     * The NPC Oldest Dream Regressor offer, forced by an administrator.
     */
    public static int forceNpcRegressorOffer(ServerPlayer target) {
        // Existing Regressors are refused before any flag is set.
        if (SkillAPI.getSkillsFrom(target).getSkill(ModSkills.REGRESSOR.get()).isPresent()) {
            target.sendSystemMessage(Component.literal("You are already a Regressor.").withStyle(ChatFormatting.RED));
            return 0;
        }
        CompoundTag root = target.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) root.put("PlayerPersisted", new CompoundTag());
        // The OFFER flag is stored before the menu opens, and the menu's single entry carries the
        // action id open_initial.
        root.getCompound("PlayerPersisted").putBoolean(RegressorSkill.OFFER, true);
        TensuraListMenu.open(target, TensuraListMenu.Kind.REGRESSOR, "THE OLDEST DREAM",
                "The Oldest Dream offers you Regressor, a permanent worldline skill.",
                List.of(new TensuraListMenu.Entry("Accept", "Become a Regressor and open the initial archive", "open_initial")));
        return 1;
    }

    /**
     * Whether a permanent player-Constellation contract is stored for this Incarnation.
     */
    public static boolean hasPermanentSponsorRecord(ServerPlayer player) {
        return permanentSponsorOf(player).isPresent();
    }

    /**
     * The player Sponsor of the stored permanent contract, kept in PlayerPersisted under
     * PERMANENT_SPONSOR.
     */
    public static Optional<UUID> permanentSponsorOf(ServerPlayer player) {
        // Reads without creating PlayerPersisted, so this query never adds that compound to the
        // player.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        return persisted.hasUUID(PERMANENT_SPONSOR) ? Optional.of(persisted.getUUID(PERMANENT_SPONSOR)) : Optional.empty();
    }

    /**
     * Grade of a player Constellation; 3 or more may sponsor eligible skills.
     */
    public static int constellationGrade(ServerPlayer player) {
        // Players who are not awakened are grade 0 whatever their EP. Otherwise max EP picks the
        // grade: 60,000,000 gives 2 (Narrative), and exactly 125,000,000 gives 3.
        if (!CosmicAwakeningManager.isAwakened(player)) return 0;
        double maxEp = EnergyHelper.getMaxEP(player);
        return maxEp >= MYTHICAL_EP ? 3 : maxEp >= NARRATIVE_EP ? 2 : 1;
    }
}
