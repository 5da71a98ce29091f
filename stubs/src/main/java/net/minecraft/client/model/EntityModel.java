// Stand-in for the host's entity model, written from this project's callers.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/**
 * Has no posing or drawing methods here, unlike the host's model.
 */
public abstract class EntityModel<T extends Entity> {
}
