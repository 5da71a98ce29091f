/*
 * Applies the rewards and penalties of custom scenarios to a server player, where each outcome is
 * a pipe-separated line. The first field selects reward or penalty, the second the kind, and later
 * fields hold an amount, an ID or an item count. apply handles one such line. describe and
 * includesCoinReward read several newline-separated lines to produce labels or answer a query. Bad
 * amounts, bad IDs and failed payout checks throw runtime exceptions that apply turns into a red
 * chat message. No state is kept here; every effect goes through the coin, favor, EP, skill and
 * story managers.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryObjective;
import com.jz.jeremistensura.story.StoryRegistry;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CustomScenarioOutcomes {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CustomScenarioOutcomes() {
    }

    /**
     * Splitting with limit -1 keeps trailing empty fields, so "JT_REWARD|coins|" yields an empty
     * amount that parseLong rejects. A line with fewer than two fields, or with an unknown first
     * field, does nothing.
     */
    public static void apply(ServerPlayer player, String encoded) {
        if (player == null || encoded == null) return;
        String[] fields = encoded.split("\\|", -1);
        try {
            if (fields.length < 2) return;
            if (fields[0].equals("JT_REWARD")) {
                reward(player, fields);
            } else if (fields[0].equals("JT_PENALTY")) {
                punish(player, fields);
            }
        } catch (RuntimeException error) {
            // This is reached only after the length check has passed, so fields[1] always exists
            // and names the failed kind.
            player.sendSystemMessage(Component.literal("Unable to apply configured scenario outcome: " + fields[1]).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Labels each line and joins them with " + ", so "JT_REWARD|coins|50\nJT_PENALTY|death" gives
     * "50 Coins + Death". Values are shown without the validation that apply performs. Unknown
     * kinds add no label. A line whose first field is neither marker becomes "Configured command".
     */
    public static String describe(String encoded) {
        if (encoded == null || encoded.isBlank()) return "";
        List<String> labels = new ArrayList<>();
        for (String line : encoded.split("\n")) {
            String[] f = line.split("\\|", -1);
            if (f.length < 2) continue;
            if (f[0].equals("JT_REWARD")) {
                if (f.length < 3) {
                    labels.add("Invalid reward configuration");
                    continue;
                }
                switch (f[1]) {
                    case "coins" -> labels.add(f[2] + " Coins");
                    case "ep" -> labels.add(f[2] + " EP");
                    case "favor" -> labels.add(f[2] + " Sponsor Favor");
                    // With no count field the label shows x1, matching the default count that
                    // reward uses.
                    case "item" -> labels.add(f[2] + " x" + (f.length >= 4 ? f[3] : "1"));
                    case "skill" -> labels.add("Skill: " + f[2]);
                    case "story" -> labels.add("Story: " + f[2]);
                    default -> {}
                }
            } else if (f[0].equals("JT_PENALTY")) {
                switch (f[1]) {
                    case "death" -> labels.add("Death");
                    case "randomskillloss" -> labels.add("Lose one random non-Unique/Ultimate Skill");
                    case "eploss" -> labels.add(f.length >= 3 ? "Lose " + f[2] + " current EP" : "Invalid EP loss configuration");
                    case "coinloss" -> labels.add(f.length >= 3 ? "Lose " + f[2] + " Coins" : "Invalid Coin loss configuration");
                    case "storyloss" -> labels.add("Lose Story: " + (f.length >= 3 ? f[2] : "random"));
                    default -> {}
                }
            } else {
                labels.add("Configured command");
            }
        }
        return String.join(" + ", labels);
    }

    /**
     * Returns true as soon as any line is a coins reward with a value field; the value itself is
     * not checked.
     */
    public static boolean includesCoinReward(String encoded) {
        if (encoded == null || encoded.isBlank()) return false;
        for (String line : encoded.split("\n")) {
            String[] fields = line.split("\\|", -1);
            if (fields.length >= 3 && fields[0].equals("JT_REWARD") && fields[1].equals("coins"))
                return true;
        }
        return false;
    }

    /**
     * Accepts 1 through 9000000000000000. Zero, negatives and non-numeric text
     * (NumberFormatException) all raise runtime exceptions, which apply catches.
     */
    private static long amount(String[] fields, int index) {
        if (index >= fields.length) throw new IllegalArgumentException("Missing amount");
        long n = Long.parseLong(fields[index]);
        if (n < 1L || n > 9000000000000000L) throw new IllegalArgumentException("Invalid amount");
        return n;
    }

    /**
     * The ID is always the third field; tryParse returns null for malformed text instead of
     * throwing.
     */
    private static ResourceLocation id(String[] fields) {
        if (fields.length < 3) throw new IllegalArgumentException("Missing ID");
        ResourceLocation result = ResourceLocation.tryParse(fields[2]);
        if (result == null) throw new IllegalArgumentException("Invalid ID");
        return result;
    }

    private static void reward(ServerPlayer player, String[] fields) {
        switch (fields[1]) {
            case "coins" -> {
                long requested = amount(fields, 2);
                long before = CoinManager.balance(player);
                long after = CoinManager.add(player, requested);
                // Example: with a balance 10 below MAX_COINS and 50 requested, the expected
                // pre-tithe increase is min(50, 10) = 10. That value is passed to taxCoinIncrease
                // and must equal the measured change in balance.
                long actuallyPaid = after - before;
                // The payout may be capped by the balance limit and then reduced by the Banquet
                // tithe; anything else is a failure
                if (actuallyPaid != BanquetContractManager.taxCoinIncrease(player, Math.min(requested, CoinManager.MAX_COINS - before)))
                    throw new IllegalStateException("Coin payout failed verification");
            }
            case "ep" -> {
                if (!ScenarioStatRewardHelper.addScenarioExistencePoints(player, amount(fields, 2)))
                    throw new IllegalStateException("EP payout failed");
            }
            // Favor is clamped to the full favor span before the int cast, so a large configured
            // amount cannot overflow the cast.
            case "favor" -> NpcSponsorManager.addFavor(player, (int) Math.min(NpcSponsorManager.MAX_FAVOR - NpcSponsorManager.MIN_FAVOR, amount(fields, 2)), true);
            case "item" -> {
                ResourceLocation id = id(fields);
                if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item");
                // The count defaults to 1 and is capped at 36 * 64 = 2304. The loop splits it into
                // stacks of the item's max size. For example, 100 of an item that stacks to 16
                // gives six stacks of 16 and one of 4. Flooring max at 1 keeps the loop from
                // stalling on a zero stack size.
                int count = (int) Math.min(36L * 64L, fields.length > 3 ? amount(fields, 3) : 1L);
                Item item = BuiltInRegistries.ITEM.get(id);
                int max = Math.max(1, item.getDefaultMaxStackSize());
                while (count > 0) {
                    int n = Math.min(max, count);
                    ItemStack stack = new ItemStack(item, n);
                    player.addItem(stack);
                    // addItem shrinks the stack by what fits in the inventory; any remainder is
                    // dropped at the player.
                    if (!stack.isEmpty()) player.drop(stack, false);
                    count -= n;
                }
            }
            case "skill" -> {
                // A skill that cannot be granted is not treated as an error: the player gets a
                // yellow notice and no exception is thrown.
                if (!SponsorAbilityGrantHelper.grantPermanent(player, id(fields)))
                    player.sendSystemMessage(Component.literal("Scenario Skill reward could not be learned.").withStyle(ChatFormatting.YELLOW));
            }
            case "story" -> {
                ResourceLocation id = id(fields);
                StoryDefinition story = StoryRegistry.get(id).orElse(null);
                if (story == null) throw new IllegalArgumentException("Unknown story");
                PlayerStoryData data = PlayerStoryData.get(player);
                // An already completed story is skipped entirely. Otherwise every objective is
                // filled to its required amount before completion. The completion hook runs only
                // when complete reports success. The data is then saved and story effects are
                // reapplied.
                if (!data.isCompleted(id)) {
                    for (StoryObjective objective : story.objectives())
                        data.setObjectiveProgress(id, objective.key(), objective.amount());
                    if (data.complete(id, player.level().getGameTime())) StoryManager.onStoryCompleted(player, data, story);
                    data.save();
                    StoryEffectManager.reapply(player);
                }
            }
            default -> throw new IllegalArgumentException("Unsupported reward");
        }
    }

    private static void punish(ServerPlayer player, String[] fields) {
        switch (fields[1]) {
            case "death" -> player.kill();
            case "eploss" -> {
                // The amount becomes a double; EP is floored at 0, and markDirty flags the change.
                double loss = amount(fields, 2);
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                existence.setEP(Math.max(0D, existence.getEP() - loss));
                existence.markDirty();
            }
            // Coins are removed by adding the negated amount. amount caps the value at 9e15, so
            // the negation cannot overflow.
            case "coinloss" -> CoinManager.add(player, -amount(fields, 2));
            case "randomskillloss" -> {
                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                List<ManasSkillInstance> eligible = new ArrayList<>();
                // Only Tensura Skill instances qualify. Unique, ultimate and intrinsic types are
                // excluded, as are paths containing "intrinsic" and three named paths. If nothing
                // qualifies, no skill is lost.
                for (ManasSkillInstance instance : storage.getLearnedSkills()) {
                    if (instance.getSkill() instanceof Skill skill
                            && skill.getType() != Skill.SkillType.UNIQUE
                            && skill.getType() != Skill.SkillType.ULTIMATE
                            && skill.getType() != Skill.SkillType.INTRINSIC
                            && !instance.getSkillId().getPath().contains("intrinsic")
                            && !Set.of("one_for_all", "the_oldest_dream", "returner").contains(instance.getSkillId().getPath()))
                        eligible.add(instance);
                }
                if (!eligible.isEmpty()) {
                    // Every eligible skill has an equal chance of being forgotten.
                    ManasSkillInstance removed = eligible.get(player.getRandom().nextInt(eligible.size()));
                    storage.forgetSkill(removed.getSkillId(), Component.literal("Custom scenario failure"));
                    storage.markDirty();
                }
            }
            case "storyloss" -> {
                PlayerStoryData data = PlayerStoryData.get(player);
                ResourceLocation story;
                // A missing id or "random", in any case, takes a random completed story. A player
                // with no completed stories loses nothing.
                if (fields.length < 3 || fields[2].equalsIgnoreCase("random")) {
                    List<ResourceLocation> owned = new ArrayList<>(data.completedStories());
                    if (owned.isEmpty()) return;
                    story = owned.get(player.getRandom().nextInt(owned.size()));
                } else {
                    story = id(fields);
                }
                // Saving and reapplying effects happen only when revoke reports a change.
                if (data.revoke(story)) {
                    data.save();
                    StoryEffectManager.reapply(player);
                }
            }
            // Like an unknown reward, an unknown penalty throws, and apply reports it to the
            // player.
            default -> throw new IllegalArgumentException("Unsupported punishment");
        }
    }
}
