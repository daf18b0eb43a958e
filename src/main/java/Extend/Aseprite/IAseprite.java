/*
 * Draws an Aseprite animation on its actor from a loaded AsepriteData asset. Editor fields choose
 * sprite, skin, layer and animation. Refresh copies them into the runtime spriteSkin, spriteLayer
 * and spriteAni values, sizes the actor from the first frame, and wires parameter change events
 * that switch those values later. Each Update advances the timer, picks the current frame, runs
 * any event bound to a newly entered frame and publishes its region as drawTexture. Draw then
 * paints that frame, or the same frame id of every layer when layer is all.
 */
package Extend.Aseprite;

import JalneTor.AssetData.AssetData;
import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IComponent.IComponent;
import JalneTor.IObject.IParam;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.assets.GameAssets;
import app.assets.JsonHelper;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.Batch;

public class IAseprite extends IComponent {
    private static final String kind = "aseprite";

    /**
     * Registers the aseprite kind with json files, installs JsonLoader on the shared AssetManager
     * and adds the asset listener; it must run before any such asset is loaded.
     */
    public static void SetLoader() {
        AssetData.NewKind(kind, "json");
        AssetManager manager = GameAssets.instance.assetManager;
        manager.setLoader(AsepriteData.class, new AsepriteData.JsonLoader(manager.getFileHandleResolver()));
        GameAssets.instance.addListener(kind, AsepriteData.class);
    }

    private static final String all = "all";

    public String sprite = "";
    public String skin = "";
    public String layer = all;
    public String ani = "";
    public float delX, delY, timeScale = 1f;

    public com.badlogic.gdx.utils.Array<String> skinData() {
        return data.GetSkins();
    }

    public com.badlogic.gdx.utils.Array<String> aniData() {
        return data.GetGroup(skin).First().GetAnis();
    }

    public com.badlogic.gdx.utils.Array<String> layerData() {
        return data.GetGroup(skin).layerMap.keys().toArray();
    }

    /**
     * Reloads the asset and snaps a skin, layer or animation missing from it to the first
     * available one, keeping all as a valid layer; the runtime values then follow the editor ones.
     */
    @Override
    protected void Editor_OnChangeValue() {
        data = GameAssets.instance.get(sprite, AsepriteData.class);
        if (!skinData().contains(skin, false)) skin = skinData().get(0);

        if (!layer.equals(all) && !layerData().contains(layer, false))
            layer = layerData().get(0);

        if (!aniData().contains(ani, false))
            ani = aniData().get(0);

        spriteSkin = skin;
        spriteLayer = layer;
        spriteAni = ani;
    }

    // =============================================
    // follow instance's value while running
    public transient String spriteSkin = "", spriteLayer = "", spriteAni = "";

    // =============================================
    private transient Actor actor;
    private transient IActor iActor;
    private transient IParam iParam;

    // update base on tick
    private transient float timer = 0f;

    private transient AsepriteData data;
    private transient AsepriteData.Frame firstFrame;

    // event
    private transient int frameID = -1;

    public String note() {
        return "Run(event) khi có event";
    }

    @Override
    public JsonValue ToJson() {
        return JsonHelper.toJson(this);
    }

    public AsepriteData.LayerGroup GetSkin() {
        return data.GetGroup(spriteSkin);
    }

    /**
     * Tests the current animation on the skin's first layer against the shared timer.
     */
    public boolean IsFinish() {
        return GetSkin().First().IsFinish(spriteAni, timer);
    }

    /**
     * Per-run state is reset first, so a failed load leaves data and firstFrame null, which makes
     * Update and Draw do nothing. SetSkin must precede UpdateSize and SetAni because both read
     * GetSkin.
     */
    @Override
    public void Refresh() {
        actor = (iActor = GetIActor()).GetActor();
        iParam = iActor.iParam;

        data = null;
        firstFrame = null;
        timer = 0f;
        frameID = -1;

        AppUtils.runSafely(() -> {
            data = GameAssets.instance.get(sprite, AsepriteData.class);
            SetSkin(skin);
            SetLayer(layer);
            UpdateSize();
            SetAni(ani, timeScale);
            firstFrame = GetSkin().First().GetFrame(spriteAni, timer);
        });

        // Runtime switches change only the sprite-prefixed values, not the editor fields;
        // Update(0) refreshes the shown frame without advancing time.
        iParam.SetChangeEvent("ani", () -> {
            SetAni((String) iParam.Get("ani"), timeScale);
            AppUtils.runSafely(() -> Update(0));
        });

        iParam.SetChangeEvent("skin", () -> {
            SetSkin((String) iParam.Get("skin"));
            AppUtils.runSafely(() -> Update(0));
        });

        iParam.SetChangeEvent("layer", () -> {
            SetLayer((String) iParam.Get("layer"));
            AppUtils.runSafely(() -> Update(0));
        });

        iParam.SetChangeEvent("sprite", () -> {
            // A sprite that is not loaded, or lacks the skin, leaves the size as it was.
            AppUtils.runSafely(() -> {
                data = GameAssets.instance.get((String) iParam.Get("sprite"), AsepriteData.class);
                UpdateSize();
            });
            AppUtils.runSafely(() -> Update(0));
        });
    }

    // run ani; the Editor value ani is left unchanged
    public void SetAni(String ani, float timeScale) {
        spriteAni = ani;
        // Restarting at 0 replays from the first frame. The time scale is applied to every layer
        // of the current skin, so the skin must be set before calling.
        timer = 0;
        GetSkin().SetTimeScale(ani, timeScale);
    }

    public void SetLayer(String layer) {
        spriteLayer = layer;
    }

    public void SetSkin(String skin) {
        spriteSkin = skin;
    }

    @Override
    public void Update(float delta) {
        timer += delta;
        if (data == null) return;

        // With all, timing follows the group's first layer; otherwise it follows the chosen layer.
        firstFrame = (spriteLayer
                .equals(all) ? GetSkin().First() : GetSkin().Get(spriteLayer))
                .GetFrame(spriteAni, timer);

        UpdateEvent(firstFrame.id);

        iParam.XPut("drawTexture", firstFrame.textureRegion);
    }

    /**
     * frameID starts at -1, so the first update fires any event of frame 0. After that an event
     * runs once on each entry into its frame, including every loop back to it.
     */
    private void UpdateEvent(int frameID) {

        // only run the event when entering a new frame
        if (this.frameID != frameID) {
            var map = data.eventMap;
            if (map.containsKey(frameID))
                iActor.Run(map.get(frameID));
        }
        this.frameID = frameID;
    }

    /**
     * Uses the untrimmed canvas of the first layer's first frame, then reapplies origin and
     * position so they follow the new size.
     */
    private void UpdateSize() {
        // update width, height
        // first layer, first frame, sourceSize
        var size = GetSkin().First().frames.get(0).sourceSize;
        actor.setSize(size.x, size.y);

        iActor.iSize.SetOrigin(iActor.iSize.origin);
        iActor.iPos.Refresh();
    }

    @Override
    public void Draw(Batch batch, float parentAlpha) {
        // Nothing is drawn until a frame has been picked.
        if (firstFrame == null) return;

        // update alpha
        var c = actor.getColor();
        batch.setColor(c.r, c.g, c.b, c.a * parentAlpha);

        // Frames are matched across layers by id, so every layer of the skin needs a frame at
        // firstFrame.id.
        if (spriteLayer.equals(all)) {
            for (var x : GetSkin().layerMap.values())
                x.GetFrame(firstFrame.id).Draw(batch, actor, delX, delY);
        } else {
            firstFrame.Draw(batch, actor, delX, delY);
        }
    }
}
