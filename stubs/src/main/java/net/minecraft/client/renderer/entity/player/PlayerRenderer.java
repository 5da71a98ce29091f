// Stand-in for the host's player renderer, written from this project's callers.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;

public class PlayerRenderer {
    private final PlayerModel model = new PlayerModel();

    public PlayerModel getModel() { return model; }
}
