/*
 * Handles One for All's activation, menu and admin commands, with all lineage state in
 * OneForAllSavedData on the server. Activating founds a lineage first when the player holds none,
 * subject to the copy-limit game rule, then opens a menu of stored skills, contributable learned
 * skills and unaffiliated online players. Menu actions return as "contribute|id" or "pass|name"
 * strings, and handleGuiAction checks each condition again before changing data. Passing moves the
 * lineage, takes One for All from the giver and teaches the recipient One for All plus every
 * stored skill.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.OneForAllConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * One for All: lineages, contributions, passing the torch and the ONE_FOR_ALL menu. The skill has
 * no class of its own, so its activations are handled here.
 */
public final class OneForAllManager {
    /**
     * Guards init so the activation listener is registered only once.
     */
    private static boolean initialized;

    private OneForAllManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(OneForAllManager::onActivate);
    }

    /**
     * Its one mode opens the lineage menu; a holder without a lineage first founds a clean one,
     * within the oneForAllCopyLimit game rule.
     */
    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode) {
        if (skill == null || skill.isEmpty() || entity.level().isClientSide()
                || skill.get().getSkill() != ModSkills.ONE_FOR_ALL.get()) return EventResult.pass();
        // Only players can hold a lineage; other entities pass.
        if (!(entity instanceof ServerPlayer player)) return EventResult.pass();
        OneForAllSavedData data = OneForAllSavedData.get(player.server);
        if (data.heldLineage(player.getUUID()) == null) {
            int limit = player.server.getGameRules().getInt(ModGameRules.ONE_FOR_ALL_COPY_LIMIT);
            // e.g. with a limit of 1 and one lineage already in the world, founding is refused and
            // the activation is interrupted with false instead of passing.
            if (data.lineageCount() >= limit) {
                player.sendSystemMessage(Component.literal("This world already holds " + limit
                        + " One for All lineage(s); no new lineage can be founded.").withStyle(ChatFormatting.RED));
                return EventResult.interruptFalse();
            }
            // The lineage is recorded before the bonus, so it stands even when the bonus pool is
            // empty.
            data.found(player.getUUID());
            grantFounderBonus(player);
        }
        openMenu(player);
        return EventResult.pass();
    }

    /**
     * The first holder of a clean lineage receives one permanent Unique from the starting pool.
     */
    private static void grantFounderBonus(ServerPlayer player) {
        List<ManasSkill> pool = new ArrayList<>();
        for (String id : ConfigRegistry.getConfig(ReincarnationConfig.class).Skills.startingSkills) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id));
            // The pool keeps starting skills that resolve, are not One for All, are not
            // blacklisted and are not yet held.
            if (skill != null && skill != ModSkills.ONE_FOR_ALL.get() && !OneForAllConfig.blacklisted(id)
                    && SkillAPI.getSkillsFrom(player).getSkill(skill).isEmpty()) pool.add(skill);
        }
        // No bonus when nothing qualifies; the lineage is still founded.
        if (pool.isEmpty()) return;
        ManasSkill bonus = pool.get(player.getRandom().nextInt(pool.size()));
        SkillAPI.getSkillsFrom(player).learnSkill(bonus.createDefaultInstance(), Component.literal("One for All founder bonus"));
        player.sendSystemMessage(Component.literal("You founded a clean One for All lineage and received "
                + bonus.getName().getString() + ".").withStyle(ChatFormatting.GOLD));
    }

    private static void openMenu(ServerPlayer player) {
        // Non-null here, because onActivate founds a lineage before opening the menu.
        CompoundTag lineage = OneForAllSavedData.get(player.server).heldLineage(player.getUUID());
        CompoundTag stored = lineage.getCompound("Skills");
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Stored entries carry an empty action, which handleGuiAction rejects since it has no bar.
        for (String skill : stored.getAllKeys()) entries.add(new TensuraListMenu.Entry("Stored: " + skill, "", ""));
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            String id = instance.getSkillId().toString();
            // Skills already stored are not offered again.
            if (contributable(instance.getSkill(), id) && !stored.contains(id)) {
                entries.add(new TensuraListMenu.Entry("Contribute " + id, "Store it in the lineage", "contribute|" + id));
            }
        }
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            // Only players not yet affiliated with One for All are offered the torch.
            if (other != player && !OneForAllSavedData.get(player.server).isAffiliated(other.getUUID())) {
                String name = other.getGameProfile().getName();
                // The player's name goes into the action, so the recipient is resolved by name
                // among online players.
                entries.add(new TensuraListMenu.Entry("Pass the torch to " + name, "", "pass|" + name));
            }
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ONE_FOR_ALL, "ONE FOR ALL", stored.size() + " stored skills", entries);
    }

    private static boolean contributable(ManasSkill skill, String id) {
        return skill != ModSkills.ONE_FOR_ALL.get() && !OneForAllConfig.blacklisted(id);
    }

    /** The new character may receive One for All again. */
    public static void onCharacterReset(ServerPlayer player) {
        OneForAllSavedData.get(player.getServer()).resetAffiliation(player.getUUID());
    }

    /**
     * Returns false, changing nothing, without a held lineage or for a malformed or rejected
     * action; true after a contribution or a pass.
     */
    public static boolean handleGuiAction(ServerPlayer player, String action) {
        OneForAllSavedData data = OneForAllSavedData.get(player.server);
        CompoundTag lineage = data.heldLineage(player.getUUID());
        // The limit of 2 keeps any further bars inside the second part.
        String[] p = action.split("\\|", 2);
        if (lineage == null || p.length < 2) return false;
        if (p[0].equals("contribute")) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(p[1]));
            // Everything is checked again here because the action string comes back from the menu:
            // the id must resolve, be contributable and be held by the player.
            if (skill == null || !contributable(skill, p[1]) || SkillAPI.getSkillsFrom(player).getSkill(skill).isEmpty()) return false;
            data.contribute(lineage, p[1], player.getUUID());
            player.sendSystemMessage(Component.literal("You stored " + p[1] + " in your One for All lineage.").withStyle(ChatFormatting.GOLD));
            openMenu(player);
            return true;
        }
        // null when no online player has that name.
        ServerPlayer recipient = player.server.getPlayerList().getPlayerByName(p[1]);
        // Any first part other than "pass" ends here, as do passes to oneself or to an affiliated
        // player.
        if (!p[0].equals("pass") || recipient == null || recipient == player || data.isAffiliated(recipient.getUUID())) return false;
        data.pass(lineage, recipient.getUUID());
        // The giver loses One for All once the lineage is passed.
        SkillAPI.getSkillsFrom(player).forgetSkill(ModSkills.ONE_FOR_ALL.getId());
        SkillAPI.getSkillsFrom(recipient).learnSkill(ModSkills.ONE_FOR_ALL.get().createDefaultInstance(), Component.literal("One for All"));
        // Every stored id that resolves is taught as a default instance; ids that do not resolve
        // are skipped.
        for (String id : lineage.getCompound("Skills").getAllKeys()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id));
            if (skill != null) SkillAPI.getSkillsFrom(recipient).learnSkill(skill.createDefaultInstance(), Component.literal("One for All"));
        }
        player.sendSystemMessage(Component.literal("You passed One for All to " + recipient.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.GOLD));
        recipient.sendSystemMessage(Component.literal(player.getGameProfile().getName() + " passed One for All to you, with "
                + lineage.getCompound("Skills").size() + " stored skills.").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Always returns 1 as the command result.
     */
    public static int adminResetStatus(ServerPlayer admin, ServerPlayer target) {
        OneForAllSavedData.get(admin.server).resetAffiliation(target.getUUID());
        admin.sendSystemMessage(Component.literal("Reset " + target.getGameProfile().getName()
                + "'s One for All affiliation and contributions.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static int adminResetLegacy(ServerPlayer admin, ServerPlayer target) {
        String name = target.getGameProfile().getName();
        // resetLegacy returns false when the target holds no lineage, which becomes a command
        // result of 0.
        if (!OneForAllSavedData.get(admin.server).resetLegacy(target.getUUID())) {
            admin.sendSystemMessage(Component.literal(name + " holds no One for All lineage.").withStyle(ChatFormatting.RED));
            return 0;
        }
        admin.sendSystemMessage(Component.literal("Cleared the One for All lineage held by " + name + ".").withStyle(ChatFormatting.GREEN));
        return 1;
    }
}
