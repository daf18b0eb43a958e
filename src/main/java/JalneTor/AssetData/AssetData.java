package JalneTor.AssetData;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.OrderedMap;

/**
 * The asset database: every folder under the root is a package, and every folder in a package
 * whose name is a known kind holds nodes of that kind.
 */
public class AssetData {
	/** Known kinds and the extension of their node files ("" takes every file). */
	static final ObjectMap<String, String> kinds = new ObjectMap<>();

	public final String root;
	private final OrderedMap<String, AssetPackage> packages = new OrderedMap<>();

	public AssetData(String root) {
		this.root = root;
	}

	/**
	 * Must run before Install, since a package reads only folders whose kind is registered.
	 */
	public static void Init() {
		NewKind("texture");
		NewKind("textureAtlas", "atlas");
		NewKind("bitmapFont", "fnt");
		NewKind("object", "json");
		NewKind("music");
		NewKind("sound");
		NewKind("particle", "p");
		NewKind("translate");
	}

	public static void NewKind(String kind) {
		NewKind(kind, "");
	}

	/**
	 * Registering a kind again replaces its extension; the kinds are shared by every AssetData.
	 */
	public static void NewKind(String kind, String extension) {
		kinds.put(kind, extension);
	}

	/** Reads the packages from the root folder. */
	public void Install() {
		// Reinstalling drops every package first, so a removed folder goes too.
		packages.clear();
		for (FileHandle folder : Gdx.files.internal(root).list())
			if (folder.isDirectory()) packages.put(folder.name(), new AssetPackage(folder));
	}

	public boolean Contains(String pack) {
		return packages.containsKey(pack);
	}

	public AssetPackage Get(String pack) {
		return packages.get(pack);
	}

	/**
	 * A new array on each call, with packages in the order they were read.
	 */
	public Iterable<AssetNode> GetNodes(String kind) {
		Array<AssetNode> nodes = new Array<>();
		for (AssetPackage pack : packages.values())
			for (AssetNode node : pack.assetNodes)
				if (node.kind.equals(kind)) nodes.add(node);
		return nodes;
	}
}
