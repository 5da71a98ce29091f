// Stand-in for the host's armor stand, written from this project's callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Abstract here, unlike Minecraft's concrete armor stand.
 */
public abstract class ArmorStand extends LivingEntity {
    protected ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }
}
