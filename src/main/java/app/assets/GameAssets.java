package app.assets;

import JalneTor.AssetData.AssetData;
import JalneTor.AssetData.AssetNode;
import JalneTor.AssetData.AssetPackage;
import JalneTor.IObject.IObject;
import Extend.Aseprite.IAseprite;
import Extend.MiniAudio.IMiniAudio;
import Extend.Spine.Spine;

import com.badlogic.gdx.utils.ObjectSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.assets.loaders.ParticleEffectLoader;
import com.badlogic.gdx.assets.loaders.TextureLoader;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

/**
 * Loads and looks up assets
 */
public class GameAssets extends Actor {
    /**
     * Maps an asset path to another file name; resolveFile checks this before falling back to the
     * plain path.
     */
    private static final Map<String, String> urlOverrides = new HashMap<>();
    /**
     * Set by the constructor, so the last GameAssets built is the one every static lookup uses,
     * including getBlankTexture.
     */
    public static GameAssets instance;

    /**
     * The asset database
     */
    public AssetData assetData;

    /**
     * Keyed by kind name, so adding a listener for a kind already present replaces the earlier
     * one.
     */
    public final Map<String, AppUtils.Consumer<AssetNode>> nodeListeners = new HashMap<>();
    /**
     * Packages whose dependencies were walked; loadIfNeeded checks it, but loadWithDependencies
     * itself does not, so shared dependencies are walked again from load and loadAll.
     */
    private final HashSet<String> loadedNames = new HashSet<>();
    /**
     * Names whose converted source has already been used once; a second creation of the same name
     * reads from the file URL instead.
     */
    private final ObjectSet<String> pendingNames = new ObjectSet<>();
    /**
     * Flat lookup across all registered packages, so a node name seen in a later package
     * overwrites an earlier one.
     */
    private final Map<String, AssetNode> nodesByName = new HashMap<>();

    /**
     * The asset manager
     */
    public AssetManager assetManager = new AssetManager(GameAssets::resolveFile);
    /**
     * A 1x1 texture filled with a constant color, built when the instance is created and released
     * in Dispose.
     */
    private final Texture blankTexture = createBlankTexture(Color.WHITE, 1, 1);
    private final BitmapFont defaultFont = new BitmapFont();


    /**
     * Constructor
     */
    public GameAssets() {
        // Published before AssetData and the loader are set up, so calls made during that setup
        // already see this instance.
        instance = this;
        AssetData.Init();
        IObject.SetLoader();
        IAseprite.SetLoader();
        IMiniAudio.SetLoader();
        Spine.SetLoader();
    }

    /**
     * A function run when a bitmap font has finished loading
     *
     * @param name    the font url
     * @param manager the asset manager
     * @param path    the loaded path
     * @param type    the loaded type
     */
    private void onAssetLoaded(String name, AssetManager manager, String path, Class type) {
        // Runs as the font loader's callback; it looks the font up by the node URL captured in
        // loadNode.
        assetManager.get(name, BitmapFont.class).getData().markupEnabled = true;
    }

    private void loadIfKind(String name, Class type, AssetNode node) {
        // The kind test keeps each listener to its own kind, since notifyListeners hands every
        // node to every listener.
        if (node.kind.equals(name)) assetManager.load(node.GetUrl(), type);
    }

    /**
     * Load a package after its dependencies
     *
     * @param name
     */
    private void loadWithDependencies(String name) {
        // First get node dependencies
        String dependencies = (String) DataStore.instance.Get(name);
        // Read node as a list
        if (dependencies != null) {
            // Split the line using comma and recursively read the list
            String[] names = dependencies.split(",");
            // Dependencies load before the package itself, depth first. There is no cycle check,
            // so two packages that name each other recurse until the stack overflows.
            for (String depend : names) loadWithDependencies(depend);
        }

        // Mark node as already read
        loadedNames.add(name);

        // Nodes are registered before being queued, so getNode finds them while the manager is
        // still loading them.
        registerNodes(name);

        // Queue the package's loadable nodes
        StringHelper.forEachItem(getPackage(name).loadableNode, this::loadNode);
    }

    /**
     * @param name the asset path
     * @return a file handler
     */
    public static FileHandle resolveFile(String name) {
        // An override makes the handle from the mapped name through a different file lookup than
        // the default one.
        if (urlOverrides.containsKey(name)) return Gdx.files.absolute(urlOverrides.get(name));
        return Gdx.files.internal(name);
    }

    /**
     * @return the blank texture for rendering empty pixels
     */
    public static Texture getBlankTexture() {
        // Throws a NullPointerException if no GameAssets has been built.
        return instance.blankTexture;
    }

    /**
     * If the name is already loaded, refuse to load
     * If the name was not registered, refuse to load
     */
    private void loadIfNeeded(String name) {
        // Reject an unregistered asset
        if (!assetData.Contains(name)) return;

        // Reject the file if it was already loaded
        if (loadedNames.contains(name)) return;

        // Load the package
        loadWithDependencies(name);
    }

    /**
     * Create an asset object and add to resources
     *
     * @param name
     * @param url
     * @return IObject
     */
    private IObject createObject(String name, String url, AssetPackage ap) {
        // The url may hold either a file path or converted JSON text, because loadJson accepts raw
        // text as well.
        IObject newObject = JsonSerializer.loadAs(url);
        newObject.name = name;
        // Cached under the node name, which is where getObject and getOrCreateObject look first.
        ap.iObjectMap.put(name, newObject);
        return newObject;
    }

    /**
     * Create a new texture
     */
    private static Texture createBlankTexture(Color color, float w, float h) {
        int width = (int) w;
        int height = (int) h;
        // The float sizes are truncated to ints, so 1.9 becomes a width of 1.
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setColor(color);
        pixmap.fillRectangle(0, 0, width, height);
        Texture texture = new Texture(pixmap);
        // The pixmap is disposed once the texture is built, since the texture no longer needs it.
        pixmap.dispose();
        return texture;
    }

    public void registerNodes(String name) {
        for (AssetNode node : getPackage(name).assetNodes) nodesByName.put(node.name, node);

        // Initialize language. Only if "translate" was loaded.
        if (getPackage(name).Contain("translate")) LocaleManager.instance.initLanguage();
    }

    /**
     * Register a listener that loads nodes of the given kind as the given type
     *
     * @param <T>
     * @param name
     * @param type
     */
    public <T> void addListener(String name, Class<T> type) {
        // The lambda captures name and type, so the listener only loads nodes whose kind equals
        // name, as type.
        nodeListeners.put(name, node -> loadIfKind(name, type, node));
    }

    public void setAssetData(AssetData assetData) {
        this.assetData = assetData;
        // The data is installed as soon as it is assigned, before any package lookup.
        assetData.Install();
    }

    public void Dispose() {
        assetManager.dispose();
        blankTexture.dispose();
        defaultFont.dispose();
        // Nulled after the release, so any later package lookup throws.
        assetData = null;
    }

    /**
     * Pass a node of an unhandled kind to every listener
     *
     * @param node the node to pass on
     */
    protected void notifyListeners(AssetNode node) {
        for (AppUtils.Consumer<AssetNode> list : nodeListeners.values()) {
            list.accept(node);
        }
    }

    /**
     * Load the packages with their dependencies, then post the callback
     */
    public void loadAll(Runnable done, String... list) {
        for (String arg : list) {
            loadWithDependencies(arg);
            // Called after each package is queued; the done callback is posted only once every
            // package is done.
            assetManager.finishLoading();
        }
        if (done != null) AppUtils.postRunnable(done);
    }

    /**
     * Load the packages with their dependencies
     */
    public void load(String... list) {
        loadAll(null, list);
    }

    /**
     * Get an asset
     *
     * @param <T>  asset type
     * @param name asset name
     * @param type asset class
     * @return asset
     */
    public <T> T get(String name, Class<T> type) {
        // Throws a NullPointerException when the name is not registered.
        return assetManager.get(getNode(name).GetUrl(), type);
    }

    /**
     * Get an asset package
     *
     * @param name asset name
     * @return asset package
     */
    public AssetPackage getPackage(String name) {
        return assetData.Get(name);
    }

    /**
     * @param name asset name
     * @return the bitmap font, or the default one if the name is not registered
     */
    public BitmapFont getFont(String name) {
        // Unregistered names fall back to the built-in default font and do not throw.
        return getNode(name) == null ? defaultFont : get(name, BitmapFont.class);
    }

    /**
     * @param name asset name
     * @return music
     */
    public Music getMusic(String name) {
        return get(name, Music.class);
    }

    /**
     * Get a node
     *
     * @param name asset name
     * @return asset node
     */
    public AssetNode getNode(String name) {
        return nodesByName.get(name);
    }

    /**
     * @param name asset name
     * @return model
     */
    @SuppressWarnings("unchecked")
    public <T extends IObject> T getObject(String name) {
        // Return the existing object
        AssetNode node = getNode(name);
        // Returns an object already cached in the node's package; otherwise it is built from the
        // node.
        IObject object = getPackage(node.pack).iObjectMap.get(name);
        if (object != null) return (T) object;
        return (T) getOrCreateObject(node);
    }

    /**
     * @param name asset name
     * @return particle
     */
    public ParticleEffect getParticleEffect(String name) {
        return get(name, ParticleEffect.class);
    }

    /**
     * @param name asset name
     * @return sound
     */
    public Sound getSound(String name) {
        return get(name, Sound.class);
    }

    public String getUrl(String name) {
        return resolveFile(getNode(name).GetUrl()).readString();
    }

    /**
     * @param name asset name
     * @return texture region
     */
    public TextureRegion getRegion(String name) {
        // An empty name gives a region over the blank texture and needs no registered node.
        if (name.isEmpty()) return new TextureRegion(getBlankTexture());
        // Get the texture region in the atlas
        AssetNode node = getNode(name);
        AssetPackage ap = getPackage(node.pack);
        // An atlas entry in the package wins, and the region is looked up in that atlas by the
        // node name.
        if (ap.Contain(node.atlas)) {
            AssetNode atlasNode = ap.Get(node.atlas);
            return assetManager.get(atlasNode.GetUrl(), TextureAtlas.class).findRegion(name);
        }

        // Return the texture if can't find in the atlas
        return new TextureRegion(get(name, Texture.class));
    }

    /**
     * Queue the node's file in the asset manager by its kind. Other kinds go to the listeners.
     *
     * @param node
     */
    public void loadNode(AssetNode node) {
        // If URL have been loaded, return
        String url = node.GetUrl();
        // A URL already loaded is not queued twice, even when it comes from another package.
        if (assetManager.isLoaded(url)) return;

        AssetPackage ap = getPackage(node.pack);
        AssetLoaderParameters loader;
        AssetManager d;
        // Add to loaders
        Class type;
        switch (node.kind) {
            case "bitmapFont":
                BitmapFontLoader.BitmapFontParameter param = new BitmapFontLoader.BitmapFontParameter();
                loader = param;
                param.minFilter = DataStore.getTextureFilter();
                param.magFilter = DataStore.getTextureFilter();
                // The URL is captured so the callback can find the same font after loading.
                param.loadedCallback = (x, y, z) -> onAssetLoaded(url, x, y, z);
                d = assetManager;
                type = BitmapFont.class;
                break;
            case "textureAtlas":
                assetManager.load(url, TextureAtlas.class);
                return;
            case "texture":
                TextureLoader.TextureParameter param1 = new TextureLoader.TextureParameter();
                loader = param1;
                param1.minFilter = DataStore.getTextureFilter();
                param1.magFilter = DataStore.getTextureFilter();
                d = assetManager;
                type = Texture.class;
                break;
            case "object":
                assetManager.load(url, IObject.class);
                return;
            case "music":
                assetManager.load(url, Music.class);
                return;
            case "sound":
                assetManager.load(url, Sound.class);
                return;
            case "particle":
                ParticleEffectLoader.ParticleEffectParameter param2 = new ParticleEffectLoader.ParticleEffectParameter();
                loader = param2;
                // Particles use the package's particle_atlas only when the package has one.
                if (ap.Contain("particle_atlas")) {
                    param2.atlasFile = ap.Get("particle_atlas").GetUrl();
                }
                d = assetManager;
                type = ParticleEffect.class;
                break;
            default:
                // Other kinds are handled by the listeners
                notifyListeners(node);
                return;
        }
        // Only the bitmap font, texture and particle cases reach this point; the other cases
        // return early.
        d.load(url, type, loader);
    }

    /**
     * First try to get the object. If the object does not exist, create it
     * from its converted value or its file, and return it.
     *
     * @return the object
     */
    public IObject getOrCreateObject(AssetNode node) {
        AssetPackage ap = getPackage(node.pack);
        IObject object = ap.iObjectMap.get(node.name);
        if (object != null) return object;

        String source = DataStore.getConverted(node.name, "");
        String name;
        // Converted text is used on the first creation only; after that, or when there is no
        // converted text, the node's file URL is the source.
        if (source.isEmpty() || pendingNames.contains(node.name)) {
            name = node.name;
            source = getUrl(name);
        } else {
            pendingNames.add(node.name);
            name = node.name;
        }
        return createObject(name, source, ap);
    }

    /**
     * Load the registered packages that are not loaded yet, then post the callback
     */
    public void loadAllAsync(Runnable done, String... list) {
        for (String arg : list) {
            // Unlike loadAll, names that are unregistered or already loaded are skipped.
            loadIfNeeded(arg);
            assetManager.finishLoading();
        }
        if (done != null) AppUtils.postRunnable(done);
    }

    /**
     * Load the registered packages that are not loaded yet
     */
    public void loadAsync(String... list) {
        loadAllAsync(null, list);
    }

    /**
     * Load the assets using a delayed action
     *
     * @param setProgress receives the loading progress on every update
     * @param onFinish    run when loading is done
     * @param list        names of the packages
     */
    public void loadWithAction(AppUtils.Consumer<Float> setProgress, Runnable onFinish, String... list) {
        for (String arg : list) {
            loadIfNeeded(arg);
        }
        // act returns true once loading finishes, which ends the action so the sequence can run
        // onFinish.
        Action loadingSection = new Action() {
            @Override
            public boolean act(float delta) {
                // The progress value is reported every frame, including the final one.
                setProgress.accept(assetManager.getProgress());
                return assetManager.update();
            }
        };
        addAction(Actions.sequence(loadingSection, Actions.run(onFinish)));
    }

}
