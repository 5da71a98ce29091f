/*
 * Cancels player damage that the weak-player Constellation guard refuses. onIncomingDamage ignores
 * the client side and worlds where the game rule is off. It takes the attacker from the damage
 * source's responsible entity, so a projectile counts for the player who shot it. It then asks
 * authorizeAttack, which also checks the rule for code that calls it directly.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The weak-player Constellation guard. While the weakPlayerConstellationGuard game rule is on,
 * every player attack is checked by authorizeAttack and refused attacks are cancelled.
 */
public final class CosmicGuardEvents {
    private CosmicGuardEvents() {
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // LivingIncomingDamageEvent only fires for living entities, so the cast holds.
        LivingEntity target = (LivingEntity) event.getEntity();
        if (target.level().isClientSide()
                || !target.level().getGameRules().getBoolean(ModGameRules.WEAK_PLAYER_CONSTELLATION_GUARD)) return;
        if (event.getSource().getEntity() instanceof ServerPlayer attacker && !authorizeAttack(attacker, target)) {
            event.setCanceled(true);
        }
    }

    /**
     * Whether the attacker may harm the target under the guard: while the rule is on, an awakened
     * Constellation or Demon King may not harm a player who has not awakened. The attacker is told why.
     */
    public static boolean authorizeAttack(ServerPlayer attacker, LivingEntity target) {
        // The attack is allowed when any of these holds: the rule is off, the attacker has not
        // awakened, the target is not a player, the target is the attacker, or the target has
        // awakened. Only an awakened player hitting a different player who has not awakened
        // reaches the refusal.
        if (!target.level().getGameRules().getBoolean(ModGameRules.WEAK_PLAYER_CONSTELLATION_GUARD)
                || !CosmicAwakeningManager.isAwakened(attacker) || !(target instanceof ServerPlayer victim)
                || victim == attacker || CosmicAwakeningManager.isAwakened(victim)) return true;
        // The message is shown in the action bar, so it is not added to chat on every blocked hit.
        attacker.displayClientMessage(Component.literal("The Constellation guard protects players who have not awakened.")
                .withStyle(ChatFormatting.RED), true);
        return false;
    }
}
