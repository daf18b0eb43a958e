package Extend.Spine;

import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.assets.JsonHelper;
import app.assets.StoreUtils;

import i2.PixelPos;

import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;

/**
 * Links a Spine bone to another actor each frame: BoneToActor moves the target actor onto the
 * bone, ActorToBone moves the bone onto the target actor.
 */
public class IBone extends IComponent {

    public enum BoneType { BoneToActor, ActorToBone }
    public BoneType boneType = BoneType.BoneToActor;
    public String spineActor = "";
    public String boneName = "";
    public String targetActor = "";
    public String align = "";
    public boolean scale = true;
    public boolean rotate = true;

    /** tính toán */
    private transient int alignData;
    private transient Spine spine;
    private transient Bone bone;
    private transient Actor target;

    @Override
    public JsonValue ToJson() {
        return JsonHelper.toJson(this);
    }

    @Override
    protected void Editor_OnChangeValue() {
        Refresh();
    }

    @Override
    public void Refresh() {
        alignData = StoreUtils.parseAlignment(align);
        // Cleared first, so a name that no longer resolves stops the link instead of keeping the old one.
        bone = null;
        AppUtils.runSafely(() -> {
            spine = (Spine) GetIActor().IParentFind(spineActor).GetActor();
            target = GetIActor().IParentFind(targetActor).GetActor();
            bone = spine.getSkeleton().findBone(boneName);
        });
    }

    @Override
    public void Update(float delta) {
        // Nothing runs until Refresh has found a bone.
        if (bone == null) return;
        if (boneType == BoneType.BoneToActor) {
            PixelPos vec = new PixelPos(bone.getWorldX(), bone.getWorldY());
            // Bone world coordinates are treated as stage coordinates and mapped into the target's
            // parent, because setPosition works in parent space.
            target.getParent().stageToLocalCoordinates(vec);
            target.setPosition(vec.x, vec.y, alignData);
            if (scale) target.setScale(bone.getWorldScaleX(), bone.getWorldScaleY());
            if (rotate) target.setRotation(bone.getWorldRotationX());
        } else {
            PixelPos vec = (PixelPos) target.localToStageCoordinates(new PixelPos());
            // The bone position is local to its parent bone, so the stage point is converted
            // through the parent's world transform.
            // The root bone has no parent: its position is local to the placed, scaled skeleton.
            Skeleton skeleton = spine.getSkeleton();
            if (bone.getParent() == null) vec.set((vec.x - skeleton.getX()) / skeleton.getScaleX(), (vec.y - skeleton.getY()) / skeleton.getScaleY());
            else bone.getParent().worldToLocal(vec);
            bone.setPosition(vec.x, vec.y);
        }
    }

    public Array<String> boneNameData() {
        // Returns an empty list until Refresh has resolved the Spine actor.
        if (spine == null) return Array.with();
        return spine.GetBoneNames();
    }

    public String note() {
        return "BoneToActor -> Actor sẽ follow theo Bone";
    }

}
