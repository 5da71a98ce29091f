// Stand-in for Tensura's target selection helper, written from this project's callers.
package io.github.manasmods.tensura.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {
    }

    /** The living entity the player looks at within the range, or null. */
    public static LivingEntity getTargetingEntity(Player player, double range, boolean throughBlocks) {
        throw new UnsupportedOperationException("not written yet");
    }
}
