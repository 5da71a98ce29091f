// Stand-in for the host's block behaviour, written from this project's callers.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    private final boolean air;

    protected BlockBehaviour(Properties properties) {
        this.air = properties.air;
    }

    boolean isAir() { return air; }

    public static class Properties {
        private boolean air;

        public static Properties of() { return new Properties(); }

        public Properties air() {
            this.air = true;
            return this;
        }
    }
}
