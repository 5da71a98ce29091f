package com.jz.jeremistensura.starstream;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Dokkaebi channels: their owners, members and contracts.
 */
public final class StarStreamManager {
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

    public static UUID channelOwner(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void joinNpcDokkaebiChannel(ServerPlayer player, NpcDokkaebiEntity dokkaebi, ContractTerms terms) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void recordSponsorBreach(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean routeChannelChat(ServerPlayer speaker, Component message) {
        throw new UnsupportedOperationException("not written yet");
    }
}
