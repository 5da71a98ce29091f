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
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED).copy();
        persisted.put(CHANNEL_CONTRACT, channel);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
        dokkaebi.addMember(player.getUUID());
    }

    /**
     * Called when the player receives a Sponsor. A channel contract that forbids one is broken:
     * the action stands, and the player leaves the contract and the channel, held in
     * PlayerPersisted under CHANNEL_CONTRACT.
     */
    public static void recordSponsorBreach(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        CompoundTag contract = persisted.getCompound(CHANNEL_CONTRACT);
        if (contract.isEmpty() || contract.getBoolean("SponsorAllowed")) return;
        persisted.remove(CHANNEL_CONTRACT);
        player.sendSystemMessage(Component.literal("You received a Sponsor against your channel contract and were removed from the channel.")
                .withStyle(ChatFormatting.RED));
    }

    public static boolean routeChannelChat(ServerPlayer speaker, Component message) {
        throw new UnsupportedOperationException("not written yet");
    }
}
