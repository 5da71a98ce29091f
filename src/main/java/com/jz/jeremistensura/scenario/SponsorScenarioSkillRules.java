/*
 * Decides whether a skill id may be granted as a sponsor's scenario reward. Every allow check ends
 * in isEligibleSkill, which accepts only registered "tensura" skills that are neither UNIQUE nor
 * ULTIMATE. The NPC checks also require the Myth grade. The player checks require either a live
 * constellation grade of at least 3 or a saved grade text containing "mythical". The "Issued" and
 * "Saved" variants judge stored grade text instead of, or as well as, the sponsor's current state.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.npc.NpcConstellation;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Shared rules for which skills sponsors may hand out as scenario rewards. */
public final class SponsorScenarioSkillRules {
    private SponsorScenarioSkillRules() {
    }

    /**
     * Rejects null, any namespace other than "tensura", and any registry result that is not a
     * Skill, including a missing entry, since instanceof is false for null.
     */
    public static boolean isEligibleSkill(ResourceLocation id) {
        if (id == null || !"tensura".equals(id.getNamespace())) return false;
        ManasSkill ability = SkillAPI.getSkillRegistry().get(id);
        if (!(ability instanceof Skill skill)) return false;
        return skill.getType() != Skill.SkillType.UNIQUE
                && skill.getType() != Skill.SkillType.ULTIMATE;
    }

    /** Only Myth NPCs may reward skills, and only eligible (non-unique, non-ultimate) ones. */
    public static boolean npcAllows(NpcConstellation npc, ResourceLocation id) {
        return npc != null && npc.grade() == NpcConstellation.Grade.MYTH && isEligibleSkill(id);
    }

    /**
     * The grade recorded at issue must be exactly "MYTH", case-sensitive, and the NPC must still
     * be Myth now. An NPC demoted after issuing therefore cannot pay out.
     */
    public static boolean npcAllowsIssued(String gradeAtIssue, NpcConstellation current, ResourceLocation id) {
        return "MYTH".equals(gradeAtIssue) && npcAllows(current, id);
    }

    /** Eligible skills a Myth NPC can offer that the recipient does not have yet, sorted by id. */
    public static List<ResourceLocation> npcRewardPool(ServerPlayer recipient, NpcConstellation npc) {
        // A missing recipient, a missing NPC or a non-Myth NPC yields an empty immutable list.
        if (recipient == null || npc == null || npc.grade() != NpcConstellation.Grade.MYTH) return List.of();
        // Scans every registered id. Sorting by the full string gives a stable order, e.g.
        // "tensura:a" before "tensura:b".
        return SkillAPI.getSkillRegistry().getIds().stream()
                .filter(SponsorScenarioSkillRules::isEligibleSkill)
                .filter(id -> SkillAPI.getSkillsFrom(recipient).getSkill(id).isEmpty())
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
    }

    /** Players of constellation grade 3 or higher may sponsor eligible skills. */
    public static boolean playerAllows(ServerPlayer sponsor, ResourceLocation id) {
        return sponsor != null && RegressorCommand.constellationGrade(sponsor) >= 3 && isEligibleSkill(id);
    }

    /**
     * Uses a stored grade text instead of the live grade. It is trimmed and lower-cased, then
     * matched by substring, so " Mythical Grade " passes.
     */
    public static boolean playerAllowsSaved(String gradeSnapshot, ResourceLocation id) {
        if (gradeSnapshot == null) return false;
        String grade = gradeSnapshot.trim().toLowerCase(Locale.ROOT);
        return grade.contains("mythical") && isEligibleSkill(id);
    }

    /**
     * Only these three reward types count as skill rewards; every other type returns false.
     */
    public static boolean isSkillReward(Scenario.RewardType reward) {
        return reward == Scenario.RewardType.PERMANENT_ABILITY
                || reward == Scenario.RewardType.TEMP_ABILITY
                || reward == Scenario.RewardType.TEMP_RESISTANCE;
    }
}
