// Stand-in for the host's wither, written from this project's callers.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Abstract here, unlike Minecraft's concrete wither.
 */
public abstract class WitherBoss extends Monster {
    protected WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }
}
