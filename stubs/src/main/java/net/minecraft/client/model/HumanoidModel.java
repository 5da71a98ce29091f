// Stand-in for the host's humanoid model, written from this project's callers.
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head;

    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
    }

    public static MeshDefinition createMesh(CubeDeformation deformation, float yOffset) {
        // Only part names; the deformation and offset are ignored and no cubes are built.
        return new MeshDefinition(List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"));
    }
}
