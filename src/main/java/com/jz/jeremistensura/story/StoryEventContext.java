/*
 * Carries one Story event to the objectives: its type, player, two integers, a unique id, named
 * texts and flags, a related id and a grade. The Builder fills only the parts an event needs, and
 * build freezes them, so unset ints stay 0, unset references stay null and unset maps stay empty.
 */
package com.jz.jeremistensura.story;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * One Story event and what it carries. Absent values stay 0, null or empty.
 */
public record StoryEventContext(StoryEventType type, ServerPlayer player, int value, int secondaryValue,
                                String unique, Map<String, String> texts, Map<String, Boolean> flags,
                                ResourceLocation related, String grade) {

    /**
     * Type and player are fixed here; every other part is optional.
     */
    public static Builder builder(StoryEventType type, ServerPlayer player) {
        return new Builder(type, player);
    }

    public static final class Builder {
        private final StoryEventType type;
        private final ServerPlayer player;
        private int value;
        private int secondaryValue;
        private String unique;
        /**
         * Linked maps keep keys in the order they were added until build copies them.
         */
        private final Map<String, String> texts = new LinkedHashMap<>();
        private final Map<String, Boolean> flags = new LinkedHashMap<>();
        private ResourceLocation related;
        private String grade;

        private Builder(StoryEventType type, ServerPlayer player) {
            this.type = type;
            this.player = player;
        }

        public Builder value(int value) {
            this.value = value;
            return this;
        }

        public Builder secondaryValue(int secondaryValue) {
            this.secondaryValue = secondaryValue;
            return this;
        }

        public Builder unique(String unique) {
            this.unique = unique;
            return this;
        }

        public Builder text(String key, String text) {
            // A repeated key replaces the earlier text.
            texts.put(key, text);
            return this;
        }

        public Builder flag(String key, boolean flag) {
            // StoryObjective reads these flags by name, so a flag set to true lets a qualified
            // objective match.
            flags.put(key, flag);
            return this;
        }

        public Builder related(ResourceLocation related) {
            this.related = related;
            return this;
        }

        public Builder grade(String grade) {
            this.grade = grade;
            return this;
        }

        public StoryEventContext build() {
            // Map.copyOf gives unmodifiable maps and throws on a null key or value, so text takes
            // no null key or text. The builder can be reused, and later calls do not alter a
            // context already built.
            return new StoryEventContext(type, player, value, secondaryValue, unique,
                    Map.copyOf(texts), Map.copyOf(flags), related, grade);
        }
    }
}
