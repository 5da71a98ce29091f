/*
 * Builds the Nebula list menu and carries out its button actions against NebulaSavedData. A player
 * outside any Nebula sees a create entry and one accept entry per pending invitation. A member
 * sees the Nebula's standing, invite entries for online players who are neither in a Nebula nor
 * already invited, and a leave entry. handle splits the action on "|" into a verb and an optional
 * UUID argument, changes the saved data, messages the players concerned and reopens the menu with
 * the new state.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Nebula menu (kind NEBULA). Actions: create, show, invite|player, accept|nebula and leave.
 */
public final class NebulaMenus {
    private NebulaMenus() {
    }

    public static void open(ServerPlayer player) {
        NebulaSavedData data = NebulaSavedData.get(player.getServer());
        NebulaSavedData.Nebula nebula = data.nebulaOf(player.getUUID());
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        if (nebula == null) {
            // The new Nebula's name is always the founder's name followed by "'s Nebula", fixed at
            // creation.
            entries.add(new TensuraListMenu.Entry("Create a Nebula", "Found " + name(player), "create"));
            for (NebulaSavedData.Nebula invitation : data.invitationsOf(player.getUUID())) {
                // Each accept action carries the Nebula's id, which handle resolves back through
                // data.nebula.
                entries.add(new TensuraListMenu.Entry("Accept: " + invitation.name, "Join as a member", "accept|" + invitation.id));
            }
            TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Nebula", "You are not in a Nebula", entries);
            return;
        }
        entries.add(new TensuraListMenu.Entry(nebula.name, standing(player, nebula), "show"));
        for (ServerPlayer other : player.getServer().getPlayerList().getPlayers()) {
            // Skips everyone already in a Nebula, the viewer included, and everyone already
            // invited, so each candidate appears once.
            if (data.nebulaOf(other.getUUID()) != null || nebula.invited.contains(other.getUUID())) continue;
            entries.add(new TensuraListMenu.Entry("Invite " + other.getGameProfile().getName(), "", "invite|" + other.getUUID()));
        }
        entries.add(new TensuraListMenu.Entry("Leave " + nebula.name, "", "leave"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, nebula.name,
                "Members: " + String.join(", ", nebula.members.values()), entries);
    }

    public static boolean handle(ServerPlayer player, String action) {
        // The -1 limit keeps trailing empty fields, so "invite|" gives an empty second part, which
        // uuid turns into null.
        String[] p = action.split("\\|", -1);
        NebulaSavedData data = NebulaSavedData.get(player.getServer());
        NebulaSavedData.Nebula nebula = data.nebulaOf(player.getUUID());
        switch (p[0]) {
            case "create" -> {
                // A player can be in only one Nebula, so founding is refused while nebulaOf finds
                // one.
                if (nebula != null) {
                    tell(player, "You are already in " + nebula.name + ". Leave it before founding another Nebula.", ChatFormatting.RED);
                } else {
                    nebula = data.create(name(player), player.getUUID(), player.getGameProfile().getName());
                    tell(player, "You founded " + nebula.name + ".", ChatFormatting.GREEN);
                }
            }
            case "show" -> {
                // show and leave return false, without reopening the menu, when the player has no
                // Nebula.
                if (nebula == null) return false;
                tell(player, nebula.name + ": " + standing(player, nebula), ChatFormatting.AQUA);
                tell(player, "Leader: " + nebula.members.get(nebula.leader) + " | Members: "
                        + String.join(", ", nebula.members.values()), ChatFormatting.AQUA);
            }
            case "invite" -> {
                // The target must be online now; a malformed UUID or an offline player leaves
                // target null and ends in the refusal message.
                ServerPlayer target = p.length > 1 ? player.getServer().getPlayerList().getPlayer(uuid(p[1])) : null;
                if (nebula == null || target == null || data.nebulaOf(target.getUUID()) != null) {
                    tell(player, "That player cannot be invited.", ChatFormatting.RED);
                } else {
                    data.invite(nebula, target.getUUID());
                    tell(player, "Invited " + target.getGameProfile().getName() + " to " + nebula.name + ".", ChatFormatting.GREEN);
                    tell(target, player.getGameProfile().getName() + " invited you to " + nebula.name
                            + ". Open /nebula to accept.", ChatFormatting.GREEN);
                }
            }
            case "accept" -> {
                NebulaSavedData.Nebula invitation = p.length > 1 ? data.nebula(uuid(p[1])) : null;
                // Accepting requires the player to be in no Nebula, the id to resolve, and the
                // player's UUID to still be in that Nebula's invited set.
                if (nebula != null || invitation == null || !invitation.invited.contains(player.getUUID())) {
                    tell(player, "You cannot join that Nebula.", ChatFormatting.RED);
                } else {
                    data.join(invitation, player.getUUID(), player.getGameProfile().getName());
                    // This loop runs after join, so the new member is in members and gets the join
                    // message too.
                    for (UUID member : invitation.members.keySet()) {
                        ServerPlayer online = player.getServer().getPlayerList().getPlayer(member);
                        if (online != null) tell(online, player.getGameProfile().getName() + " joined " + invitation.name + ".", ChatFormatting.GREEN);
                    }
                }
            }
            case "leave" -> {
                if (nebula == null) return false;
                // The saved data passes on the lead or dissolves the Nebula; the message uses the
                // name captured before leaving.
                data.leave(player.getUUID());
                tell(player, "You left " + nebula.name + ".", ChatFormatting.YELLOW);
            }
            // An unknown verb returns false and skips the reopen below.
            default -> {
                return false;
            }
        }
        // Every handled verb, refusals included, reopens the menu with fresh data.
        open(player);
        return true;
    }

    private static String standing(ServerPlayer player, NebulaSavedData.Nebula nebula) {
        return "Level " + NebulaConfig.level(nebula.prestige) + " | Prestige " + nebula.prestige
                + " | EP gain bonus " + Math.round(NebulaManager.epGainBonus(player) * 100) + "%";
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().getName() + "'s Nebula";
    }

    /**
     * Returns null instead of throwing for text that is not a UUID.
     */
    private static UUID uuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static void tell(ServerPlayer player, String message, ChatFormatting color) {
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }
}
