// Stand-in for the host's explosion, written from this project's callers.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class Explosion {
    private final Entity source;

    public Explosion(Entity source) {
        this.source = source;
    }

    /** The entity that exploded or set off the explosion, if any. */
    public Entity getDirectSourceEntity() { return source; }
}
