// Stand-in for the host's player model, written from this project's callers.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel {
    public final ModelPart head = new ModelPart();
}
