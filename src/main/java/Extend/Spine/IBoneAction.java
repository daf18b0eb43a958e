/*
 * Binds a transform link between a Spine bone and another actor when the action runs. IRun
 * resolves the acting actor's Spine, a target found by name through the parent lookup, and the
 * bone by name, then adds an anonymous component under the action's name whose per-frame Update
 * applies the link in the chosen direction.
 */
package Extend.Spine;

import JalneTor.IObject.IAction.IAction;
import JalneTor.IObject.IComponent.IComponent;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.JsonHelper;

import i2.PixelPos;

import com.esotericsoftware.spine.Bone;

/** Bone Actor */
public class IBoneAction extends IAction {

    public enum Type { BoneToActor, ActorToBone }
    public Type type = Type.BoneToActor;
    public String bone = "";
    public String targetActor = "";

    @Override
    public JsonValue ToJson() {
        return JsonHelper.toJson(this);
    }

    /**
     * The bone's world point is mapped into the target's parent space, so the actor sits on the
     * bone whatever transform its parent has.
     */
    private void BoneToActor(Bone bone, Actor target) {
        PixelPos vec = new PixelPos(bone.getWorldX(), bone.getWorldY());
        target.getParent().stageToLocalCoordinates(vec);
        target.setPosition(vec.x, vec.y);
        target.setScale(bone.getWorldScaleX(), bone.getWorldScaleY());
        target.setRotation(bone.getWorldRotationX());
    }

    private void ActorToBone(Bone bone, Actor target) {

    }

    @Override
    public void IRun() {
        Spine spine = (Spine) acIActor.GetActor();
        // Target and bone are looked up only once, here, and captured by the component, so later
        // renames do not re-resolve.
        Actor target = acIActor.IParentFind(targetActor).GetActor();
        Bone bone = spine.getSkeleton().findBone(this.bone);
        acIActor.iComponents.Add(name, new IComponent() {
            @Override
            public JsonValue ToJson() {
                return JsonHelper.toJson(this);
            }

            @Override
            public void Update(float delta) {
                // The action's type field is read on every update, so changing it later switches
                // direction without re-running.
                if (type == Type.BoneToActor) {
                    BoneToActor(bone, target);
                } else {
                    ActorToBone(bone, target);
                }
            }
        });
    }

    public Array<String> boneData() {
        return ((Spine) GetIActor().GetActor()).GetBoneNames();
    }

}
