/*
 * Builds the Story definitions from stories.toml into an id-ordered map that stories() returns.
 * load writes three built-in Stories when the file has no stories array, then turns each table
 * into a StoryDefinition with its objectives. The new map replaces the old one only after every
 * table has been read, so callers see either the old set or the complete new set. Before the first
 * load, the map is empty.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryObjective;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Story settings in config/jeremistensura/stories.toml: one [[stories]] table per Story with its
 * id, title, grade, effect, effect_value and objectives ({event = "contract_accepted", amount = 1};
 * an event may name a flag, grade or unique id after a colon, as in "scenario_completed:above_grade").
 */
public final class StoryConfig {
    private static final String FILE = "jeremistensura/stories.toml";
    /**
     * Map.of() means no Stories until load runs.
     */
    private static Map<ResourceLocation, StoryDefinition> stories = Map.of();

    private StoryConfig() {
    }

    public static void load() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        // The defaults are only written when the file has no "stories" key at all. An existing
        // list, even a short one, is kept as it is.
        defaults.put("stories", List.of(
                story("jeremis_tensura:beaten_by_a_dwarf", "Beaten by a dwarf", "Historical", "", 0.0D),
                story("jeremis_tensura:one_who_silenced_a_dokkaebi", "One Who Silenced a Dokkaebi", "Mythical", "", 0.0D),
                story("jeremis_tensura:the_world_could_not_measure_me", "The World Could Not Measure Me", "Mythical", "ep_gain", 0.5D)));
        Map<ResourceLocation, StoryDefinition> loaded = new LinkedHashMap<>();
        for (UnmodifiableConfig story : TomlFiles.load(FILE, defaults).<List<UnmodifiableConfig>>get("stories")) {
            ResourceLocation id = ResourceLocation.tryParse(story.get("id"));
            // A table whose id does not parse as a ResourceLocation is skipped, and the other
            // Stories still load.
            if (id == null) continue;
            List<StoryObjective> objectives = new ArrayList<>();
            for (UnmodifiableConfig objective : story.<List<UnmodifiableConfig>>getOrElse("objectives", List.of())) {
                // Every objective needs a numeric amount. The event string is passed on as
                // written, including any ":flag" suffix.
                objectives.add(new StoryObjective(objective.get("event"), TomlFiles.getInt(objective, "amount")));
            }
            // A missing title falls back to the id path. For example,
            // "jeremis_tensura:beaten_by_a_dwarf" gets the title "beaten_by_a_dwarf". The grade
            // falls back to "Historical" and the effect value to 0. If two tables share an id, the
            // later one wins but keeps the first one's position.
            loaded.put(id, new StoryDefinition(id, story.getOrElse("title", id.getPath()), story.getOrElse("grade", "Historical"),
                    story.getOrElse("effect", ""), story.<Number>getOrElse("effect_value", 0).doubleValue(), objectives));
        }
        stories = loaded;
    }

    public static void reload() {
        load();
    }

    /**
     * The Stories of the file, by id, in file order.
     */
    public static Map<ResourceLocation, StoryDefinition> stories() {
        return stories;
    }

    private static Config story(String id, String title, String grade, String effect, double value) {
        // The backing map is a LinkedHashMap, so the default tables are written with their keys in
        // this order.
        Config story = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        story.set("id", id);
        story.set("title", title);
        story.set("grade", grade);
        story.set("effect", effect);
        story.set("effect_value", value);
        story.set("objectives", List.of());
        return story;
    }
}
