// Stand-in for the host's player model, written from this project's callers.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.player.Player;

public class PlayerModel extends HumanoidModel<Player> {
    public PlayerModel() {
        // Bakes its own layer rather than taking a baked part and a slim flag.
        super(LayerDefinition.create(createMesh(CubeDeformation.NONE, 0.0F), 64, 64).bakeRoot());
    }
}
