package com.jz.jeremistensura.starstream;

import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * The body of an NPC Dokkaebi, the host of a channel.
 */
public final class NpcDokkaebiEntity extends Mob {
    private static final String MEMBERS = "JeremisDokkaebiMembers";

    public NpcDokkaebiEntity(EntityType<? extends NpcDokkaebiEntity> type, Level level) {
        super(type, level);
    }

    public String dokkaebiName() {
        return getName().getString();
    }

    /**
     * Adds a player or NPC Incarnation to the channel's members, kept in the Dokkaebi's data.
     */
    public void addMember(UUID member) {
        ListTag members = getPersistentData().getList(MEMBERS, Tag.TAG_STRING);
        if (members.contains(StringTag.valueOf(member.toString()))) return;
        members.add(StringTag.valueOf(member.toString()));
        getPersistentData().put(MEMBERS, members);
    }

    public void removeEscort(UUID escort) {
        throw new UnsupportedOperationException("not written yet");
    }
}
