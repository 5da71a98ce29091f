/*
 * An item that, on the server only, asks NpcSponsorManager to reset the sponsor bond and removes
 * one from the held stack when that call returns true.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.npc.NpcSponsorManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The Sponsor Severance Seal: using it ends the NPC Sponsor bond and restarts offer progression;
 * it is consumed only when the bond was ended.
 */
public final class SponsorSeveranceSealItem extends Item {
    public SponsorSeveranceSealItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer && NpcSponsorManager.resetWithSeveranceSeal(serverPlayer)) {
            player.getItemInHand(hand).shrink(1);
        }
        // PASS is returned in every case, even after the seal was spent.
        return InteractionResult.PASS;
    }
}
