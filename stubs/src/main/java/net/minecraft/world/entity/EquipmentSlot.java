// Stand-in for the host's equipment slot, written from this project's callers.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0),
    OFFHAND(Type.HAND, 1),
    FEET(Type.ARMOR, 0),
    LEGS(Type.ARMOR, 1),
    CHEST(Type.ARMOR, 2),
    HEAD(Type.ARMOR, 3);

    private final Type type;
    private final int index;

    EquipmentSlot(Type type, int index) {
        this.type = type;
        this.index = index;
    }

    public Type getType() { return type; }
    /** The slot's index within its type (armor slots: feet 0 to head 3). */
    public int getIndex() { return index; }

    public enum Type {
        HAND,
        ARMOR
    }
}
