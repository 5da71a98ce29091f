/*
 * Runs the Kyrgios Energy Training scenario, which an admin starts. startAdmin spawns the Kyrgios
 * preset near a player and marks that one NPC with the player's UUID in its persistent data.
 * onDamage reads that mark to judge every hit to or from him: hits from anyone else are zeroed,
 * the student's passing hit rewards Electrification, and his would-be killing blow on the student
 * is cut short. Both outcomes discard the NPC, and NPCs without the mark are left alone.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryRegistry;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Kyrgios Energy Training, the admin-started scenario that can teach Electrification. Kyrgios
 * Rodgraim fights only his student: bringing him down to 1,000 HP teaches Electrification, and a
 * blow of his that would kill the student stops at one HP and completes the Story "Beaten by a
 * dwarf". Either way he leaves.
 */
public final class ElectrificationTrainingManager {
    /**
     * Persistent-data key on the spawned NPC that holds the student's UUID; it is what marks an
     * NPC as Kyrgios in training.
     */
    private static final String STUDENT = "JeremisKyrgiosStudent";
    /**
     * Health Kyrgios must be brought down to; the student passes with the hit that would take him
     * to this value or lower.
     */
    private static final float PASSING_HEALTH = 1000.0F;

    private ElectrificationTrainingManager() {
    }

    /**
     * Returns 1 on success and 0 on failure, as a command result; it fails when scenarios are not
     * enabled for the target, when the preset id is unknown, or when the spawn yields null.
     */
    public static int startAdmin(CommandSourceStack source, ServerPlayer target) {
        String name = target.getGameProfile().getName();
        // Spawns three blocks along +x from the target's block position, at grade B and with
        // personal scenario scope.
        NpcIncarnationEntity kyrgios = !ScenarioRules.requireEnabled(target) ? null : NpcIncarnationData.CustomPreset.byId("kyrgios_rodgraim")
                .map(preset -> NpcIncarnationManager.spawnPreset(target.serverLevel(), target.blockPosition().offset(3, 0, 0), preset,
                        WorldScenarioManager.Grade.B, NpcIncarnationData.ScenarioScope.PERSONAL, null)).orElse(null);
        if (kyrgios == null) {
            source.sendFailure(Component.literal("Kyrgios Energy Training could not start for " + name + "."));
            return 0;
        }
        // The student mark is what onDamage tests, so without it this NPC would take and deal
        // damage normally.
        kyrgios.getPersistentData().putUUID(STUDENT, target.getUUID());
        kyrgios.setTarget(target);
        target.sendSystemMessage(Component.literal("[Kyrgios Energy Training] Kyrgios Rodgraim challenges you. Bring him down to "
                + (int) PASSING_HEALTH + " HP to earn Electrification.").withStyle(ChatFormatting.GOLD));
        source.sendSuccess(() -> Component.literal("Started Kyrgios Energy Training for " + name + "."), true);
        return 1;
    }

    /** Damage between Kyrgios and anyone: only his student can hurt him, and he never kills the student. */
    public static void onDamage(LivingDamageEvent.Pre event) {
        Entity attacker = event.getSource().getEntity();
        if (event.getEntity() instanceof NpcIncarnationEntity kyrgios && kyrgios.getPersistentData().hasUUID(STUDENT)) {
            // Zeroes any hit not dealt by the student player, including hits with no attacking
            // entity and hits from other players or mobs.
            if (!(attacker instanceof ServerPlayer student) || !student.getUUID().equals(kyrgios.getPersistentData().getUUID(STUDENT))) {
                event.setNewDamage(0.0F);
            } else if (kyrgios.getHealth() - event.getNewDamage() <= PASSING_HEALTH) {
                event.setNewDamage(0.0F);
                kyrgios.discard();
                // The reward is a default instance of Electrification.
                SkillAPI.getSkillsFrom(student).learnSkill(ExtraSkills.ELECTRIFICATION.get().createDefaultInstance(),
                        Component.literal("Kyrgios Energy Training"));
                student.sendSystemMessage(Component.literal("You passed Kyrgios Energy Training and learned Electrification.")
                        .withStyle(ChatFormatting.GREEN));
            }
        } else if (event.getEntity() instanceof ServerPlayer student && attacker instanceof NpcIncarnationEntity kyrgios
                && kyrgios.getPersistentData().hasUUID(STUDENT) && student.getUUID().equals(kyrgios.getPersistentData().getUUID(STUDENT))
                && event.getNewDamage() >= student.getHealth()) {
            // Lowers the blow to leave exactly one HP, e.g. 20 damage at 8 health becomes 7; it
            // applies only when the damage is at least the student's current health.
            event.setNewDamage(student.getHealth() - 1.0F);
            kyrgios.discard();
            student.sendSystemMessage(Component.literal("Kyrgios stops his blow at one HP and leaves.").withStyle(ChatFormatting.RED));
            // The Story is completed only if that id is registered; otherwise he still leaves.
            StoryRegistry.get(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "beaten_by_a_dwarf"))
                    .ifPresent(story -> StoryManager.complete(student, story));
        }
    }
}
