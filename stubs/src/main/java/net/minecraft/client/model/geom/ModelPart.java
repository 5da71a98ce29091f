// Stand-in for the host's model part, written from this project's callers.
package net.minecraft.client.model.geom;

public class ModelPart {
    public float xRot;
    public float yRot;
}
