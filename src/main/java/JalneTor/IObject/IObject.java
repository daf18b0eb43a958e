package JalneTor.IObject;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.GameAssets;
import app.assets.JsonHelper;
import app.assets.JsonSerializer;
import app.assets.ReflectionCopier;

/**
 * Base of every object that a package loads (prefabs, actors, components, actions): its public
 * fields are its data, written and read by JsonSerializer.
 */
public class IObject implements JsonSerializer.JsonSerializable {
	public String name = "";

	/** A deep copy of the data; the copy is built with Refresh. */
	public IObject Clone() {
		return ReflectionCopier.copy(this);
	}

	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	@Override
	public JsonValue ToJson(Object baseObject) {
		return JsonSerializer.toJsonObject(this, baseObject);
	}

	@Override
	public <T> T ToObject(JsonValue data) {
		return JsonSerializer.readInto(data, this);
	}

	/** Lets the asset manager load "object" nodes: the file is read as an object. */
	public static void SetLoader() {
		AssetManager manager = GameAssets.instance.assetManager;
		// Must run before object nodes are loaded; the manager keeps the last loader set for
		// IObject.
		manager.setLoader(IObject.class, new Loader(manager.getFileHandleResolver()));
	}

	public static class Loader extends SynchronousAssetLoader<IObject, Loader.Parameter> {
		public static class Parameter extends AssetLoaderParameters<IObject> {
		}

		public Loader(FileHandleResolver resolver) {
			super(resolver);
		}

		@Override
		public IObject load(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
			// The file is read and parsed in one step, on the thread that finishes the load.
			IObject object = JsonSerializer.loadAs(file.readString());
			// The file name, without its extension, always replaces any name stored in the file.
			object.name = file.nameWithoutExtension();
			return object;
		}

		@Override
		public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, Parameter parameter) {
			// An object file depends on no other asset.
			return null;
		}
	}
}
