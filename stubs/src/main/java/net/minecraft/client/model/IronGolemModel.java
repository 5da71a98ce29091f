// Stand-in for the host's iron golem model, written from this project's callers.
package net.minecraft.client.model;

import net.minecraft.world.entity.animal.IronGolem;

public class IronGolemModel<T extends IronGolem> extends EntityModel<T> {
}
