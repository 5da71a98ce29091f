/*
 * Schedules and runs a Constellation boss's special attack on a timer stored in the entity's
 * persistent data. prepare is called at spawn to store the constellation id and the first due
 * time. The caller then passes the current game time to tick, which fires only when the boss and
 * target are alive, within range and the due time has come. tick reschedules the attack before
 * dealing damage, and its true result tells the caller that the attack this tick was handled.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.util.ConstellationDamageHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The special attacks of Constellation bosses: every five seconds a boss within 16 blocks of its
 * target strikes it with its authority for the ordinary damage its caller names.
 */
public final class ConstellationBossCombat {
    /**
     * The game time of the boss's next special attack, in its persistent data.
     */
    private static final String NEXT_SPECIAL = "JeremisConstellationNextSpecial";
    /**
     * In game ticks: 100 ticks is five seconds at 20 ticks per second.
     */
    private static final long SPECIAL_INTERVAL = 100L;

    private ConstellationBossCombat() {
    }

    /**
     * Gives a freshly spawned boss its constellation and one interval before the first special.
     */
    public static void prepare(ConstellationManifestationEntity entity, NpcConstellation constellation) {
        entity.setConstellationId(constellation.id());
        // Without this, the missing key reads as 0 and the first tick would fire the special at
        // once.
        entity.getPersistentData().putLong(NEXT_SPECIAL, entity.level().getGameTime() + SPECIAL_INTERVAL);
    }

    /**
     * Returns true when it handled this tick's attack on the target.
     */
    public static boolean tick(ConstellationManifestationEntity entity, ServerPlayer target, long now, float ordinaryDamage) {
        // Squared distances avoid a square root; 16² = 256 is the 16-block range. Any failed check
        // leaves the schedule untouched.
        if (!entity.isAlive() || !target.isAlive() || entity.distanceToSqr(target) > 16.0D * 16.0D
                || now < entity.getPersistentData().getLong(NEXT_SPECIAL)) return false;
        // Rescheduled first: with now = 1,000 the next special is due at 1,100, whatever the
        // damage call does.
        entity.getPersistentData().putLong(NEXT_SPECIAL, now + SPECIAL_INTERVAL);
        // An id that matches no constellation falls back to the name "Constellation".
        String name = NpcConstellation.byIdOrName(entity.getConstellationId()).map(NpcConstellation::displayName).orElse("Constellation");
        target.sendSystemMessage(Component.literal("The constellation '" + name + "' unleashes its authority upon you.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        ConstellationDamageHelper.deal(entity, target, ordinaryDamage, true);
        return true;
    }
}
