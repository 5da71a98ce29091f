// Stand-in for the host's statistics, written from this project's callers.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("minecraft:custom");
    public static final ResourceLocation PLAY_TIME = custom("play_time");
    public static final ResourceLocation RAID_WIN = custom("raid_win");
    public static final ResourceLocation WALK_ONE_CM = custom("walk_one_cm");
    public static final ResourceLocation SPRINT_ONE_CM = custom("sprint_one_cm");
    public static final ResourceLocation SWIM_ONE_CM = custom("swim_one_cm");
    public static final ResourceLocation FLY_ONE_CM = custom("fly_one_cm");
    public static final ResourceLocation BOAT_ONE_CM = custom("boat_one_cm");
    public static final ResourceLocation MINECART_ONE_CM = custom("minecart_one_cm");
    public static final ResourceLocation HORSE_ONE_CM = custom("horse_one_cm");
    public static final ResourceLocation PIG_ONE_CM = custom("pig_one_cm");
    public static final ResourceLocation STRIDER_ONE_CM = custom("strider_one_cm");
    public static final ResourceLocation AVIATE_ONE_CM = custom("aviate_one_cm");
    public static final ResourceLocation CLIMB_ONE_CM = custom("climb_one_cm");
    public static final ResourceLocation FALL_ONE_CM = custom("fall_one_cm");
    public static final ResourceLocation CROUCH_ONE_CM = custom("crouch_one_cm");
    public static final ResourceLocation WALK_UNDER_WATER_ONE_CM = custom("walk_under_water_one_cm");
    public static final ResourceLocation WALK_ON_WATER_ONE_CM = custom("walk_on_water_one_cm");

    private Stats() {
    }

    /**
     * Only builds the id; unlike the game, nothing goes into the custom statistic registry and no
     * value formatter is set.
     */
    private static ResourceLocation custom(String name) {
        return ResourceLocation.withDefaultNamespace(name);
    }
}
