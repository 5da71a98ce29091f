/*
 * Keeps a player's Awakening design (chosen skill modes, aura colour and phrase) and runs the
 * temporary awakened state it starts. openDesign lists every learned mode and the colour and
 * phrase choices as HUB menu actions; handle applies one action and reopens the list. awaken
 * passes the chosen modes to AwakeningActivationSequence through a Driver whose callbacks share
 * the accepted lists and the container open at the start. On success it stores an end time, grants
 * magicule regeneration and broadcasts the aura. tickActive ends the state once game time reaches
 * that end and cleanup ends it early; both go through end, which undoes what awaken added.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.network.AwakeningNetwork;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Awakening: the saved design of active skills, colour and phrase, and the temporary awakened
 * state that activating it starts.
 */
public final class AwakeningManager {
    /**
     * Under the player's PlayerPersisted data, which outlives death: Skills (Skill id and Mode), Color (six hex digits), Phrase, and
     * ActiveUntil (game time) while awakened.
     */
    private static final String KEY = "JeremisAwakening";
    /**
     * The aura colours on offer, as six hex digits. The first one is used while no colour is
     * stored, and showAura parses the stored value in base 16.
     */
    private static final List<String> COLORS = List.of("FFFFFF", "FF5555", "55FFFF", "FFAA00", "AA00AA", "55FF55");
    /**
     * The phrases on offer. The empty one stands for none, and then awaken broadcasts nothing.
     */
    private static final List<String> PHRASES = List.of("", "Awaken.", "Behold my true power.");

    private AwakeningManager() {
    }

    /**
     * Returns the live design compound. Missing PlayerPersisted or KEY compounds are created and
     * written back, so later edits to the returned tag are kept without another put.
     */
    private static CompoundTag design(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().getCompound("PlayerPersisted");
        if (!data.contains(KEY)) data.put(KEY, new CompoundTag());
        player.getPersistentData().put("PlayerPersisted", data);
        return data.getCompound(KEY);
    }

    private static String color(CompoundTag design) {
        return design.contains("Color") ? design.getString("Color") : COLORS.get(0);
    }

    private static int capacity(ServerPlayer player) {
        // A design holds 4 modes once Awakening is mastered, otherwise 3.
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.AWAKENING.get()).filter(s -> s.isMastered(player)).isPresent() ? 4 : 3;
    }

    public static void openDesign(ServerPlayer player) {
        CompoundTag design = design(player);
        ListTag chosen = design.getList("Skills", Tag.TAG_COMPOUND);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // Awakening itself is left out, so a design can never contain it.
            if (skill.getSkill() == ModSkills.AWAKENING.get()) continue;
            // One entry per mode. Its action skill|id|mode is also rebuilt from each saved entry
            // to mark the row [x] or [ ].
            for (int mode = 0; mode < skill.getSkill().getModes(skill); mode++) {
                String action = "skill|" + skill.getSkillId() + "|" + mode;
                boolean selected = chosen.stream().anyMatch(t -> action.equals("skill|" + ((CompoundTag) t).getString("Skill") + "|" + ((CompoundTag) t).getInt("Mode")));
                entries.add(new TensuraListMenu.Entry((selected ? "[x] " : "[ ] ") + skill.getDisplayName().getString(),
                        skill.getSkill().getModeId(skill, mode), action));
            }
        }
        for (String color : COLORS) entries.add(new TensuraListMenu.Entry("Aura colour #" + color, "", "color|" + color));
        for (String phrase : PHRASES) entries.add(new TensuraListMenu.Entry("Phrase: " + (phrase.isEmpty() ? "none" : phrase), "", "phrase|" + phrase));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Awakening Design", "Skills " + chosen.size() + "/" + capacity(player)
                + " | Colour #" + color(design) + " | Phrase: " + (design.getString("Phrase").isEmpty() ? "none" : design.getString("Phrase")),
                "awakening", entries);
    }

    public static void awaken(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag design = design(player);
        // ActiveUntil is present only while awakened; a second activation is refused, not
        // extended.
        if (design.contains("ActiveUntil")) {
            SkillFeedback.action(player, Component.literal("Awakening is already active.").withStyle(ChatFormatting.RED), true);
            return;
        }
        ListTag chosen = design.getList("Skills", Tag.TAG_COMPOUND);
        List<ManasSkillInstance> accepted = new ArrayList<>();
        List<Integer> modes = new ArrayList<>();
        // The container open before activation. Any other menu later, compared by identity, means
        // an activated mode opened a screen.
        AbstractContainerMenu open = player.containerMenu;
        // start fills accepted and modes together, and release reads them index by index.
        AwakeningActivationSequence.Result result = AwakeningActivationSequence.holdAndRelease(new AwakeningActivationSequence.Driver() {
            @Override
            public void clampResources() {
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                // Caps current magicule and aura at their maximums; values already below them are
                // left as they are.
                existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(player)));
                existence.setAura(Math.min(existence.getAura(), EnergyHelper.getMaxAura(player)));
            }

            @Override
            public boolean start() {
                // Unavailable modes are skipped; the others pass the skill's own checks, cost and cooldown.
                for (Tag entry : chosen) {
                    CompoundTag tag = (CompoundTag) entry;
                    // tryParse gives null for a malformed id. A malformed id, an unlearned skill
                    // or a refused mode is skipped rather than failing the others.
                    ResourceLocation id = ResourceLocation.tryParse(tag.getString("Skill"));
                    ManasSkillInstance skill = id == null ? null : SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
                    if (skill != null && activate(player, skill, tag.getInt("Mode"))) {
                        accepted.add(skill);
                        modes.add(tag.getInt("Mode"));
                    }
                }
                // False for an empty design or when every mode was refused; the message below
                // tells these two cases apart.
                return !accepted.isEmpty();
            }

            @Override
            public boolean blockedInteractive() {
                return player.containerMenu != open;
            }

            @Override
            public void release() {
                // Each accepted skill is released with the mode it was activated in.
                for (int i = 0; i < accepted.size(); i++) accepted.get(i).onRelease(player, 0, 0, modes.get(i));
            }

            @Override
            public void stop() {
                // A screen that an activated mode opened does not outlive the activation.
                if (player.containerMenu != open) player.closeContainer();
            }
        });
        if (result != AwakeningActivationSequence.Result.ACTIVATED) {
            SkillFeedback.action(player, Component.literal(result == AwakeningActivationSequence.Result.INTERACTIVE
                    ? "A mode that opens a screen cannot awaken; change your design."
                    : chosen.isEmpty() ? "Design your Awakening first." : "None of the designed skills could be activated.").withStyle(ChatFormatting.RED), true);
            return;
        }
        // Duration in ticks: 2400 (120 s) when mastered, else 1200 (60 s). The same value sets the
        // effect length and the end time, and duration / 20 is the seconds reported.
        int duration = instance.isMastered(player) ? 2400 : 1200;
        // For example, unmastered at game time 5000, ActiveUntil becomes 6200, and the first
        // tickActive at or after 6200 ends it.
        design.putLong("ActiveUntil", player.level().getGameTime() + duration);
        // Amplifier 0, not ambient and without particles. end removes it again if the state stops
        // before it runs out.
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION), duration, 0, false, false));
        showAura(player, true);
        String phrase = design.getString("Phrase");
        if (!phrase.isEmpty()) {
            Component line = Component.literal("<" + player.getGameProfile().getName() + "> " + phrase);
            for (ServerPlayer nearby : player.serverLevel().players()) {
                // Comparing squared distances with 32 squared (1024) avoids a square root. Only
                // players in the same level within 32 blocks hear the phrase, the speaker
                // included.
                if (nearby.distanceToSqr(player) <= 32.0D * 32.0D) nearby.sendSystemMessage(line);
            }
        }
        // Mastery grows only from activations that succeed.
        instance.addMasteryPoint(player);
        instance.markDirty();
        SkillFeedback.route(player, Component.literal("Awakening: " + accepted.size() + " designed skill(s) activated; #"
                + color(design) + " aura for " + duration / 20 + "s.").withStyle(ChatFormatting.GOLD));
    }

    /**
     * One activation of a designed mode, as the skill key makes it: the activation event takes its
     * cost, and a mode on cooldown is refused.
     */
    private static boolean activate(ServerPlayer player, ManasSkillInstance skill, int mode) {
        // The cooldown is checked before the event, so a mode on cooldown neither fires the event
        // nor pays its cost. A listener that interrupts evaluation also refuses the mode.
        if (skill.onCoolDown(mode)
                || SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(Changeable.of(skill), player, 0, mode).interruptsFurtherEvaluation()) {
            return false;
        }
        // onPressed runs only once the event has let the mode through, as a key press with key
        // number 0.
        skill.getSkill().onPressed(skill, player, 0, mode);
        return true;
    }

    public static void tickActive(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag design = design(player);
        // The >= test ends the state even when the exact tick was missed; without ActiveUntil this
        // does nothing.
        if (design.contains("ActiveUntil") && player.level().getGameTime() >= design.getLong("ActiveUntil")) end(player, "Your Awakening fades.");
    }

    /**
     * Ends the temporary awakened state.
     */
    public static void cleanup(ServerPlayer player) {
        if (design(player).contains("ActiveUntil")) end(player, "Your Awakening ends.");
    }

    private static void end(ServerPlayer player, String message) {
        // ActiveUntil is removed first, so a later cleanup or tick finds nothing left to end.
        design(player).remove("ActiveUntil");
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION));
        showAura(player, false);
        SkillFeedback.action(player, Component.literal(message).withStyle(ChatFormatting.GRAY), true);
    }

    private static void showAura(ServerPlayer player, boolean active) {
        for (ServerPlayer viewer : player.getServer().getPlayerList().getPlayers()) {
            // Every online player in every level is told. The colour is read from the design each
            // time, so a colour changed while awake is the one sent at the end; FF5555, for
            // example, parses to 16733525.
            NetworkManager.sendToPlayer(viewer, new AwakeningNetwork.Aura(player.getUUID(), active, Integer.parseInt(color(design(player)), 16)));
        }
    }

    /**
     * Actions of the HUB menu whose context starts with "awakening".
     */
    public static boolean handle(ServerPlayer player, String action) {
        // The limit -1 keeps trailing empty fields, so phrase| yields a second, empty part that
        // stores no phrase.
        String[] parts = action.split("\\|", -1);
        CompoundTag design = design(player);
        switch (parts[0]) {
            case "skill" -> {
                if (parts.length < 3) return false;
                ListTag chosen = design.getList("Skills", Tag.TAG_COMPOUND);
                // Choosing a mode already in the design removes it. The stored mode is compared as
                // text against the action's mode field.
                boolean removed = chosen.removeIf(t -> ((CompoundTag) t).getString("Skill").equals(parts[1])
                        && String.valueOf(((CompoundTag) t).getInt("Mode")).equals(parts[2]));
                // Capacity is checked only when adding, so entries over the limit, for example
                // after mastery changes, can still be removed.
                if (!removed && chosen.size() >= capacity(player)) {
                    SkillFeedback.action(player, Component.literal("Your design holds " + capacity(player) + " skills.").withStyle(ChatFormatting.RED), true);
                } else if (!removed) {
                    CompoundTag entry = new CompoundTag();
                    entry.putString("Skill", parts[1]);
                    entry.putInt("Mode", Integer.parseInt(parts[2]));
                    chosen.add(entry);
                }
                // Written back because getList returns a detached empty list when Skills is
                // absent.
                design.put("Skills", chosen);
            }
            case "color" -> {
                // Only exactly six hex digits are accepted. They are stored upper-case, the same
                // form as COLORS and what color() returns.
                if (parts.length < 2 || !parts[1].matches("[0-9A-Fa-f]{6}")) return false;
                design.putString("Color", parts[1].toUpperCase());
            }
            // The phrase is stored as sent, so any text is kept, not only the entries of PHRASES.
            case "phrase" -> design.putString("Phrase", parts.length < 2 ? "" : parts[1]);
            default -> {
                return false;
            }
        }
        // Reopening shows the change. Actions that return false leave the menu as it was.
        openDesign(player);
        return true;
    }
}
