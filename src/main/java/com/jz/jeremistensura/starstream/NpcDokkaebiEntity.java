/*
 * Defines an NPC Dokkaebi mob that keeps its channel's member ids as a string list in its own
 * persistent data, and turns a player's attack into a Bounty Scenario. Members are added and
 * removed by UUID string. On a qualifying hit, the loaded members that are NPC Incarnations are
 * gathered as escorts and handed, with the attacker, to BountyScenarioManager before normal damage
 * runs.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * The body of an NPC Dokkaebi, the host of a channel.
 */
public final class NpcDokkaebiEntity extends Mob {
    /**
     * Key of the list of member UUID strings inside this entity's persistent data.
     */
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
        // getList hands back a fresh empty list when the key is absent, so the put below is what
        // first stores the list. A UUID already present is left alone, so each member appears
        // once.
        ListTag members = getPersistentData().getList(MEMBERS, Tag.TAG_STRING);
        if (members.contains(StringTag.valueOf(member.toString()))) return;
        members.add(StringTag.valueOf(member.toString()));
        getPersistentData().put(MEMBERS, members);
    }

    /**
     * The NPC Incarnations among the members are its escorts; a bounty's end takes one away.
     */
    public void removeEscort(UUID escort) {
        getPersistentData().getList(MEMBERS, Tag.TAG_STRING).remove(StringTag.valueOf(escort.toString()));
    }

    /**
     * A player's first attack on a vulnerable NPC Dokkaebi starts a Bounty Scenario on that player;
     * the escorts loaded in this level take part in it.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The scenario starts only when the damage comes from a player who has no active scenario,
        // so repeated hits during one scenario do not restart it.
        if (!isInvulnerable() && source.getEntity() instanceof ServerPlayer attacker && !BountyScenarioManager.isActive(attacker)) {
            List<NpcIncarnationEntity> escorts = new ArrayList<>();
            for (Tag member : getPersistentData().getList(MEMBERS, Tag.TAG_STRING)) {
                // Members are looked up only in the attacker's level, so player members and
                // unloaded NPCs are skipped. Entries must be UUID strings, as addMember writes
                // them.
                if (attacker.serverLevel().getEntity(UUID.fromString(member.getAsString())) instanceof NpcIncarnationEntity npc) escorts.add(npc);
            }
            BountyScenarioManager.start(getUUID(), dokkaebiName(), attacker, escorts);
        }
        // Damage is applied in every case, including the hit that started the scenario.
        return super.hurt(source, amount);
    }
}
