// Stand-in for the host's enderman, written from this project's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
        // Speed stays 0.7 here, not Minecraft's 0.3.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0D);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(7.0D);
        setHealth(getMaxHealth());
    }
}
