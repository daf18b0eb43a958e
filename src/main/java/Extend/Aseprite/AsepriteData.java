/*
 * Turns an Aseprite JSON export and its sheet texture into playable animations grouped by skin and
 * layer. The constructor cuts each frame entry into a Frame region of the texture and buckets
 * frames by the name in parentheses. It creates one LayerGroup per layer group, with one Layer per
 * drawable layer, then deals each bucket's frames out to the same-named Layer in every group.
 * Frame tags become looping FrameTag animations on every Layer, with a whole-range "default" tag
 * where none exist. JsonLoader plugs this into an AssetManager, loading the same-path .png first
 * as a dependency and building the data in loadAsync.
 */
package Extend.Aseprite;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.OrderedMap;

import app.assets.JsonSerializer;
import app.assets.StringHelper;

import com.badlogic.gdx.math.GridPoint2;
import com.badlogic.gdx.math.Rectangle;

import com.badlogic.gdx.assets.AssetManager;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;

import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.files.FileHandle;

public class AsepriteData {

    /**
     * One exported sprite-sheet cell: the region cut from the outer texture, its trimmed placement
     * inside the untrimmed canvas, and how long it shows in milliseconds; its id is set later by
     * Layer.AddFrame.
     */
    public class Frame {
        public int id, duration;
        public GridPoint2 sourceSize;
        public Rectangle spriteSourceSize;
        public TextureRegion textureRegion;

        /**
         * Reads only w and h, so x holds the canvas width and y its height.
         */
        private GridPoint2 GetPoint(JsonValue figure) {
            return new GridPoint2(figure.getInt("w"), figure.getInt("h"));
        }

        private Rectangle GetRect(JsonValue rect) {
            return new Rectangle(rect.getInt("x"), rect.getInt("y"), rect.getInt("w"), rect.getInt("h"));
        }

        /**
         * Draws the trimmed region where it sat on the full canvas, shifted by delX and delY.
         * Aseprite measures y from the top, so the gap below the region is canvas height minus top
         * offset minus region height: a 32-high canvas with a region at y 4 and 20 high gives oy
         * 8. The origin passed is the actor's origin minus the offset, so scale and rotation still
         * pivot on the actor's origin.
         */
        public void Draw(Batch batch, Actor actor, float delX, float delY) {
            var rect = spriteSourceSize;
            float ox = rect.x + delX;
            float oy = sourceSize.y - rect.y - rect.height + delY;

            batch.draw(
                    textureRegion,
                    actor.getX() + ox,
                    actor.getY() + oy,
                    actor.getOriginX() - ox,
                    actor.getOriginY() - oy,
                    rect.width,
                    rect.height,

                    actor.getScaleX(), actor.getScaleY(),
                    actor.getRotation()
            );
        }

        /**
         * Uses the outer instance's texture, so the AsepriteData constructor must assign texture
         * before creating any Frame.
         */
        public Frame(JsonValue data) {

            duration = data.getInt("duration");

            sourceSize = GetPoint(data.get("sourceSize"));
            spriteSourceSize = GetRect(data.get("spriteSourceSize"));

            var frame = data.get("frame");
            textureRegion = new TextureRegion(texture,
                    frame.getInt("x"),
                    frame.getInt("y"),
                    frame.getInt("w"),
                    frame.getInt("h")
            );
        }
    }

    /**
     * A slice of one layer's frames played as a libGDX Animation; frameList runs parallel to the
     * animation's key frames so a key frame index maps back to its Frame.
     */
    public class FrameTag {
        private final Array<Frame> frameList = new Array<>();
        public Animation<TextureRegion> animation;
        private float frameDuration;

        /**
         * Copies frames begin through end inclusive; with begin past end nothing is copied and
         * get(0) throws. Only the first frame's duration is used, converted from milliseconds to
         * seconds, so 100 ms becomes 0.1 s for every key frame.
         */
        private void Init(int begin, int end, Array<Frame> frames) {
            Array<TextureRegion> textureList = new Array<>();
            // each frameTag contains multiple frame
            while (begin <= end) {
                frameList.add(frames.get(begin));
                textureList.add(frames.get(begin).textureRegion);
                begin += 1;
            }

            // update duration
            frameDuration = (float) frameList.get(0).duration / 1000.0f;
            animation = new Animation<>(frameDuration, textureList, Animation.PlayMode.LOOP);
        }

        /**
         * Maps elapsed seconds to a key frame index under the animation's current play mode, then
         * returns the Frame at that index.
         */
        private Frame GetFrame(float time) {
            var index = animation.getKeyFrameIndex(time);
            return frameList.get(index);
        }

        /**
         * Scales the base duration, not the current one, so repeated calls don't compound: a 0.1 s
         * frame with timeScale 2 lasts 0.2 s, and with 0.5 it lasts 0.05 s.
         */
        public void SetTimeScale(float timeScale) {
            animation.setFrameDuration(frameDuration * timeScale);
        }

        /**
         * Covers every frame in the list; used for the fallback default tag.
         */
        public FrameTag(Array<Frame> frameList) {
            Init(0, frameList.size - 1, frameList);
        }

        /**
         * from and to are indexes into this layer's frames.
         */
        public FrameTag(JsonValue data, Array<Frame> frames) {
            Init(data.getInt("from"), data.getInt("to"), frames);
        }

    }

    /**
     * One drawable layer: its frames in id order and its animations keyed by tag name in insertion
     * order.
     */
    public class Layer {
        public final ObjectMap<String, FrameTag> map = new OrderedMap<>();
        public final Array<Frame> frames = new Array<>();

        public Frame GetFrame(int frameID) {
            return frames.get(frameID);
        }

        public void SetPlayMode(String ani, Animation.PlayMode playMode) {
            map.get(ani).animation.setPlayMode(playMode);
        }

        public Frame GetFrame(String ani, float time) {
            var tag = map.get(ani);
            return tag.GetFrame(time);
        }

        /**
         * The id is the frame's position in this layer, which IAseprite.Draw uses to pick the
         * matching frame of sibling layers.
         */
        public void AddFrame(Frame frame) {
            frame.id = frames.size;
            frames.add(frame);
        }

        public Array<String> GetAnis() {
            return map.keys().toArray();
        }

        public boolean IsFinish(String ani, float time) {
            var tag = map.get(ani);
            return tag.animation.isAnimationFinished(time);
        }

        /**
         * Adds the default tag only when no frame tag was set, so a file with tags has no default
         * entry.
         */
        public void SetDefault() {
            if (map.isEmpty())
                map.put(stDefault, new FrameTag(frames));
        }

        public void SetFrameTags(JsonValue data) {
            map.put(data.getString("name"), new FrameTag(data, frames));
        }
    }

    /**
     * The layers of one Aseprite layer group, used as one skin; play mode and time scale changes
     * fan out to every layer so they stay in step.
     */
    public class LayerGroup {
        public final ObjectMap<String, Layer> layerMap = new OrderedMap<>();
        private Layer first; // chú ý: layer được thêm vào sau cùng là first

        public void SetPlayMode(String ani, Animation.PlayMode playMode) {
            for (var x : layerMap.values()) x.SetPlayMode(ani, playMode);
        }

        /**
         * A layer added under an existing name replaces the old one in the map, and first always
         * becomes the layer added last.
         */
        public void Add(String name, Layer layer) {
            layerMap.put(name, layer);
            first = layer;
        }

        public Layer First() {
            return first;
        }

        public Layer Get(String name) {
            return layerMap.get(name);
        }

        public void SetDefault() {
            for (var x : layerMap.values()) x.SetDefault();
        }

        public void SetFrameTags(JsonValue data) {
            for (var x : layerMap.values()) x.SetFrameTags(data);
        }

        /**
         * Needs a tag named ani on every layer, since map.get yields null otherwise.
         */
        public void SetTimeScale(String ani, float timeScale) {
            for (var x : layerMap.values())
                x.map.get(ani).SetTimeScale(timeScale);
        }
    }

    public static class JsonParameter extends AssetLoaderParameters<AsepriteData> {
    }

    public static class JsonLoader extends AsynchronousAssetLoader<AsepriteData, JsonParameter> {

        public JsonLoader(FileHandleResolver resolver) {
            super(resolver);
        }

        @Override
        public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, JsonParameter parameter) {
            Array<AssetDescriptor> deps = new Array<>();
            deps.add(new AssetDescriptor<>(file.pathWithoutExtension() + ".png", Texture.class));
            return deps;
        }

        /**
         * Holds the result of one load between loadAsync and loadSync.
         */
        private AsepriteData data;

        @Override
        public void loadAsync(AssetManager manager, String fileName, FileHandle file, JsonParameter parameter) {
            var texture = (Texture) manager.get(file.pathWithoutExtension() + ".png");
            var root = JsonSerializer.loadJson(file.readString());
            data = new AsepriteData(root, texture);
        }

        @Override
        public AsepriteData loadSync(AssetManager manager, String fileName, FileHandle file, JsonParameter parameter) {
            // The field is cleared after handing over, so the loader keeps no reference to the
            // data.
            var result = data;
            data = null;
            return result;
        }
    }

    private static final String stDefault = "default";
    private final Texture texture;

    public AsepriteData(JsonValue root, Texture texture) {
        this.texture = texture;

        // key: skin name, value: frame list
        ObjectMap<String, Array<Frame>> map = new ObjectMap<>();
        // Frame names carry the target layer in parentheses, and frames without one go to the
        // default bucket. Inserting at the front stores each bucket reversed, which the later pop
        // calls undo.
        for (var x : root.get("frames")) {
            String key = StringHelper.extractBetween(x.name, "(", ")");
            if (key == null) key = stDefault;
            if (!map.containsKey(key)) map.put(key, new Array<>());
            map.get(key).insert(0, new Frame(x));
        }
        // True only when no frame name had parentheses; every layer is then named default so it
        // matches that single bucket.
        boolean singleSkin = map.containsKey(stDefault) && map.size == 1;

        // layers list
        LayerGroup group;
        // Cels are recorded as events for every layer entry, including entries skipped below.
        for (var x : root.get("meta").get("layers")) {
            // event infor
            if (x.has("cels")) AddEvent(x.get("cels"));
            // skip entries without blendMode
            if (!x.has("blendMode")) continue;

            var name = singleSkin ? stDefault : x.getString("name");
            // Layers without a group share the default group.
            var groupName = x.getString("group", stDefault);

            group = NewGroup(groupName);
            group.Add(name, new Layer());
        }

        // map_frame -> group
        for (var key : map.keys()) {
            final var frameList = map.get(key);
            // Splits a bucket evenly across groups: 8 frames for layer body with 2 groups gives
            // repeat 4. Because pop takes from the end of the reversed list, the first group gets
            // original frames 1 to 4 and the second gets 5 to 8. Each group needs a layer named
            // after the bucket, and a remainder from the division stays unassigned.
            final int repeat = frameList.size / skinMap.size;
            for (var layerGroup : skinMap.values())
                StringHelper.repeat(repeat, () -> layerGroup.Get(key).AddFrame(frameList.pop()));
        }

        // frameTag
        for (var frameTag : root.get("meta").get("frameTags"))
            for (var layerGroup : skinMap.values())
                layerGroup.SetFrameTags(frameTag);

        // default value
        for (var layerGroup : skinMap.values())
            layerGroup.SetDefault();
    }

    // event - khi thuộc 1 cel nào đó
    protected final ObjectMap<Integer, String> eventMap = new ObjectMap<>();

    /**
     * Keys each event by the cel's frame number with its data string, and a later cel for the same
     * frame replaces the earlier one. eventMap and skinMap are initialised before the constructor
     * body runs, even though they are declared after it.
     */
    private void AddEvent(JsonValue cels) {
        for (var x : cels)
            eventMap.put(x.getInt("frame"), x.getString("data"));
    }

    // key: aseprite layer group
    public final ObjectMap<String, LayerGroup> skinMap = new OrderedMap<>();

    /**
     * Returns the group registered under name, or creates and registers one, so all layers naming
     * one group land in the same LayerGroup.
     */
    public LayerGroup NewGroup(String name) {
        // 1 layer group hỗ trợ nhiều animation
        // 1 frame có thể từ nhiều layer group
        LayerGroup group = skinMap.get(name);
        if (group == null) {
            group = new LayerGroup();
            skinMap.put(name, group);
        }
        return group;
    }

    public LayerGroup GetGroup(String name) {
        return skinMap.get(name);
    }

    public Array<String> GetSkins() {
        return skinMap.keys().toArray();
    }

}
