// Stand-in for the host's iron golem, written from this project's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob implements NeutralMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.25D);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(15.0D);
        setHealth(getMaxHealth());
    }
}
