/*
 * Stores each player's channel membership as a contract compound under PlayerPersisted and answers
 * who owns a player's channel. Joining writes the contract and also adds the player to the NPC
 * Dokkaebi's member list. A sponsor breach deletes the contract. Chat routing compares every
 * online player's channel owner with the speaker's. Channel names come from the online owner
 * player, else the loaded NPC Dokkaebi, else a fixed fallback.
 */
package com.jz.jeremistensura.starstream;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Dokkaebi channels: their owners, members and contracts.
 */
public final class StarStreamManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String CHANNEL_CONTRACT = "JeremisStarStreamContract";

    private StarStreamManager() {
    }

    /**
     * The terms of a channel membership: whether it is a Behind-the-Scenes Contract, the
     * Dokkaebi's percent of sponsored Coins, and whether the member may receive a Sponsor, kill
     * players and use the Dokkaebi Bag.
     */
    public record ContractTerms(boolean behindTheScenes, int dokkaebiShare, boolean sponsorAllowed,
                                boolean playerKillsAllowed, boolean bagAccess) {
    }

    /**
     * The Dokkaebi whose channel the player is in, or null.
     */
    public static UUID channelOwner(ServerPlayer player) {
        CompoundTag channel = player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(CHANNEL_CONTRACT);
        // A player with no contract, or with a contract that has no owner, gets null; every other
        // method treats null as not being in a channel.
        return channel.hasUUID("ChannelOwner") ? channel.getUUID("ChannelOwner") : null;
    }

    /**
     * The player becomes a member of the NPC Dokkaebi's channel on these terms.
     */
    public static void joinNpcDokkaebiChannel(ServerPlayer player, NpcDokkaebiEntity dokkaebi, ContractTerms terms) {
        CompoundTag channel = new CompoundTag();
        channel.putUUID("ChannelOwner", dokkaebi.getUUID());
        channel.putBoolean("BehindTheScenes", terms.behindTheScenes());
        channel.putInt("DokkaebiShare", terms.dokkaebiShare());
        channel.putBoolean("SponsorAllowed", terms.sponsorAllowed());
        channel.putBoolean("PlayerKillsAllowed", terms.playerKillsAllowed());
        channel.putBoolean("BagAccess", terms.bagAccess());
        // The copy is edited and put back under PlayerPersisted, which also creates that compound
        // for a player who had none. Any earlier contract is replaced in full, so a player is in
        // one channel at a time.
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED).copy();
        persisted.put(CHANNEL_CONTRACT, channel);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
        // The player's id also goes into the Dokkaebi's own member list.
        dokkaebi.addMember(player.getUUID());
    }

    /**
     * Called once a player accepts a Sponsor: a member whose terms forbid a Sponsor has broken
     * them, and leaves the contract and the channel (re-entry stays open).
     */
    public static void recordSponsorBreach(ServerPlayer player) {
        // When the player has an owner the contract exists, so this is the stored compound and
        // removing from it changes the player's data directly.
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        UUID owner = channelOwner(player);
        // Nothing happens for a player outside any channel or whose contract allows a Sponsor. A
        // contract missing the flag counts as forbidding a Sponsor.
        if (owner == null || persisted.getCompound(CHANNEL_CONTRACT).getBoolean("SponsorAllowed")) return;
        persisted.remove(CHANNEL_CONTRACT);
        player.sendSystemMessage(Component.literal("Receiving a Sponsor broke your contract with " + channelName(player, owner)
                + ". You were removed from the channel.").withStyle(ChatFormatting.RED));
    }

    /**
     * A channel member's chat goes to the channel's members alone (and to its owner, when that
     * owner is a player); false when the speaker is in no channel.
     */
    public static boolean routeChannelChat(ServerPlayer speaker, Component message) {
        UUID owner = channelOwner(speaker);
        if (owner == null) return false;
        Component line = Component.literal("[" + channelName(speaker, owner) + "'s channel] <" + speaker.getGameProfile().getName() + "> ")
                .append(message);
        for (ServerPlayer player : speaker.getServer().getPlayerList().getPlayers()) {
            // The speaker passes the second test and sees their own line. An NPC owner never
            // matches a player UUID, so only the members receive it.
            if (player.getUUID().equals(owner) || owner.equals(channelOwner(player))) player.sendSystemMessage(line);
        }
        return true;
    }

    /**
     * Prefers the online player with the owner's id, then a loaded NPC Dokkaebi, and falls back to
     * "Dokkaebi" when neither is found.
     */
    private static String channelName(ServerPlayer member, UUID owner) {
        ServerPlayer player = member.getServer().getPlayerList().getPlayer(owner);
        if (player != null) return player.getGameProfile().getName();
        NpcDokkaebiEntity dokkaebi = NpcDokkaebiManager.find(member.getServer(), owner);
        return dokkaebi == null ? "Dokkaebi" : dokkaebi.dokkaebiName();
    }
}
