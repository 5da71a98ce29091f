// Stand-in for the host's ender dragon, written from this project's callers.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * Abstract here, unlike Minecraft's concrete dragon.
 */
public abstract class EnderDragon extends Mob implements Enemy {
    protected EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }
}
