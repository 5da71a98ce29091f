/*
 * Rebuilds a player's Story effect sums from their completed Stories and reads those sums as
 * bonuses and multipliers. Run reapply only after the Story data is saved, since it loads its own
 * copy and saves it back.
 */
package com.jz.jeremistensura.story;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The lasting effects that completed Stories give a player: reapply sums each completed Story's
 * effect value into the player's Story data, and the getters read those sums.
 */
public final class StoryEffectManager {
    private StoryEffectManager() {
    }

    public static void reapply(ServerPlayer player) {
        PlayerStoryData data = PlayerStoryData.get(player);
        CompoundTag effects = new CompoundTag();
        for (ResourceLocation id : data.completedStories()) {
            // Stories missing from the registry or with a blank effect add nothing, and equal
            // effects stack; for example, two ep_gain Stories of 0.2 and 0.3 sum to 0.5.
            StoryRegistry.get(id).filter(story -> !story.effect().isBlank())
                    .ifPresent(story -> effects.putDouble(story.effect(), effects.getDouble(story.effect()) + story.effectValue()));
        }
        data.setEffects(effects);
        data.save();
    }

    /**
     * The Story-only EP gain bonus has an absolute ceiling of +50%.
     */
    public static double epGainBonus(ServerPlayer player) {
        // A sum of 0.7 is reported as 0.5; no lower bound is applied.
        return Math.min(0.5D, PlayerStoryData.get(player).effect("ep_gain"));
    }

    public static double sponsorFavorMultiplier(ServerPlayer player) {
        // With no sponsor_favor Story completed this gives 1.0, and a sum of 0.25 gives 1.25.
        return 1.0D + PlayerStoryData.get(player).effect("sponsor_favor");
    }

    public static int scenarioFailureGraceSeconds(ServerPlayer player) {
        // The sum is cut to whole seconds, so 2.9 gives 2.
        return (int) PlayerStoryData.get(player).effect("scenario_failure_grace");
    }

    public static double scenarioRewardMultiplier(ServerPlayer player) {
        return 1.0D + PlayerStoryData.get(player).effect("scenario_reward");
    }
}
