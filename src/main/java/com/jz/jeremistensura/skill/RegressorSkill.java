/*
 * Turns fatal damage into a regression that starts the holder on a new life, and provides the menu
 * actions for choosing what carries over. All state lives in the player's persistent data under
 * PlayerPersisted: an editable archive, a confirmed copy, a Transmission order, a worldline log, a
 * count and the pending returns. The menu methods edit ARCHIVE, confirmArchive copies it into
 * CONFIRMED and rebuilds TRANSMISSION, and regress reads only CONFIRMED and TRANSMISSION, so
 * unconfirmed edits never affect a regression. regress also fills PENDING, which onTick drains as
 * the new life's maximum MP or EP grows.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.gui.RegressorTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Regressor: the permanent worldline skill, its Regression Archive and Transmission.
 */
public final class RegressorSkill extends Skill {
    /**
     * Number of regressions so far; an absent key reads as 0.
     */
    private static final String COUNT = "JeremisRegressionCount";
    /** The archive being edited: a list of skill ids per category, and the race under "race". */
    private static final String ARCHIVE = "JeremisRegressionArchive";
    /** The archive as last confirmed, which is what carries into the next worldline. */
    private static final String CONFIRMED = "JeremisRegressionArchiveConfirmed";
    /**
     * Confirmed archive skill ids in the order they return; entries are strings.
     */
    private static final String TRANSMISSION = "JeremisRegressionTransmission";
    /** The archived Uniques and Ultimates not yet returned to this life, in Transmission order, with the maximum MP or EP each waits for. */
    private static final String PENDING = "JeremisRegressionPending";
    /**
     * One compound per regression, holding its number, the ending base maximum EP and the race id.
     */
    private static final String WORLDLINES = "JeremisRegressionWorldlines";
    /** Set by the Oldest Dream's offer; opening the initial archive accepts it. */
    public static final String OFFER = "JeremisOldestDreamRegressorOffer";

    public RegressorSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Fatal damage regresses the holder instead of killing them.
     */
    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Non-players and damage below current health pass through with true; damage equal to or
        // above health (for example 6 against 6 health) regresses the player instead and returns
        // false.
        if (!(entity instanceof ServerPlayer player) || amount.get() < player.getHealth()) return true;
        regress(player);
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // The skill ticks only while pending entries remain, so it stops once everything has
        // returned.
        return entity instanceof ServerPlayer player && !data(player).getList(PENDING, Tag.TAG_COMPOUND).isEmpty();
    }

    /**
     * Returns each pending archived skill once the new life reaches its maximum MP or EP.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The pending list stored in data is edited in place; an entry removed by removeIf is
        // never checked again.
        data((ServerPlayer) entity).getList(PENDING, Tag.TAG_COMPOUND).removeIf(tag -> {
            CompoundTag entry = (CompoundTag) tag;
            // Each entry carries exactly one key, MP for Uniques or EP for Ultimates, as regress
            // writes them.
            String key = entry.contains("MP") ? "MP" : "EP";
            // An entry waiting for 50,000 MP stays while the maximum is 49,999 and is returned
            // once it reaches 50,000.
            if ((key.equals("MP") ? EnergyHelper.getMaxMagicule(entity) : EnergyHelper.getMaxEP(entity)) < entry.getDouble(key)) return false;
            // An id that no longer resolves is still removed, but nothing is learned.
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(entry.getString("Skill")));
            if (skill != null) SkillAPI.getSkillsFrom(entity).learnSkill(skill.createDefaultInstance(), Component.literal("Transmission"));
            return true;
        });
    }

    /**
     * Records the old worldline, keeps only the confirmed archive's skills and race, and begins the
     * new life at the Overworld spawn with no MP or Aura. The archived Uniques and Ultimates return
     * later, in Transmission order: the first Unique at 50,000 maximum MP and the others at 500,000,
     * the first Ultimate at 1,500,000 EP and the others at 2,500,000.
     */
    static void regress(ServerPlayer player) {
        CompoundTag data = data(player);
        CompoundTag confirmed = data.getCompound(CONFIRMED);
        int count = data.getInt(COUNT) + 1;
        CompoundTag worldline = new CompoundTag();
        worldline.putInt("Regression", count);
        // Taken before anything is reset, so the log shows the life that just ended.
        worldline.putDouble("EP", EnergyHelper.getBaseMaxEP(player));
        worldline.putString("Race", raceOf(player));
        ListTag worldlines = data.getList(WORLDLINES, Tag.TAG_COMPOUND);
        worldlines.add(worldline);
        // Put back because getList returns a new, detached list when the key is absent.
        data.put(WORLDLINES, worldlines);
        data.putInt(COUNT, count);
        Set<String> kept = new HashSet<>();
        // kept starts with every confirmed skill id from every category; whatever is not in it is
        // forgotten below.
        for (String category : RegressorConfig.CATEGORIES) {
            confirmed.getList(category, Tag.TAG_STRING).forEach(tag -> kept.add(tag.getAsString()));
        }
        ListTag pending = new ListTag();
        // Only confirmed Uniques and Ultimates become pending, and they leave kept so they are
        // forgotten now and learned again later. Other Transmission entries stay in kept and
        // survive the regression directly.
        for (Tag tag : data.getList(TRANSMISSION, Tag.TAG_STRING)) {
            boolean unique = confirmed.getList("unique", Tag.TAG_STRING).contains(tag);
            if (!unique && !confirmed.getList("ultimate", Tag.TAG_STRING).contains(tag)) continue;
            kept.remove(tag.getAsString());
            String key = unique ? "MP" : "EP";
            // "first" means no earlier pending entry of the same kind. For example, Transmission
            // [Ultimate A, Unique B, Unique C] gives A at 1,500,000 EP, B at 50,000 MP and C at
            // 500,000 MP.
            boolean first = pending.stream().noneMatch(t -> ((CompoundTag) t).contains(key));
            CompoundTag entry = new CompoundTag();
            entry.putString("Skill", tag.getAsString());
            entry.putDouble(key, unique ? (first ? 50_000.0D : 500_000.0D) : (first ? 1_500_000.0D : 2_500_000.0D));
            pending.add(entry);
        }
        // Replaces the previous pending list, so skills still waiting from an earlier life are
        // dropped unless this archive lists them again.
        data.put(PENDING, pending);
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // The Regressor skill itself is always kept.
            if (instance.getSkill() != ModSkills.REGRESSOR.get() && !kept.contains(instance.getSkillId().toString())) {
                SkillAPI.getSkillsFrom(player).forgetSkill(instance.getSkillId());
            }
        }
        ManasRace race = RaceAPI.getRaceRegistry().get(ResourceLocation.tryParse(confirmed.getString("race")));
        // When the stored race does not resolve to a registered race, the current race is left as
        // it is.
        if (race != null) RaceAPI.getRaceFrom(player).setRace(race);
        BlockPos spawn = player.server.overworld().getSharedSpawnPos();
        // Always the overworld's shared spawn, centred on the block, with the current facing kept.
        player.teleportTo(player.server.overworld(), spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, Set.of(),
                player.getYRot(), player.getXRot());
        player.setHealth(player.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(0.0D);
        existence.setAura(0.0D);
        // markDirty follows the MP and Aura changes so the zeroed energy is recorded.
        existence.markDirty();
        // Applies Regression Recovery for 20 ticks at amplifier 254.
        player.addEffect(new MobEffectInstance(ModEffects.REGRESSION_RECOVERY, 20, 254));
        player.sendSystemMessage(Component.literal("Regression " + count + ": a new worldline begins.")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
    }

    public static void openInitialArchive(ServerPlayer player) {
        // A pending offer is accepted first, which grants the skill; otherwise holds checks
        // ownership and sends a message to non-holders.
        if (!acceptOffer(player) && !holds(player)) return;
        // Reads without archive(), so only viewing the menu does not create the ARCHIVE tag.
        CompoundTag archive = data(player).getCompound(ARCHIVE);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String category : RegressorConfig.CATEGORIES) {
            int limit = RegressorConfig.limit(category);
            // Categories configured with a limit of zero or less are hidden from the menu.
            if (limit <= 0) continue;
            entries.add(new TensuraListMenu.Entry(title(category), archive.getList(category, Tag.TAG_STRING).size() + "/" + limit
                    + " selected", "open_category|" + category));
        }
        String race = archive.getString("race");
        entries.add(new TensuraListMenu.Entry("Race: " + (race.isEmpty() ? "current" : race), "Cycle the next worldline's race", "cycle_race"));
        entries.add(new TensuraListMenu.Entry("Worldlines", getRegressionCount(player) + " regressions", "open_worldlines"));
        entries.add(new TensuraListMenu.Entry("Transmission", "Order in which the archive returns", "open_transmission"));
        entries.add(new TensuraListMenu.Entry("Confirm", "Keep this archive for the next worldline", "confirm"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "REGRESSION ARCHIVE",
                "What carries into the next worldline", entries);
    }

    public static void openWorldlineArchive(ServerPlayer player) {
        if (!holds(player)) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (Tag tag : data(player).getList(WORLDLINES, Tag.TAG_COMPOUND)) {
            CompoundTag worldline = (CompoundTag) tag;
            // EP is cast to long, so any fraction is dropped from the displayed value.
            entries.add(new TensuraListMenu.Entry("Worldline " + worldline.getInt("Regression"), "Ended at "
                    + (long) worldline.getDouble("EP") + " EP as " + worldline.getString("Race"), ""));
        }
        entries.add(new TensuraListMenu.Entry("Back", "", "open_initial"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "WORLDLINES", getRegressionCount(player) + " regressions", entries);
    }

    public static void toggleArchiveSelection(ServerPlayer player, String category, String entry) {
        if (!holds(player)) return;
        CompoundTag archive = archive(player);
        // May be a new, detached list, which is why it is put back below.
        ListTag selected = archive.getList(category, Tag.TAG_STRING);
        StringTag value = StringTag.valueOf(entry);
        // A selected entry can always be removed. A new entry needs free room and must still be
        // archivable, and it is ignored without a message when it is not archivable.
        if (selected.contains(value)) {
            selected.remove(value);
        } else if (selected.size() >= RegressorConfig.limit(category)) {
            player.sendSystemMessage(Component.literal("The " + category + " archive is full (" + RegressorConfig.limit(category)
                    + ").").withStyle(ChatFormatting.RED));
        } else if (archivable(player, category).contains(entry)) {
            selected.add(value);
        }
        archive.put(category, selected);
        // Reopens the category view so the counts and marks refresh.
        RegressorTensuraMenus.openInitialCategory(player, category);
    }

    /**
     * Moves the category's choice to the next of Tensura's starting races; "race" is the only
     * cycled category.
     */
    public static void cycleArchiveCategory(ServerPlayer player, String category) {
        if (!holds(player)) return;
        List<String> races = ConfigRegistry.getConfig(ReincarnationConfig.class).Races.startingRaces;
        if (races.isEmpty()) return;
        CompoundTag archive = archive(player);
        // indexOf gives -1 for an unset or unknown race, which wraps to the first race. For races
        // [a, b, c] with c chosen, index (2 + 1) % 3 = 0 selects a.
        archive.putString(category, races.get((races.indexOf(archive.getString(category)) + 1) % races.size()));
        openInitialArchive(player);
    }

    public static void confirmArchive(ServerPlayer player) {
        if (!holds(player)) return;
        CompoundTag data = data(player);
        // A copy, so later edits to ARCHIVE leave the confirmed snapshot unchanged.
        CompoundTag archive = archive(player).copy();
        data.put(CONFIRMED, archive);
        ListTag order = new ListTag();
        List<String> entries = new ArrayList<>();
        for (String category : RegressorConfig.CATEGORIES) {
            archive.getList(category, Tag.TAG_STRING).forEach(tag -> entries.add(tag.getAsString()));
        }
        // Keeps the old order for ids still archived and drops removed ones, then the next line
        // appends new ids in category order. Old order [X, Y] with archive {Y, Z} becomes [Y, Z].
        data.getList(TRANSMISSION, Tag.TAG_STRING).stream().filter(tag -> entries.contains(tag.getAsString())).forEach(order::add);
        entries.stream().map(StringTag::valueOf).filter(tag -> !order.contains(tag)).forEach(order::add);
        data.put(TRANSMISSION, order);
        player.sendSystemMessage(Component.literal("Regression Archive confirmed: " + entries.size() + " entries"
                + (archive.getString("race").isEmpty() ? "" : ", race " + archive.getString("race")) + ".")
                .withStyle(ChatFormatting.AQUA));
    }

    public static void openTransmissionMenu(ServerPlayer player) {
        if (!holds(player)) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        ListTag order = data(player).getList(TRANSMISSION, Tag.TAG_STRING);
        // Numbered from 1 for display; each entry offers to move that id to the front.
        for (int i = 0; i < order.size(); i++) {
            entries.add(new TensuraListMenu.Entry((i + 1) + ". " + order.getString(i), "Move to first", "priority|" + order.getString(i)));
        }
        entries.add(new TensuraListMenu.Entry("Back", "", "open_initial"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "TRANSMISSION", "The confirmed archive returns in this order", entries);
    }

    public static void prioritizeTransmission(ServerPlayer player, String entry) {
        if (!holds(player)) return;
        ListTag order = data(player).getList(TRANSMISSION, Tag.TAG_STRING);
        // Only an id already in the order is moved to the front; an unknown id leaves the order
        // unchanged.
        if (order.remove(StringTag.valueOf(entry))) order.add(0, StringTag.valueOf(entry));
        data(player).put(TRANSMISSION, order);
        openTransmissionMenu(player);
    }

    public static int getRegressionCount(ServerPlayer player) {
        return data(player).getInt(COUNT);
    }

    /**
     * The ids of the player's skills that the category may archive; Return by Death can't be
     * restored through Regression.
     */
    public static List<String> archivable(ServerPlayer player, String category) {
        // Matches category strings produced by category(); Regressor and Return by Death are never
        // archivable.
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(instance -> instance.getSkill() != ModSkills.REGRESSOR.get() && instance.getSkill() != ModSkills.RETURN_BY_DEATH.get()
                        && category.equals(category(instance.getSkill())))
                .map(instance -> instance.getSkillId().toString()).toList();
    }

    public static ListTag selection(ServerPlayer player, String category) {
        return data(player).getCompound(ARCHIVE).getList(category, Tag.TAG_STRING);
    }

    private static String category(ManasSkill skill) {
        // These classes are tested before the Skill check, so they get their own category even if
        // they are also Skill subclasses.
        if (skill instanceof ResistSkill) return "resistance";
        if (skill instanceof Magic) return "magic";
        if (skill instanceof Battlewill) return "battlewill";
        // Other Skills use their lowercased type name, so UNIQUE becomes "unique"; anything else
        // gets an empty string.
        return skill instanceof Skill tensura ? tensura.getType().name().toLowerCase(Locale.ROOT) : "";
    }

    private static String title(String category) {
        // Capitalises the first letter, so "unique" becomes "Unique".
        return category.substring(0, 1).toUpperCase(Locale.ROOT) + category.substring(1);
    }

    private static String raceOf(ServerPlayer player) {
        // Shows "none" when the player has no race.
        return RaceAPI.getRaceFrom(player).getRace().map(race -> race.getRaceId().toString()).orElse("none");
    }

    /**
     * Accepts a pending Oldest Dream offer: the player becomes a Regressor.
     */
    private static boolean acceptOffer(ServerPlayer player) {
        if (!data(player).getBoolean(OFFER)) return false;
        // The offer is cleared before learning, so a refused learn still uses up the offer and
        // returns false.
        data(player).remove(OFFER);
        if (!SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.REGRESSOR.get().createDefaultInstance(),
                Component.literal("The Oldest Dream made you a Regressor."))) return false;
        player.sendSystemMessage(Component.literal("You accepted The Oldest Dream's offer and became a Regressor.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    private static boolean holds(ServerPlayer player) {
        // Non-holders get a red message, which every menu action relies on for its refusal.
        if (SkillAPI.getSkillsFrom(player).getSkill(ModSkills.REGRESSOR.get()).isPresent()) return true;
        player.sendSystemMessage(Component.literal("You are not a Regressor.").withStyle(ChatFormatting.RED));
        return false;
    }

    private static CompoundTag archive(ServerPlayer player) {
        CompoundTag data = data(player);
        // Creates ARCHIVE on first edit so later changes land in the stored tag.
        if (!data.contains(ARCHIVE, Tag.TAG_COMPOUND)) data.put(ARCHIVE, new CompoundTag());
        return data.getCompound(ARCHIVE);
    }

    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // The same PlayerPersisted sub-tag that ReturnByDeathManager uses; the Jeremis-prefixed
        // keys keep the two sets of entries apart.
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) root.put("PlayerPersisted", new CompoundTag());
        return root.getCompound("PlayerPersisted");
    }
}
