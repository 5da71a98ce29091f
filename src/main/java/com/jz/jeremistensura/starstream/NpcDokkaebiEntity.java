package com.jz.jeremistensura.starstream;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * The body of an NPC Dokkaebi, the host of a channel.
 */
public final class NpcDokkaebiEntity extends Mob {
    public NpcDokkaebiEntity(EntityType<? extends NpcDokkaebiEntity> type, Level level) {
        super(type, level);
    }

    public String dokkaebiName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addMember(UUID member) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void removeEscort(UUID escort) {
        throw new UnsupportedOperationException("not written yet");
    }
}
