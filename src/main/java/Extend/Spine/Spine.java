package Extend.Spine;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.esotericsoftware.spine.utils.SkeletonActor;
import com.esotericsoftware.spine.utils.SkeletonActorPool;

import com.badlogic.gdx.graphics.g2d.Batch;

import com.badlogic.gdx.graphics.Color;

import i2.PixelPos;

import app.assets.GameAssets;

import JalneTor.AssetData.AssetData;

import com.badlogic.gdx.assets.AssetManager;

import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.BoneData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.Skin;

/**
 * Scene2d actor that draws a pooled SkeletonActor's skeleton, with one pool for each SkeletonData.
 */
public class Spine extends SkeletonActor {

    /**
     * Created only in SpineInit; Obtain and Free fail if it has not been called first.
     */
    private static ObjectMap<SkeletonData, SkeletonActorPool> poolMap;
    private static SkeletonRenderer renderer;

    public static Array<String> GetAnimations(SkeletonData skeletonData) {
        if (skeletonData == null) return Array.with();
        Array<String> result = new Array<>();
        for (Animation animation : skeletonData.getAnimations()) result.add(animation.getName());
        return result;
    }

    public static Array<String> GetSkins(SkeletonData skeletonData) {
        if (skeletonData == null) return Array.with();
        Array<String> result = new Array<>();
        for (Skin s : skeletonData.getSkins()) result.add(s.getName());
        return result;
    }

    public static Array<String> GetBones(SkeletonData skeletonData) {
        if (skeletonData == null) return Array.with();
        Array<String> result = new Array<>();
        for (BoneData bone : skeletonData.getBones()) result.add(bone.getName());
        // Bone names are sorted here, unlike the animation and skin lists.
        result.sort();
        return result;
    }

    /** Asset kind of skeleton files (package/spine/<name>.json). */
    public static final String kind = "spine";

    /** Datas */
    public float delX, delY;

    /** run time */
    protected SkeletonActor skeletonActor;

    /** Khởi tạo Spine và Render */
    public static void SpineInit() {
        // map pool theo SkeletonData
        poolMap = new ObjectMap<>();
        // khởi tạo Renderer
        renderer = new SkeletonRenderer();
        // Atlases are expected to have premultiplied alpha.
        renderer.setPremultipliedAlpha(true);
    }

    /** Sets up Spine and lets the asset manager load SkeletonData (with the atlas named in a SkeletonDataLoaderParameter). */
    public static void SetLoader() {
        SpineInit();
        AssetManager manager = GameAssets.instance.assetManager;
        manager.setLoader(SkeletonData.class, new SkeletonDataLoader(manager.getFileHandleResolver()));
        AssetData.NewKind(kind, "json");
        // Nodes are keyed by name, so the atlas of skeleton "x" is the package's textureAtlas node
        // "x_atlas" (as particles use "particle_atlas"); the manager loads it first as a dependency.
        GameAssets.instance.nodeListeners.put(kind, node -> {
            // Every listener sees every node of a kind that loadNode does not handle itself.
            if (!node.kind.equals(kind)) return;
            String atlas = GameAssets.instance.getPackage(node.pack).Get(node.name + "_atlas").GetUrl();
            manager.load(node.GetUrl(), SkeletonData.class, new SkeletonDataLoader.SkeletonDataLoaderParameter(atlas));
        });
    }

    /**
     * Lấy SkeletonActor từ pool, nếu không có thì tạo mới
     * @param skeletonData : File Spine đc load
     * @return SkeletonActor
     */
    private static SkeletonActor Obtain(SkeletonData skeletonData) {
        // pool theo skeletonData
        SkeletonActorPool spool = poolMap.get(skeletonData);
        // nếu chưa có thì khởi tạo pool
        if (spool == null) {
            // Each pool shares one AnimationStateData built from its skeleton, so mix settings
            // apply to every actor taken from that pool.
            spool = new SkeletonActorPool(renderer, skeletonData, new AnimationStateData(skeletonData)) {
                @Override protected SkeletonActor newObject() { return new SkeletonActor(); }
            };
            poolMap.put(skeletonData, spool);
        }
        // lấy từ pool
        return spool.obtain();
    }

    /**
     * Pool lại spine
     * @param actor : SkeletonActor của Spine
     */
    private static void Free(SkeletonActor actor) {
        // Finds the pool again from the skeleton's data, so the actor must have come from Obtain
        // with that same data.
        SkeletonActorPool spool = poolMap.get(actor.getSkeleton().getData());
        spool.free(actor);
    }

    /** Thiết lập SkeletonData */
    public void SetData(SkeletonData skeletonData) {
        // Calling SetData again without Dispose leaves the previous pooled actor unreturned.
        skeletonActor = Obtain(skeletonData);
        setSkeleton(skeletonActor.getSkeleton());
        // World transforms exist from here on, so bones are read and set before the first draw.
        getSkeleton().updateWorldTransform();
        setAnimationState(skeletonActor.getAnimationState());
        setRenderer(renderer);
    }

    public void Dispose() {
        // Clearing the reference stops act and draw from using an actor that is back in the pool.
        if (skeletonActor != null) Free(skeletonActor);
        skeletonActor = null;
    }

    @Override
    public void act(float delta) {
        if (skeletonActor == null) return;
        super.act(delta);
        // The skeleton is updated by delta on every act call.
        getSkeleton().update(delta);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (skeletonActor == null) return;
        // The delX/delY offset is rotated and scaled into parent space, then the actor position is
        // taken off again, as setPosition below adds it.
        PixelPos v = (PixelPos) localToParentCoordinates(new PixelPos(delX, delY)).sub(getX(), getY());
        getSkeleton().getRootBone().setRotation(getRotation());
        getSkeleton().setScale(getScaleX(), getScaleY());
        getSkeleton().setColor(getColor());
        int srcFunc = batch.getBlendSrcFunc();
        int dstFunc = batch.getBlendDstFunc();
        int srcFuncAlpha = batch.getBlendSrcFuncAlpha();
        int dstFuncAlpha = batch.getBlendDstFuncAlpha();
        Color spineData = getSkeleton().getColor();
        float store = spineData.a;
        // The skeleton alpha is multiplied by parentAlpha
        // only for this draw and restored at the end.
        getSkeleton().getColor().a *= parentAlpha;
        getSkeleton().setPosition(getX() + v.x, getY() + v.y);
        // World transforms are recomputed at draw time so the position, rotation and scale set
        // above take effect in this frame.
        getSkeleton().updateWorldTransform();
        renderer.draw(batch, getSkeleton());
        // The renderer may change blend modes, so the batch's saved functions are put back.
        if (getResetBlendFunction()) batch.setBlendFunctionSeparate(srcFunc, dstFunc, srcFuncAlpha, dstFuncAlpha);
        spineData.a = store;
    }

    public Array<String> GetAnimationNames() {
        return GetAnimations(getSkeleton().getData());
    }

    public Array<String> GetBoneNames() {
        return GetBones(getSkeleton().getData());
    }

    public Array<String> GetSkinNames() {
        return GetSkins(getSkeleton().getData());
    }

    public boolean IsCurrentAnimation(String animation) {
        AnimationState.TrackEntry isTrack = getAnimationState().getCurrent(0);
        // Only track 0 is checked, and the match is against the TrackEntry's string form.
        return isTrack != null && isTrack.toString().equals(animation);
    }

    public void SetSkin(String skin) {
        getSkeleton().setSkin(skin);
        // Slots are reset so attachments from the previous skin do not stay visible.
        getSkeleton().setSlotsToSetupPose();
        getSkeleton().setScale(getScaleX(), getScaleY());
    }

    public AnimationState.TrackEntry SetAnimation(String name, boolean loop) {
        return getAnimationState().setAnimation(0, name, loop);
    }

    public AnimationState.TrackEntry SetAnimation(String animation, Runnable done) {
        AnimationState.TrackEntry isTrack = SetAnimation(animation, false);
        // Replaces any listener already on this entry; done runs on each completion.
        isTrack.setListener(new AnimationState.AnimationStateAdapter() {
            @Override
            public void complete(AnimationState.TrackEntry entry) {
                done.run();
            }
        });
        return isTrack;
    }

    public AnimationState.TrackEntry SetAnimation(String animation, String animation2) {
        // Plays animation once, then loops animation2.
        return SetAnimation(animation, () -> {
            SetAnimation(animation2, true);
        });
    }
}
