/*
 * Lets libGDX's AssetManager load Spine SkeletonData. The manager first calls getDependencies,
 * which queues the TextureAtlas named in the parameter; loadAsync then reads the skeleton against
 * that loaded atlas and keeps the result in a field, which loadSync returns. A parameter must
 * always be supplied, because its atlas name is read directly.
 */
package Extend.Spine;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;

import com.badlogic.gdx.utils.Array;

import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;

import com.esotericsoftware.spine.SkeletonBinary;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;

public class SkeletonDataLoader extends AsynchronousAssetLoader<SkeletonData, SkeletonDataLoader.SkeletonDataLoaderParameter> {

    public static class SkeletonDataLoaderParameter extends AssetLoaderParameters<SkeletonData> {
        public String atlasName;
        /**
         * This value is passed to the reader's setScale; the one-argument constructor passes 1,
         * which leaves the data unscaled.
         */
        public float scale;
        public SkeletonDataLoaderParameter (String atlasName) {
            this(atlasName, 1);
        }
        public SkeletonDataLoaderParameter (String atlasName, float scale) {
            this.atlasName = atlasName;
            this.scale = scale;
        }
    }

    SkeletonData skeletonData;

    public SkeletonDataLoader(FileHandleResolver resolver) {super(resolver);}

    @Override
    public Array<AssetDescriptor> getDependencies (String fileName, FileHandle file, SkeletonDataLoaderParameter parameter) {
        Array<AssetDescriptor> deps = new Array();
        deps.add(new AssetDescriptor(parameter.atlasName, TextureAtlas.class));
        return deps;
    }

    @Override
    public void loadAsync (AssetManager manager, String fileName, FileHandle file, SkeletonDataLoaderParameter parameter) {
        // The field is cleared before each read, so loadSync never hands back data from an earlier
        // file.
        this.skeletonData = null;
        TextureAtlas atlas = manager.get(parameter.atlasName, TextureAtlas.class);
        // The extension check ignores case: "hero.SKEL" goes to the binary reader, while
        // "hero.json" or any other extension goes to the JSON reader.
        if (file.extension().toLowerCase().equals("skel")) {
            SkeletonBinary reader = new SkeletonBinary(atlas);
            reader.setScale(parameter.scale);
            skeletonData = reader.readSkeletonData(file);
        } else {
            SkeletonJson json = new SkeletonJson(atlas);
            json.setScale(parameter.scale);
            skeletonData = json.readSkeletonData(file);
        }
    }

    @Override
    public SkeletonData loadSync (AssetManager manager, String fileName, FileHandle file, SkeletonDataLoaderParameter parameter) {
        return skeletonData;
    }

}
