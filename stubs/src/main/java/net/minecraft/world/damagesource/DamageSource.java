// Stand-in for the host's damage source, written from this project's callers.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public Holder<DamageType> typeHolder() { return type; }
    public DamageType type() { return type.value(); }
    /** The entity that caused the damage (the shooter of an arrow, say). */
    public Entity getEntity() { return causingEntity; }
    /** The entity that dealt the damage directly (the arrow itself, say). */
    public Entity getDirectEntity() { return directEntity; }

    public boolean is(ResourceKey<DamageType> key) {
        return type instanceof Holder.Reference<DamageType> reference && reference.key().equals(key);
    }

    /**
     * Tag membership comes from the fixed table in DamageTypes, not from tags loaded from data
     * packs.
     */
    public boolean is(TagKey<DamageType> tag) {
        return type instanceof Holder.Reference<DamageType> reference && DamageTypes.isTagged(reference.key(), tag);
    }

    /**
     * Builds a literal English text with the msgId in brackets, where the game returns a
     * translatable death.attack message keyed by msgId.
     */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String victim = killed.getDisplayName().getString();
        return Component.literal(causingEntity == null ? victim + " died (" + type().msgId() + ")"
                : victim + " was killed by " + causingEntity.getDisplayName().getString() + " (" + type().msgId() + ")");
    }
}
