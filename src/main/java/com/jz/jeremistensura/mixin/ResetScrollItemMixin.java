/*
 * Hooks the reset scroll item with two injections at the head of its static methods. One clears
 * the addon's stored character progress before a full reset runs. The other can force the
 * full-reset check to return false, depending on the player's current race.
 */
package com.jz.jeremistensura.mixin;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.race.ChickenRace;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.scenario.BanquetContractManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.menu.ReincarnationMenu;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Clears the addon's saved character state when a reset scroll resets
 * everything, and blocks the full-reset shortcut for unfinished races.
 */
@Mixin(value = ResetScrollItem.class, remap = false)
public abstract class ResetScrollItemMixin {
    /**
     * Injecting at HEAD means these managers clear their data before the scroll's own reset logic
     * runs.
     */
    @Inject(method = "resetEverything", at = @At("HEAD"))
    private static void jeremisTensura$resetAddonCharacterState(ServerPlayer player, CallbackInfo ci) {
        BanquetContractManager.onCharacterReset(player);
        OneForAllManager.onCharacterReset(player);
        CosmicAwakeningManager.onCharacterReset(player);
        ConstellationData.resetDokkaebiProgress(player);
        TranscendenceManager.onCharacterReset(player);
        PlayerRaceStats.onCharacterReset(player);
    }

    /**
     * While the race counter is enabled, a chicken or a dokkaebi below king
     * stage never counts as a full reset.
     */
    @Inject(method = "isFullReset", at = @At("HEAD"), cancellable = true)
    private static void jeremisTensura$rejectDokkaebiRebirthShortcut(ServerPlayer player,
                                                                     CallbackInfoReturnable<Boolean> cir) {
        // With the race counter turned off, the original isFullReset result is used unchanged.
        if (!ReincarnationMenu.PLAYER_CONFIG.ResetScroll.raceCounter) return;
        // A player with no race falls through to the original check.
        ManasRaceInstance instance = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        if (instance == null) return;
        if (instance.getRace() instanceof ChickenRace) {
            // Setting a return value in a cancellable HEAD injection cancels the original method,
            // so its own logic never runs for chickens.
            cir.setReturnValue(false);
            return;
        }
        // A king-stage dokkaebi and every other race leave cir untouched, so the original method
        // decides.
        if (instance.getRace() instanceof DokkaebiRace dokkaebi
                && dokkaebi.stage() != DokkaebiRace.Stage.KING) {
            cir.setReturnValue(false);
        }
    }
}
