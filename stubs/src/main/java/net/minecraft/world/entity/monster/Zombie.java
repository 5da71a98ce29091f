// Stand-in for the host's zombie, the plain hostile mob that the console spawns for scenarios; written from
// this project's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        // Armor stays 0 here, not Minecraft's 2.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23D);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3.0D);
        setHealth(getMaxHealth());
    }
}
