// Stand-in for Tensura's own EP changes on death, written from this project's callers (the decimal EP rules
// measure them between their HIGHEST and LOWEST death listeners, and between death and respawn).
package io.github.manasmods.tensura.event;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class TensuraEpEvents {
    /** The share of the victim's EP that its killer's base max EP grows by. */
    private static final double KILL_SHARE = 0.1D;
    /** The share of base max EP that a player loses on death. */
    private static final double DEATH_PENALTY = 0.1D;

    private TensuraEpEvents() {
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        if (event.getSource().getEntity() instanceof LivingEntity killer && killer != victim) {
            double gain = TensuraStorages.getExistenceFrom(victim).getEP() * KILL_SHARE;
            EnergyHelper.setBaseMaxEP(killer, EnergyHelper.getBaseMaxEP(killer) + gain);
        }
        if (victim instanceof Player) EnergyHelper.setBaseMaxEP(victim, EnergyHelper.getBaseMaxEP(victim) * (1.0D - DEATH_PENALTY));
    }
}
