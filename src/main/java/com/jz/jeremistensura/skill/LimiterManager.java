/*
 * Keeps a percentage per seal in the player's persistent data under "PlayerPersisted" and
 * reapplies them every player tick while that compound holds any key. Menu entries carry
 * "seal|step" actions; handle parses one, clamps it to the seal's cap, writes it back, applies it
 * and reopens the menu. Attribute seals become multiplicative modifiers with fixed ids, removed
 * and re-added each time so they never stack. MP and Aura have no attribute here and are only
 * clamped against a sealed share of their maximum.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.TickEvent;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Limiter: seals on HP, SHP, usable MP and Aura, melee damage and movement speed, set from its
 * HUB menu. Each seal is a percentage kept in the player's persisted data; tightening discards
 * the excess, releasing refills nothing.
 */
public final class LimiterManager {
    /**
     * The order sets the menu order, and each name also serves as the tag key and the modifier id
     * suffix.
     */
    private static final String[] SEALS = {"hp", "shp", "mp", "aura", "damage", "speed"};
    private static final String KEY = "JeremisLimiterSeals";
    private static boolean initialized;

    private LimiterManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Any activation of Limiter opens the menu, whatever the key or mode.
        SkillEvents.ACTIVATE_SKILL.register((skill, entity, keyNumber, mode) -> {
            if (skill != null && !skill.isEmpty() && skill.get().getSkill() == ModSkills.LIMITER.get() && entity instanceof ServerPlayer player) {
                open(player);
            }
            return EventResult.pass();
        });
        TickEvent.PLAYER_POST.register(player -> {
            // A seal released to 0 still leaves its key, so apply keeps running and removes the
            // modifier.
            if (player instanceof ServerPlayer serverPlayer && !seals(serverPlayer).isEmpty()) apply(serverPlayer);
        });
    }

    private static CompoundTag seals(ServerPlayer player) {
        // getCompound yields a new empty compound when a key is absent, which is why handle writes
        // both levels back.
        return player.getPersistentData().getCompound("PlayerPersisted").getCompound(KEY);
    }

    private static int cap(String seal) {
        // Speed stops at 80 so at least a fifth of movement remains; the rest stop at 99 so at
        // least 1% remains.
        return seal.equals("speed") ? 80 : 99;
    }

    public static void open(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String seal : SEALS) {
            String name = seal.toUpperCase(Locale.ROOT);
            String sealed = "Sealed " + seals(player).getInt(seal) + "% of " + cap(seal) + "%";
            entries.add(new TensuraListMenu.Entry(name + " +1%", sealed, seal + "|1"));
            entries.add(new TensuraListMenu.Entry(name + " +10%", sealed, seal + "|10"));
            entries.add(new TensuraListMenu.Entry(name + " MAXIMUM", sealed, seal + "|max"));
            entries.add(new TensuraListMenu.Entry(name + " RELEASE", sealed, seal + "|release"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "LIMITER", "Seal your power; your real EP is unchanged.", "limiter", entries);
    }

    public static boolean handle(ServerPlayer player, String action) {
        String[] p = action.split("\\|");
        // Rejects anything other than exactly a known seal and a known step separated by one bar.
        if (p.length != 2 || !List.of(SEALS).contains(p[0]) || !List.of("1", "10", "max", "release").contains(p[1])) return false;
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        CompoundTag seals = persisted.getCompound(KEY);
        int sealed = switch (p[1]) {
            case "max" -> cap(p[0]);
            case "release" -> 0;
            // Steps add up and are clamped, e.g. an HP seal of 95 plus 10 becomes 99.
            default -> Math.min(cap(p[0]), seals.getInt(p[0]) + Integer.parseInt(p[1]));
        };
        seals.putInt(p[0], sealed);
        // Both compounds are put back because either may be a new, detached one when it was
        // missing.
        persisted.put(KEY, seals);
        player.getPersistentData().put("PlayerPersisted", persisted);
        apply(player);
        player.sendSystemMessage(Component.literal("Limiter: " + p[0].toUpperCase(Locale.ROOT) + " sealed at " + sealed + "%."));
        open(player);
        return true;
    }

    /** Lowers the sealed attributes and discards HP, SHP, MP and Aura above the sealed share. */
    private static void apply(ServerPlayer player) {
        CompoundTag seals = seals(player);
        seal(player, Attributes.MAX_HEALTH, "hp", seals);
        seal(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "shp", seals);
        seal(player, Attributes.ATTACK_DAMAGE, "damage", seals);
        seal(player, Attributes.MOVEMENT_SPEED, "speed", seals);
        // After max health drops, current health is clamped to it.
        player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // SHP is clamped to the attribute's value after the seal, so it follows the modifier set
        // above.
        existence.setSpiritualHealth(Math.min(existence.getSpiritualHealth(), player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
        // Caps MP at the unsealed share of the maximum, e.g. a max of 1,000 with a 30% seal keeps
        // at most 700; released MP is not refilled.
        existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(player) * (1.0D - seals.getInt("mp") / 100.0D)));
        existence.setAura(Math.min(existence.getAura(), EnergyHelper.getMaxAura(player) * (1.0D - seals.getInt("aura") / 100.0D)));
    }

    private static void seal(ServerPlayer player, Holder<Attribute> attribute, String seal, CompoundTag seals) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "limiter_" + seal);
        // The old modifier is removed first, so a changed or released seal replaces it instead of
        // adding to it.
        player.getAttribute(attribute).removeModifier(id);
        if (seals.getInt(seal) > 0) {
            player.getAttribute(attribute).addOrReplacePermanentModifier(
                    new AttributeModifier(id, -seals.getInt(seal) / 100.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
