/*
 * Drives the Returner menu and the moves into and out of a player's cell. openMenu builds the
 * action list depending on whether an ORIGIN record exists, handleGuiAction dispatches the chosen
 * action id, and enter and leave perform the moves. ORIGIN in the player's persistent data marks
 * being inside: enter writes it before teleporting and leave removes it afterwards. Cells and
 * camps are kept in ReturnerWorldData, while sponsorBenefitsSuspended judges by position and can
 * therefore disagree with the ORIGIN marker.
 */
package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * The Returner journey: its menu and what it suspends. A Returner enters a cell of
 * jeremis_tensura:returner_world allocated in ReturnerWorldData, landing at their camp when one is
 * set, and Return takes them back to where they stood before.
 */
public final class ReturnerManager {
    /**
     * Key of the returner dimension: enter teleports into it, and sponsorBenefitsSuspended
     * compares the player's current dimension against it.
     */
    public static final ResourceKey<Level> RETURNER_WORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));
    /**
     * Where the player stood before entering the cell; top-level persistent data, like the seals.
     */
    private static final String ORIGIN = "JeremisReturnerOrigin";

    private ReturnerManager() {
    }

    public static boolean hasReturner(ServerPlayer player) {
        // Reads the skill storage directly; enter refuses a player without the skill, but leave
        // does not check it.
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RETURNER.get()).isPresent();
    }

    /**
     * The final confirmation: enter the cell from outside, or return or set a camp from inside.
     */
    public static int openMenu(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Being inside is decided by the ORIGIN record, not by the player's dimension, so the menu
        // offers Return as long as the record exists.
        boolean inside = player.getPersistentData().contains(ORIGIN);
        if (inside) {
            CompoundTag origin = player.getPersistentData().getCompound(ORIGIN);
            // Coordinates are rounded for display; for example X 12.6 and Z -3.4 show as 13, -3,
            // and Y is not shown.
            entries.add(new TensuraListMenu.Entry("Return", "Back to " + origin.getString("Dimension") + " at "
                    + Math.round(origin.getDouble("X")) + ", " + Math.round(origin.getDouble("Z")), "return"));
            entries.add(new TensuraListMenu.Entry("Set camp here", "Entering the cell again lands at the camp", "camp"));
        } else {
            // find only looks up an existing cell; a null result means the first entry will
            // allocate one.
            ReturnerWorldData.Cell cell = ReturnerWorldData.get(player.getServer()).find(player.getUUID());
            entries.add(new TensuraListMenu.Entry("Enter your cell", cell == null ? "A cell is allocated on entry"
                    : "Cell #" + cell.index() + " at " + cell.centerX() + ", " + cell.centerZ(), "enter"));
        }
        entries.add(new TensuraListMenu.Entry("Decline", "Close without moving", "decline"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Returner",
                inside ? "Sponsor benefits are suspended inside your cell" : "Irreversible Journey", entries);
        return 1;
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        Consumer<String> failure = text -> player.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.RED));
        switch (action) {
            case "enter" -> {
                // The menu closes before the move, whether or not enter succeeds.
                player.closeContainer();
                return enter(player, failure);
            }
            case "return" -> {
                player.closeContainer();
                return leave(player, failure);
            }
            case "camp" -> {
                // Setting a camp requires standing in one's own cell by position; holding an
                // ORIGIN record is not enough.
                if (!sponsorBenefitsSuspended(player)) {
                    failure.accept("A camp can only be set inside your own Returner cell.");
                    return false;
                }
                // floor gives the block column; for example X -0.3 becomes -1, where a cast alone
                // would give 0.
                int x = (int) Math.floor(player.getX()), z = (int) Math.floor(player.getZ());
                ReturnerWorldData.get(player.getServer()).setCamp(player.getUUID(), x, z);
                player.sendSystemMessage(Component.literal("Camp set at " + x + ", " + z + ".")
                        .withStyle(ChatFormatting.GREEN));
                return true;
            }
            case "decline" -> player.closeContainer();
            default -> {
                // Unknown action ids are rejected without closing the menu.
                return false;
            }
        }
        return true;
    }

    /**
     * Takes a Returner into their cell, allocating it on the first entry.
     */
    public static boolean enter(ServerPlayer player, Consumer<String> failure) {
        String name = player.getGameProfile().getName();
        if (!hasReturner(player)) {
            failure.accept(name + " does not have the Returner Skill.");
            return false;
        }
        // A second enter while ORIGIN exists is refused, so the first recorded origin is never
        // overwritten.
        if (player.getPersistentData().contains(ORIGIN)) {
            failure.accept(name + " is already in a Returner cell.");
            return false;
        }
        ReturnerWorldData data = ReturnerWorldData.get(player.getServer());
        // allocate is called on every entry and returns the player's cell; only the first entry
        // creates it.
        ReturnerWorldData.Cell cell = data.allocate(player.getUUID());
        ReturnerWorldData.LocatedPoint camp = data.camp(player.getUUID());
        boolean atCamp = camp != null;
        CompoundTag origin = new CompoundTag();
        origin.putString("Dimension", player.level().dimension().location().toString());
        origin.putDouble("X", player.getX());
        origin.putDouble("Y", player.getY());
        origin.putDouble("Z", player.getZ());
        origin.putFloat("Yaw", player.getYRot());
        origin.putFloat("Pitch", player.getXRot());
        // ORIGIN is stored before the teleport, so the player is already marked inside when they
        // arrive.
        player.getPersistentData().put(ORIGIN, origin);
        ServerLevel level = player.getServer().getLevel(RETURNER_WORLD);
        int x = atCamp ? camp.x() : cell.centerX(), z = atCamp ? camp.z() : cell.centerZ();
        // The player lands at the block centre, at the Y of the returner world's shared spawn
        // rather than the column's own height, and keeps their facing.
        player.teleportTo(level, x + 0.5D, level.getSharedSpawnPos().getY(), z + 0.5D, Set.of(), player.getYRot(), player.getXRot());
        player.sendSystemMessage(Component.literal("You entered your Returner cell #" + cell.index() + " at " + x + ", " + z
                + ". Sponsor benefits are suspended while you are inside.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * Takes a player in a Returner cell back to where they entered it, or to the overworld spawn
     * when that dimension no longer exists.
     */
    public static boolean leave(ServerPlayer player, Consumer<String> failure) {
        if (!player.getPersistentData().contains(ORIGIN)) {
            failure.accept(player.getGameProfile().getName() + " is not in a Returner cell.");
            return false;
        }
        CompoundTag origin = player.getPersistentData().getCompound(ORIGIN);
        // tryParse gives null for a malformed string, and getLevel gives null for a dimension the
        // server lacks; both cases fall back to the overworld.
        ResourceLocation id = ResourceLocation.tryParse(origin.getString("Dimension"));
        ServerLevel level = id == null ? null : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            level = player.getServer().overworld();
            // The fallback writes the spawn position into the origin tag so the single teleport
            // below reads it; yaw and pitch still come from the saved record.
            origin.putDouble("X", level.getSharedSpawnPos().getX() + 0.5D);
            origin.putDouble("Y", level.getSharedSpawnPos().getY());
            origin.putDouble("Z", level.getSharedSpawnPos().getZ() + 0.5D);
        }
        player.teleportTo(level, origin.getDouble("X"), origin.getDouble("Y"), origin.getDouble("Z"), Set.of(),
                origin.getFloat("Yaw"), origin.getFloat("Pitch"));
        player.getPersistentData().remove(ORIGIN);
        player.sendSystemMessage(Component.literal("You returned to your original world.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * True while the player stands in the Returner world inside their own cell.
     */
    public static boolean sponsorBenefitsSuspended(ServerPlayer player) {
        if (!player.level().dimension().equals(RETURNER_WORLD)) return false;
        // Ownership is judged by whichever cell nearestCell returns for the player's X and Z; a
        // null cell means benefits are not suspended.
        ReturnerWorldData.LocatedCell cell = ReturnerWorldData.get(player.getServer()).nearestCell(player.getX(), player.getZ());
        // Only the cell's owner is suspended; another player standing in the same cell keeps their
        // benefits.
        return cell != null && cell.owner().equals(player.getUUID());
    }
}
