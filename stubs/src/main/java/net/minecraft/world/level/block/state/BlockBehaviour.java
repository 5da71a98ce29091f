// Stand-in for the host's block behaviour, written from this project's callers.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    private final boolean air;

    protected BlockBehaviour(Properties properties) {
        this.air = properties.air;
    }

    boolean isAir() { return air; }

    /** A right-click with no item: the plain block does nothing. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        private boolean air;
        private float destroyTime;
        private float explosionResistance;

        public static Properties of() { return new Properties(); }

        public Properties air() {
            this.air = true;
            return this;
        }

        /** How long breaking takes and how much blast it resists; a negative time can't be broken. */
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }
    }
}
