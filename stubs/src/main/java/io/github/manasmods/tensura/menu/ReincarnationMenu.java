// Stand-in for Tensura's reincarnation menu, written from this project's callers.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

public final class ReincarnationMenu {
    /** The reincarnation settings that the menu and the reset scroll read. */
    public static final ReincarnationConfig PLAYER_CONFIG = ConfigRegistry.getConfig(ReincarnationConfig.class);

    private ReincarnationMenu() {
    }
}
