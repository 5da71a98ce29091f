/*
 * Loads the feature switch file, whose system and scenario-type switches default to true, and
 * answers feature checks from it. initSkillGuards hooks ManasCore skill events so that a disabled
 * skill of this mod is blocked at unlock, activation, toggle and pre-tick. Each guard calls
 * skillEnabled, which reads the current config, so a reload takes effect without registering the
 * guards again.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Feature switches in config/jeremistensura/features.toml. A skill of this mod is switched off by
 * {@code skills.<path> = false}; a skill without an entry stays enabled.
 */
public final class FeatureConfig {
    private static final String FILE = "jeremistensura/features.toml";
    private static CommentedFileConfig config;

    private FeatureConfig() {
    }

    public static void load() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("systems.npc_sponsors", true);
        defaults.put("systems.custom_skills", true);
        defaults.put("scenario_types.personal", true);
        defaults.put("scenario_types.world", true);
        defaults.put("scenario_types.proof_of_value", true);
        config = TomlFiles.load(FILE, defaults);
    }

    public static void reload() {
        load();
    }

    /**
     * A disabled skill can't be newly learned, activated, toggled or ticked.
     */
    public static void initSkillGuards() {
        // interruptFalse stops the event with a false result, while pass lets other listeners and
        // the default handling go on.
        SkillEvents.UNLOCK_SKILL.register((skill, entity, reason) ->
                skillEnabled(skill.getSkillId()) ? EventResult.pass() : EventResult.interruptFalse());
        // An empty selection carries no skill to check, so it passes.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) ->
                selected.isEmpty() || skillEnabled(selected.get().getSkillId()) ? EventResult.pass() : EventResult.interruptFalse());
        SkillEvents.TOGGLE_SKILL.register((selected, entity) ->
                selected.isEmpty() || skillEnabled(selected.get().getSkillId()) ? EventResult.pass() : EventResult.interruptFalse());
        SkillEvents.SKILL_PRE_TICK.register((instance, entity) ->
                skillEnabled(instance.getSkillId()) ? EventResult.pass() : EventResult.interruptFalse());
    }

    public static boolean skillEnabled(ManasSkill skill) {
        return skillEnabled(skill.getRegistryName());
    }

    public static boolean skillEnabled(ResourceLocation id) {
        // Skills of other namespaces, and a null id, are never blocked by this config.
        if (id == null || !id.getNamespace().equals("jeremis_tensura")) return true;
        // systems.custom_skills switches off every skill of this mod at once. Past that check, a
        // missing skills.<path> key counts as true, so skills.regressor = false disables only
        // jeremis_tensura:regressor.
        return customSkillsEnabled() && config.<Boolean>getOrElse("skills." + id.getPath(), true);
    }

    public static boolean customSkillsEnabled() {
        return config.<Boolean>get("systems.custom_skills");
    }

    public static boolean npcSponsorsEnabled() {
        return config.<Boolean>get("systems.npc_sponsors");
    }

    public static boolean personalScenariosEnabled() {
        return config.<Boolean>get("scenario_types.personal");
    }

    public static boolean worldScenariosEnabled() {
        return config.<Boolean>get("scenario_types.world");
    }

    public static boolean proofOfValueEnabled() {
        return config.<Boolean>get("scenario_types.proof_of_value");
    }
}
